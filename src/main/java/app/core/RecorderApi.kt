/*
 * Both members have defaults, amplitude 0 and reset doing nothing, so implementers override only
 * what they support.
 */
package app.core

/**
 * What a recorder offers besides its commands: the peak level since the last read and a reset
 * that frees its resources. Recorders without such a source keep the defaults.
 */
interface RecorderApi {
    val maxAmplitude: Int
        get() = 0

    fun reset() {}
}
