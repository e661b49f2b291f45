package app.recorder.core

/**
 * Stops the recording and keeps the file ([StopAction] deletes it).
 */
class IdleRecorder : RecorderAction() {
    override fun execute() {
        recorder!!.stop()
    }
}
