package app.recorder.core

import app.recorder.RecorderListener
import app.recorder.RecordingData
import app.recorder.error.ErrorListener

class StartRecordingAction(
    originalRecordingPath: String,
    private val startMs: Long,
    private val durationMs: Long,
    recordingData: RecordingData,
    recordingCallback: ErrorListener,
    recordingAmplitudeObserver: RecorderListener
) : RecordingAction(
    originalRecordingPath,
    recordingData,
    recordingCallback,
    recordingAmplitudeObserver
) {

    override fun execute() {
        // Unlike the base resume path, this starts a new recording with the given start offset and
        // duration.
        recorder!!.startRecording(path, startMs, durationMs, callback, amplitudeObserver)
    }
}
