package app.recorder.core

import app.core.RecorderLifecycle

/**
 * Basic action for the recorder controller.
 */
open class RecorderAction : RecorderLifecycle {

    /**
     * Stays null until attach(); every subclass dereferences it with !!.
     */
    var recorder: RecorderController? = null

    /**
     * Attaches this action to the given controller.
     */
    fun attach(receiver: RecorderController) {
        recorder = receiver
    }

    /**
     * Executes the current action.
     *
     * @throws NullPointerException always in this base implementation
     */
    open fun execute() {
        // Subclasses must override this; the base always throws, even after attach().
        throw NullPointerException()
    }
}
