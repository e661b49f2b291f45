package app.recorder.core

/**
 * Stops the recording and keeps the file ([AbortAction] deletes it).
 */
class StopAction : RecorderAction() {
    override fun execute() {
        recorder!!.stop()
    }
}
