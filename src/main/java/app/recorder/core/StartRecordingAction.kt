package app.recorder.core

import app.recorder.RecorderListener
import app.recorder.RecordingData
import app.recorder.error.ErrorListener

class StartRecordingAction(
    originalRecordingPath: String,
    private val elapsedMs: Long,
    private val startTimeMs: Long,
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
        // Unlike the base resume path, this continues the existing file at path with its recorded
        // duration and start time.
        recorder!!.appendRecording(path, elapsedMs, startTimeMs, callback, amplitudeObserver)
    }
}
