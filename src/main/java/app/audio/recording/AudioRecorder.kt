package app.audio.recording

import android.os.Build.VERSION_CODES
import android.util.Log
import app.core.AppGlobals
import app.core.RecorderApi
import app.files.AppUtils
import app.files.RecordingUtils
import app.recorder.RecordState
import app.recorder.RecorderListener
import app.recorder.RecordingData
import app.recorder.core.RecorderController
import app.recorder.error.ErrorListener
import app.recorder.error.NestedError
import app.recorder.error.RecorderError
import app.recorder.resources.StringResources
import app.recorder.settings.EncodingSetting.Encoding
import app.recorder.setup.RecorderClock
import audiorec.com.audioreccommons.data.errors.RecordingError
import com.crashlytics.android.Crashlytics

class AudioRecorder(data: RecordingData) : RecorderController, RecorderApi {
    var timer: RecorderClock = RecorderClock()
        private set
    /**
     * The encoding picks the concrete recorder once; any other value makes construction throw.
     */
    private val recorder: BaseRecorder = when (data.getEncoding()) {
        Encoding.PCM -> PcmRecorder(data)
        Encoding.MP3 -> LameRecorder(data)
        Encoding.AAC -> {
            // Below Lollipop, AAC is recorded through Mp4AacRecorder instead.
            if (AppUtils.isSdkAtLeast(VERSION_CODES.LOLLIPOP)) AacRecorder(data) else Mp4AacRecorder(data)
        }
        Encoding.AMR -> AmrRecorder(data)
        else -> throw IllegalArgumentException("Unknown audio encoding passed")
    }

    /**
     * Current elapsed time for the recording
     */
    val elapsedTime: Long
        get() = timer.elapsedTime

    /**
     * The maximum absolute amplitude that was sampled since the last call to this method.
     */
    override val maxAmplitude: Int
        get() {
            try {
                // Only MediaRecorderBase recorders report amplitude; other recorders, and any
                // thrown exception, give 0.
                if (recorder is MediaRecorderBase) {
                    return recorder.mediaRecorder.maxAmplitude
                }
            } catch (e: Exception) {
                Log.e(AudioRecorder::class.java.name, e.message, e)
            }
            return 0
        }
    val filePath: String
        get() = recorder.filePath
    val isPaused: Boolean
        get() = recorder.state == RecordState.PAUSED

    /**
     * Returns true if the recorder is recording, false otherwise
     */
    val isRecording: Boolean
        get() = recorder.state == RecordState.RECORDING

    //
    // RecorderController API.
    //
    override fun appendRecording(
        recordingPath: String,
        elapsedMs: Long,
        startTimeMs: Long,
        recorderCallback: ErrorListener,
        recorderAmplitudeObserver: RecorderListener
    ) {
        startRecordingInternal(
            recordingPath, recorderCallback, recorderAmplitudeObserver, true, elapsedMs, startTimeMs
        )
    }

    override fun stop() {
        // The recorder's own release() runs in reset().
        recorder.stop()
    }

    override fun pause() {
        val recording = recorder.state == RecordState.RECORDING
        recorder.pause()
        // The timer is paused only when the recorder did pause, so the paused branch of
        // startRecordingInternal can resume it.
        if (recording && recorder.state == RecordState.PAUSED) {
            timer.pause()
        }
    }

    override fun reset() {
        recorder.release()
        recorder.clearListener()
    }

    override fun abort() {
        // The timer is not touched.
        recorder.abort()
    }

    override fun resumeRecording(
        recordingPath: String,
        recorderCallback: ErrorListener,
        recorderAmplitudeObserver: RecorderListener
    ): Boolean {
        // When not paused, this starts a new file, with elapsed time 0 and start time -1.
        return startRecordingInternal(
            recordingPath,
            recorderCallback,
            recorderAmplitudeObserver,
            false,
            0,
            -1
        )
    }

    fun startRecordingInternal(
        newRecordingFileAbsPath: String,
        recorderCallback: ErrorListener,
        recorderAmplitudeObserver: RecorderListener,
        append: Boolean,
        elapsedMs: Long,
        startTimeMs: Long
    ): Boolean {
        recorder.setLevelListener(recorderAmplitudeObserver)
        // When paused, path, gain and prepare are skipped, and the earlier file path and observers
        // are kept (the service wrapped the callback on the first start).
        if (recorder.state === RecordState.PAUSED) {
            timer.resume()
            recorder.startRecording(false)
            if (recorder.state === RecordState.ERROR) {
                return false
            }
            return true
        }
        recorder.addObserver(recorderCallback)
        recorder.setFilePath(newRecordingFileAbsPath)
        // Gain is read again for every fresh start.
        recorder.setGain(RecordingUtils.getGainLinear(AppGlobals.appContext))
        var prepared: Boolean
        try {
            prepared = recorder.prepare(append)
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
            recorderCallback.onError(RecorderError(5))
            val nestedError = RecordingError(
                e, "",
                AppGlobals.appContext.getString(StringResources.recording_error_need_restart)
            )
            recorderCallback.onError(NestedError(nestedError))
            prepared = false
        }
        if (prepared) {
            recorder.startRecording(append)
            // The timer starts only if the recorder actually reached RECORDING.
            if (recorder.state == RecordState.RECORDING) {
                timer.start(elapsedMs, startTimeMs)
            }
            // Any state other than ERROR counts as success, even one that is not RECORDING.
            if (recorder.state === RecordState.ERROR) {
                return false
            }
            return true
        }
        return false
    }
}
