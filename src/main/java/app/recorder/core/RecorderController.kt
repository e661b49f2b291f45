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
     * Stops the recording and keeps the file.
     */
    fun stop()

    /**
     * Continues recording at the end of the existing file with the specified path.
     *
     * @param recordingPath absolute path of the to be recorded file
     * @param elapsedMs duration already recorded in the file
     * @param startTimeMs time the recording was first started
     * @param recorderCallback Listener for error handling
     * @param recorderAmplitudeObserver Recorder's listener for amplitude changes
     */
    fun appendRecording(
        recordingPath: String,
        elapsedMs: Long,
        startTimeMs: Long,
        recorderCallback: ErrorListener,
        recorderAmplitudeObserver: RecorderListener
    )

    /**
     * Aborts the current recording and deletes its file.
     */
    fun abort()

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
