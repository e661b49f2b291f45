package app.recorder.core

import app.recorder.RecorderListener
import app.recorder.error.ErrorListener

/**
 * Recording controller driven by [RecorderAction]s.
 */
interface RecorderController {
    /**
     * Pauses the current recording.
     */
    fun pause()

    /**
     * Releases the recorder.
     */
    fun release()

    /**
     * Starts a new recording with the specified path.
     *
     * @param recordingPath absolute path of the to be recorded file
     * @param recorderCallback Listener for error handling
     * @param recorderAmplitudeObserver Recorder's listener for amplitude changes
     */
    fun startRecording(
        recordingPath: String,
        startMs: Long,
        durationMs: Long,
        recorderCallback: ErrorListener,
        recorderAmplitudeObserver: RecorderListener
    )

    /**
     * Stops the current recording.
     */
    fun stop()

    /**
     * Resumes the paused recording, or starts recording to the given path.
     *
     * @param recordingPath absolute path of the to be recorded file
     * @param recorderCallback Listener for error handling
     * @param recorderAmplitudeObserver Recorder's listener for amplitude changes
     * @return false if the recording could not be started
     */
    fun resumeRecording(
        recordingPath: String, recorderCallback: ErrorListener, recorderAmplitudeObserver: RecorderListener
    ): Boolean
}
