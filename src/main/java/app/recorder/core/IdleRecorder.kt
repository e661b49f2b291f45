package app.recorder.core

/**
 * Stops the recording and keeps the file ([StopAction] aborts it).
 */
class IdleRecorder : RecorderAction() {
    override fun execute() {
        recorder!!.release()
    }
}
