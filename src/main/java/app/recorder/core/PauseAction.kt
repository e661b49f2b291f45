/*
 * Pauses the attached controller; execute throws unless attach ran first.
 */
package app.recorder.core

class PauseAction : RecorderAction() {
    override fun execute() {
        recorder!!.pause()
    }
}
