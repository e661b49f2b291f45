package app.recorder.error

/**
 * [RecorderError] carrying an enabled flag.
 */
class EnabledFlag(private val enabled: Boolean) : RecorderError(0) {
    /**
     * Always built with error code 0; only the enabled flag varies.
     */
    val isEnabled: Boolean
        get() = this.enabled
}
