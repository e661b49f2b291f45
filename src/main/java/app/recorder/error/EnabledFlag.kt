package app.recorder.error

/**
 * [RecorderError] sent when a recording starts or resumes, carrying whether it continued an
 * existing file.
 */
class EnabledFlag(private val appended: Boolean) : RecorderError(0) {
    /**
     * Always built with error code 0; only the appended flag varies.
     */
    val isAppended: Boolean
        get() = this.appended
}
