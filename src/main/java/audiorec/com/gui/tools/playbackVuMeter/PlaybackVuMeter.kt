/*
 * Draws a row of bars that bounce while media plays and fold into a two-bar pause sign when
 * paused. The init block reads styled attributes and builds barCount VuMeterBar objects with this
 * view as their listener. Each bar frame calls onChanged, then invalidate, then onDraw, which
 * paints every bar with one shared Paint. setPlaybackState always stores the state but acts only
 * after the first layout and while the view is visible. onLayout, onAttachedToWindow and
 * setVisibility(VISIBLE) replay the stored state, while detaching or hiding releases the bars.
 */
package audiorec.com.gui.tools.playbackVuMeter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import audiorec.com.gui.tools.theme.getColorFromAttr
import com.audioRec.pro2.R
import app.files.AppUtils

class PlaybackVuMeter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr), VuMeterBar.Listener {

    companion object {
        private const val TAG = "PlaybackVuMeter"
    }

    private var barColor = 0
    private var barCount = 0

    private var barWidth = 0f
    private var barSpacing = 0f
    private var bottomOffset = 0f
    private var centerGap = 0f

    private var attackDuration = 0L
    private var decayDuration = 0L

    private var playbackState: PlaybackStateCompat? = null
    private val paint: Paint = Paint()
    /**
     * Its size is fixed at barCount when the view is built and does not follow later changes.
     */
    private val bars: Array<VuMeterBar>
    /**
     * Stays false until the first onLayout; before that, setPlaybackState only records the state,
     * because no sizes are known yet.
     */
    private var laidOut = false
    private var contentWidth = 0f
    private var contentHeight = 0f

    override fun onChanged() {
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // attachListeners resets each bar to STATE_IDLE, so the replayed state gives every bar
        // fresh geometry.
        bars.forEach { it.attachListeners() }
        playbackState?.let { setPlaybackState(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bars.forEach { it.release() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bars.forEach { it.draw(canvas, paint) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Bar positions are worked out inside this padding-free width and height.
        contentWidth = (width - paddingLeft - paddingRight).toFloat()
        contentHeight = (height - paddingTop - paddingBottom).toFloat()
        laidOut = true

        playbackState?.let { setPlaybackState(it) }
    }

    init {
        // Null attrs give every default below.
        attrs.let {
            val a = context.theme.obtainStyledAttributes(it, R.styleable.PlaybackVuMeter, 0, 0)
            try {
                // Values are read by styleable attribute.
                barCount = a.getInteger(R.styleable.PlaybackVuMeter_barCount, 3)
                barColor = a.getColor(
                    R.styleable.PlaybackVuMeter_barColor,
                    context.getColorFromAttr(R.attr.colorPrimary))
                barWidth = a.getDimension(R.styleable.PlaybackVuMeter_barWidth, AppUtils.dpToPx(2f, context))
                barSpacing = a.getDimension(R.styleable.PlaybackVuMeter_barSpacing, AppUtils.dpToPx(2f, context))
                centerGap = a.getDimension(R.styleable.PlaybackVuMeter_centerGap, AppUtils.dpToPx(4f, context))
                // The negative default makes the pause branch use a top of 0, giving the two pause
                // bars full height.
                bottomOffset = a.getDimension(R.styleable.PlaybackVuMeter_bottomOffset, AppUtils.dpToPx(-1f, context))
                attackDuration = a.getInteger(R.styleable.PlaybackVuMeter_attackDuration, 150).toLong()
                decayDuration = a.getInteger(R.styleable.PlaybackVuMeter_decayDuration, 250).toLong()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            } finally {
                a.recycle()
            }
        }

        // Runs after the attributes are read, so barCount and attackDuration hold their parsed or
        // default values here.
        bars = Array(barCount) { VuMeterBar(attackDuration).also { bar -> bar.setListener(this) } }
        paint.color = barColor
    }

    fun setPlaybackState(state: PlaybackStateCompat?) {
        this.playbackState = state
        if (!laidOut || visibility != VISIBLE) {
            return
        }

        when (state?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                // Idle bars first get their slot and height. The two outer bars, left
                // STATE_STOPPED by a pause, slide back to their own slot at top 0 before bouncing.
                // Every other bar starts bouncing at once.
                bars.forEachIndexed { index, bar ->
                    if (bar.state == VuMeterBar.STATE_IDLE) {
                        bar.setGeometry(barLeft(index), barWidth, contentHeight)
                    }

                    if ((index == 0 && bar.state == VuMeterBar.STATE_STOPPED) ||
                        (index == bars.size - 1 && bar.state == VuMeterBar.STATE_STOPPED)) {
                        bar.startAnimation(barLeft(index), 0f, decayDuration)
                    } else {
                        bar.start()
                    }
                }
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                bars.forEachIndexed { index, bar ->
                    if (bar.state == VuMeterBar.STATE_IDLE) {
                        bar.setGeometry(barLeft(index), barWidth, contentHeight)
                    }
                    // Inner bars shrink to zero height; the first and last bars are kept to form
                    // the pause sign.
                    if (index != 0 && index != bars.size - 1) {
                        bar.stop()
                    }
                }

                val leftBar = bars.first()
                val rightBar = bars.last()
                // Centres the pair. For example, with width 100, barWidth 2 and centerGap 4,
                // leftStart is (100 - 8) / 2 = 46, and the right bar sits at 46 + 2 + 4 = 52.
                val leftStart = (contentWidth - (barWidth * 2 + centerGap)) / 2
                // A negative offset gives full-height pause bars (top 0); otherwise each bar's top
                // sits bottomOffset above the bottom edge.
                val topOffset = if (bottomOffset < 0) {
                    0f
                } else {
                    contentHeight - bottomOffset
                }

                // cancel marks both bars STATE_STOPPED, so their end callbacks do not start
                // another bounce, and the playing branch later knows to slide them back.
                leftBar.cancel()
                rightBar.cancel()
                leftBar.animateOnce(leftStart, topOffset, decayDuration)
                rightBar.animateOnce(leftStart + barWidth + centerGap, topOffset, decayDuration)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Showing the view rewires the bars and replays the last state; hiding it freezes the bars
        // and detaches their callbacks.
        if (visibility == VISIBLE) {
            bars.forEach { it.attachListeners() }
            playbackState?.let { setPlaybackState(it) }
        } else {
            bars.forEach { it.release() }
        }
    }

    /**
     * For example, 3 bars with width 2, spacing 2 and content width 100 take up 6 + 4 = 10, so the
     * row starts at 45 and bar 2 starts at 45 + 4 + 4 = 53.
     */
    private fun barLeft(index: Int): Float {
        val totalBarWidth = bars.size * barWidth
        val totalBarSpacing = (bars.size - 1) * barSpacing
        val startPos = (contentWidth - (totalBarWidth + totalBarSpacing)) / 2
        return startPos + (index * barWidth) + (index * barSpacing)
    }
}
