/*
 * Carries a target path, error callback and amplitude observer for execute and subclasses.
 */
package app.recorder.core

import app.recorder.RecorderListener
import app.recorder.RecordingData
import app.recorder.error.ErrorListener

/**
 * Model for the recording actions.
 */
open class RecordingAction(
    val path: String,
    val data: RecordingData,
    var callback: ErrorListener,
    val amplitudeObserver: RecorderListener
) : RecorderAction() {

    override fun execute() {
        // Resumes a paused recording, or otherwise starts a new file at path.
        recorder!!.resumeRecording(path, callback, amplitudeObserver)
    }
}
