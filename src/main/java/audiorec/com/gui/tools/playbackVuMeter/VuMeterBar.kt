/*
 * Models one meter bar as a RectF that a single ValueAnimator moves through "xPosition" and
 * "yPosition". Each update rebuilds the bounds with a fixed bottom and tells the Listener.
 * setGeometry must run before any animation, because the bounds start empty. The state field
 * decides what happens when a run finishes: only STATE_STARTED chains into another random bounce.
 * release removes the animator callbacks, so attachListeners must be called again before the bar
 * can move.
 */
package audiorec.com.gui.tools.playbackVuMeter

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.min
import kotlin.random.Random

class VuMeterBar(private val duration: Long) {

    /**
     * A value of 0 lets each bounce end on its own; -1 repeats forever until the repeat callback
     * cancels it.
     */
    private val repeatCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        0
    } else {
        -1 // ValueAnimator.INFINITE
    }
    private val animator = ValueAnimator()
    private var listener: Listener? = null
    private var bounds: RectF = RectF(0f, 0f, 0f, 0f)
    private var barWidth = 0f
    var state: Int = STATE_IDLE
        private set
    private var capHeight = 0f
    /**
     * Always between 1 and 4; it is kept so the next bounce can avoid repeating it.
     */
    private var targetLevel = 1

    companion object {

        const val STATE_IDLE = 0
        const val STATE_STARTED = 1
        const val STATE_STOPPED = 2
        const val STATE_DONE = 3
    }

    init {
        animator.duration = duration
        animator.interpolator = AccelerateDecelerateInterpolator()
    }

    interface Listener {

        fun onChanged()
    }

    fun attachListeners() {
        state = STATE_IDLE

        // from API 26 a non-repeating animation advances on end, before that an infinite one advances on repeat
        val listener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EndAnimationListener()
        } else {
            RepeatAnimationListener()
        }

        // Old callbacks are removed first, so calling this again does not stack duplicate
        // listeners.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.addUpdateListener(listener)
        animator.addListener(listener)
    }

    fun cancel() {
        // The state is set before animator.cancel() because ValueAnimator reports an end on
        // cancel; with STATE_STOPPED set, the end callback does not chain a new bounce.
        state = STATE_STOPPED
        animator.cancel()
    }

    fun start() {
        state = STATE_STARTED

        animateNext()
    }

    private fun animateNext() {
        animator.duration = duration
        animator.repeatCount = repeatCount
        targetLevel = pickRandomLevel(targetLevel)
        // For example, a bar height of 40 gives capHeight 10 and bottom 40. Level 2 puts the top
        // at 20, giving a bar 20 tall. Levels 3 and 4 are clamped to 30, so the bar is never
        // shorter than one cap.
        val betweenY = min(targetLevel * capHeight, bounds.bottom - capHeight)

        runAnimator(bounds.left, bounds.left, bounds.top, betweenY)
    }

    /**
     * Setting STATE_STARTED means that once this move finishes, the listener chains into random
     * bouncing.
     */
    fun startAnimation(left: Float, top: Float, duration: Long) {
        state = STATE_STARTED
        animateWithRepeat(left, top, repeatCount, duration)
    }

    /**
     * Leaves the state unchanged, so after a cancel (STATE_STOPPED) the bar rests where this move
     * ends.
     */
    fun animateOnce(left: Float, top: Float, duration: Long) {
        animateWithRepeat(left, top, 0, duration)
    }

    private fun animateWithRepeat(left: Float, top: Float, repeat: Int, duration: Long) {
        animator.cancel()
        animator.duration = duration
        animator.repeatCount = repeat

        runAnimator(bounds.left, left, bounds.top, top)
    }

    private fun runAnimator(xFrom: Float, xTo: Float, yFrom: Float, yTo: Float) {
        // These property names must match the ones read in applyAnimatedValues, or the update
        // falls back to the current bounds.
        val toY = PropertyValuesHolder.ofFloat("yPosition", yFrom, yTo)
        val toX = PropertyValuesHolder.ofFloat("xPosition", xFrom, xTo)

        animator.setValues(toX, toY)
        animator.start()
    }

    /**
     * nextInt(1, 5) gives a value from 1 to 4. The loop redraws until the value differs from
     * notThis, so two bounces in a row always change height.
     */
    private fun pickRandomLevel(notThis: Int): Int {
        var result = notThis

        while (result == notThis) {
            result = Random.nextInt(1, 5)
        }

        return result
    }

    fun draw(canvas: Canvas, paint: Paint) {
        canvas.drawRoundRect(bounds, 1f, 1f, paint)
    }

    /**
     * For example, a height of 40 gives a cap of 10 and bounds from 30 to 40, so the bar starts as
     * a one-cap stub on the bottom edge.
     */
    fun setGeometry(left: Float, barWidth: Float, barHeight: Float) {
        this.barWidth = barWidth
        this.capHeight = barHeight / 4
        this.bounds = RectF(left, barHeight - capHeight, barWidth + left, barHeight)
    }

    fun stop(resetPos: Boolean = true) {
        // STATE_DONE is set before the cancel, so the end callback does not start another bounce.
        state = STATE_DONE
        animator.cancel()

        if (!resetPos) {
            return
        }

        animator.repeatCount = 0
        val top = bounds.top
        val bottom = bounds.bottom
        val left = bounds.left


        // Moves the top down to the fixed bottom, shrinking the bar to zero height in a single
        // run.
        runAnimator(left, left, top, bottom)
    }

    fun release() {
        // Freezes the bar in place without the collapse animation, then drops the callbacks, so no
        // more updates reach bounds or the listener.
        stop(false)

        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
    }

    private interface BarAnimatorListener : ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener

    inner class RepeatAnimationListener : BarAnimatorListener {

        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {
            // On older APIs the run repeats forever, so it is cancelled here before the next
            // bounce replaces its values.
            animation?.cancel()

            if (state == STATE_STARTED) {
                animateNext()
            }
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            if (animation != null) {
                applyAnimatedValues(animation)
            }
        }

        override fun onAnimationCancel(animation: Animator) {}
    }

    inner class EndAnimationListener : BarAnimatorListener {

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            // A run that ends while the bar is still STATE_STARTED moves on to the next random
            // level.
            animation?.cancel()

            if (state == STATE_STARTED) {
                animateNext()
            }
        }

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationUpdate(animation: ValueAnimator) {
            if (animation != null) {
                applyAnimatedValues(animation)
            }
        }

        override fun onAnimationCancel(animation: Animator) {}
    }

    fun applyAnimatedValues(animation: ValueAnimator) {
        // Only top and left move; the bottom stays where setGeometry put it, so the bar grows or
        // shrinks upward.
        val top = animation.getAnimatedValue("yPosition") as? Float ?: bounds.top
        val left = animation.getAnimatedValue("xPosition") as? Float ?: bounds.left

        bounds = RectF(left, top, barWidth + left, bounds.bottom)

        // The view's listener calls invalidate, so each animation frame is redrawn.
        listener?.onChanged()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }
}
