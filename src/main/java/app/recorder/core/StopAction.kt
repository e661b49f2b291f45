/*
 * Aborts the attached controller's recording; attach must run before execute.
 */
package app.recorder.core

class StopAction : RecorderAction() {
    override fun execute() {
        recorder!!.abort()
    }
}
