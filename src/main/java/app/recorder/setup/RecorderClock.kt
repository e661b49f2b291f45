package app.recorder.setup

import android.util.Log

/**
 * A clock-helper class that provided simple utilities methods through
 * which the callers can manipulate time easily.
 */
class RecorderClock
{
    /** Starting recording time  */
    var startTime: Long = 0
        private set

    /** Time at which recording was resumed  */
    private var resumedAt: Long = 0

    /** Toll time which is the sum of all times, where recording is in Resume state  */
    private var accumulatedTime: Long = 0

    /** Return accumulated time plus recording time  */
    val elapsedTime: Long
        get()
        {
            val now = System.currentTimeMillis()
            // A zero resumedAt marks the paused state. Example: 5000 ms accumulated and resumed
            // 2000 ms ago gives 7000.
            return if (resumedAt != 0L)
            {
                // Recording is running
                // Return total time plus current period
                val currentPeriod = now - resumedAt
                accumulatedTime + currentPeriod
            }
            else
            {
                // Recording is paused
                // Return total time only
                accumulatedTime
            }
        }

    /** Pause the clock  */
    fun pause()
    {
        val now = System.currentTimeMillis()
        val diff = now - resumedAt
        // A clock that is already paused (resumedAt 0) has no running period to add.
        if (resumedAt != 0L) accumulatedTime += diff
        // Zeroing resumedAt stops elapsedTime from growing until resume() or start() is called.
        resumedAt = 0
    }

    /** Reset timer values, set resume time to current time
     */
    fun reset()
    {
        accumulatedTime = 0
        resumedAt = System.currentTimeMillis()
    }

    /** Resume the clock  */
    fun resume()
    {
        resumedAt = System.currentTimeMillis()
    }

    /**
     * Start the clock with accumulated initial time in ms
     *
     * @param accumulatedTime Using restoration mechanism.
     * @param startTime       recording start time
     */
    fun start(accumulatedTime: Long, startTime: Long)
    {
        // A running clock is not refused; it is restarted with the given values.
        if (resumedAt != 0L)
        {
            Log.w(TAG, "Clock already started, resetting now...")
        }

        reset()
        // Replaces the zero set by reset(), so a restored recording continues from its earlier
        // total.
        this.accumulatedTime = accumulatedTime
        resumedAt = System.currentTimeMillis()
        // -1 means no known start, so the current time is used.
        this.startTime = if(startTime == -1L) System.currentTimeMillis() else startTime
    }

    companion object
    {
        private const val TAG = "RecorderClock"
    }
}
