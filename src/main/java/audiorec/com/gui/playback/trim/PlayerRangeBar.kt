/*
 * Makes a [RangeBar] follow and control a [MediaPlayerController], with one tick per second of the
 * file, the left thumb as the playback position and an optional stop point. While playing, a
 * linear [ValueAnimator] runs from the current to the final millisecond over the remaining time,
 * and each update moves the progress in whole seconds. Dragging cancels the animator and seeks the
 * player instead. Every constructor installs the internal range listener, and replacing it throws.
 */
package audiorec.com.gui.playback.trim

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.animation.LinearInterpolator

import audiorec.com.gui.views.rangebar.RangeBar

class PlayerRangeBar : RangeBar, ValueAnimator.AnimatorUpdateListener {

    var playbackController: MediaPlayerController? = null
        set(value) {
            // Setting null unregisters the tracker from the current controller; a non-null value
            // is registered without unregistering any previous controller.
            if (value != null)
                value.addListener(playbackListener)
            else
            field?.removeListener(playbackListener)
            field = value
        }

    var callback: Callback? = null
    private var tracking: Boolean = false
    private var animator: ValueAnimator? = null
    private val playbackListener = PlaybackTracker()
    /**
     * Tick index, in seconds, at which playback is paused; -1 means none.
     */
    private var stopPoint = -1


    constructor(ctx: Context?) : super(ctx) {
        super.setOnRangeBarChangeListener(RangeChangeListener())
    }

    constructor(ctx: Context?, attrs: AttributeSet) : super(ctx, attrs) {
        super.setOnRangeBarChangeListener(RangeChangeListener())

    }

    constructor(ctx: Context?, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        super.setOnRangeBarChangeListener(RangeChangeListener())

    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // While the user drags, the animation is cancelled so it does not pull the thumb away from
        // the finger.
        if (tracking) {
            animation.cancel()
            return
        }
        // Milliseconds become whole seconds: 12500 gives tick 12.
        val pos = animation.animatedValue as Int / 1000
        if (stopPoint > -1 && pos >= stopPoint) {
            // Reaching the stop point toggles the playing controller, which pauses it; the stop
            // point is then dropped, so it works once.
            playbackController?.togglePlayback()
            resetProgress()
            stopPoint = -1
        } else {
            setProgress(pos)
            callback?.onSeek(pos)
        }
    }

    fun setStopPoint(stopPoint: Int) {
        this.stopPoint = stopPoint
    }

    override fun setOnRangeBarChangeListener(listener: OnRangeBarChangeListener?) {
        throw UnsupportedOperationException("Cannot add listener to PlayerRangeBar")
    }

    private inner class RangeChangeListener : OnRangeBarChangeListener {
        override fun onStartTracking() {
            Log.e("test", "onStartTracking")
            tracking = true
        }

        override fun onProgressChanged(rangeBar: RangeBar?, leftThumbIndex: Int, leftThumbValue: String?) {
            // Dragging to or past the stop point drops it.
            if (stopPoint > -1 && leftThumbIndex >= stopPoint) {
                stopPoint = -1
            }
            // Ticks are converted to milliseconds, so tick 7 seeks to 7000; fromUser true makes
            // the tracker restart the animation from there.
            playbackController?.seekTo(leftThumbIndex * 1000, true)
            callback?.onSeek(leftThumbIndex)
        }

        override fun onRangeValuesChanged(rangeBar: RangeBar?, leftThumbIndex: Int, rightThumbIndex: Int, leftThumbValue: String?, rightThumbValue: String?) {
            // An active stop point follows the right thumb; no stop point is created here.
            if (stopPoint > -1) {
                stopPoint = rightThumbIndex
            }
            callback?.onRangeChanged(getLeftIndex(), getRightIndex())
        }

        override fun onEndTracking() {
            Log.e("test", "onEndTracking")
            tracking = false
        }

        override fun onRangeReset() {
            resetProgress()
        }
    }

    inner class PlaybackTracker : MediaPlayerController.PlaybackListener {
        override fun onStateChanged(state: Int) {
            // Every state change stops the current animation; only PLAYING restarts it.
            animator?.cancel()
            animator = null
            when (state) {
                MediaPlayerController.STATE_PLAYING -> {
                    startAnimation()
                }
                MediaPlayerController.STATE_PREPARED -> {
                    val duration = playbackController?.duration ?: -1
                    if (duration > -1) {
                        // Example: 65400 ms gives ticks 0 to 65; files of one second or less keep
                        // their previous ticks.
                        val seconds = duration / 1000
                        if (seconds > 1) {
                            setTickStart(0f)
                            setTickInterval(1f)
                            setTickEnd(seconds)
                            setProgress(0)
                        }
                    }
                }
            }
        }

        override fun onCompleted() {
        }

        override fun onSeek(position: Int, fromUser: Boolean) {
            // Programmatic seeks, such as the rewind in togglePlayback, are followed by a PLAYING
            // change that restarts the animation anyway.
            if (fromUser) {
                startAnimation()
            }
        }

        private fun startAnimation() {
            playbackController?.let {
                if (it.isPlaying) {
                    val dur = it.duration
                    val cur = it.currentPosition
                    animator?.cancel()
                    // Runs only while playing; the animation lasts as many milliseconds as remain,
                    // so the value moves one millisecond per real millisecond, for example from
                    // 3000 to 10000 over 7 seconds.
                    animator = ValueAnimator.ofInt(cur, dur).setDuration((dur - cur).toLong())
                    animator!!.interpolator = LinearInterpolator()
                    animator!!.addUpdateListener(this@PlayerRangeBar)
                    animator!!.start()
                }
            }
        }
    }

    interface Callback {
        /**
         * Positions and indices are tick indices in seconds.
         */
        fun onRangeChanged(left: Int, right: Int)
        fun onSeek(position: Int)
    }
}
