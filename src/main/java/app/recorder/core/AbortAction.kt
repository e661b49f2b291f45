package app.recorder.core

class AbortAction : RecorderAction() {
    override fun execute() {
        // Throws NullPointerException unless attach() ran before execute().
        recorder!!.abort()
    }
}
