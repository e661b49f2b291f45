/*
 * Draws a row of segments whose arrangement follows a media playback state. Styled attributes,
 * read once at construction, fix the segment count, colour, sizes and durations; every segment
 * gets this view as its listener, and its redraw callback invalidates the view so that onDraw
 * hands each segment the shared paint. setPlaybackState stores the latest state but applies it
 * only after layout and while visible, so onLayout, onAttachedToWindow and setVisibility replay
 * the stored state. Detaching or hiding the view pauses every segment, and showing or attaching it
 * resumes them.
 */
package audiorec.com.gui.playback.ui.playbackVuMeter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import audiorec.com.gui.tools.theme.getColorFromAttr
import com.audioRec.pro2.R
import common.android.utils.display.DisplayUtils

class PlaybackVuMeter @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Segment.Listener {
    private var segmentCount: Int = 0

    private var color: Int = 0
    private var segmentWidth: Float = 0f
    private var segmentGap: Float = 0f
    private var centerGap: Float = 0f
    private var peakOffset: Float = 0f
    private var peakDuration: Long = 0
    private var animDuration: Long = 0

    private val segments: Array<Segment>
    private val paint = Paint()

    private var contentWidth = 0f
    private var contentHeight = 0f
    private var laidOut = false
    private var playbackState: PlaybackStateCompat? = null

    init {
        // Null attrs give every default below.
        run {
            // Attributes are read by styleable index, and each read supplies its own default; with
            // null attrs, every value below falls back to that default.
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PlaybackVuMeter, 0, 0)
            try {
                segmentCount = a.getInteger(4, 3)
                color = a.getColor(
                    1,
                    context.getColorFromAttr(R.attr.colorPrimary)
                )
                segmentWidth =
                        a.getDimension(3, DisplayUtils.dpToPx(2f, context))
                segmentGap =
                        a.getDimension(2, DisplayUtils.dpToPx(2f, context))
                centerGap =
                        a.getDimension(7, DisplayUtils.dpToPx(4f, context))
                peakOffset =
                        a.getDimension(6, DisplayUtils.dpToPx(-1f, context))
                peakDuration = a.getInteger(0, 150)
                        .toLong()
                animDuration =
                        a.getInteger(5, 250).toLong()
            } catch (e: Exception) {
                // A failed read is only logged, so any values not yet read keep their zero
                // initialisers.
                Log.e("PlaybackVuMeter", e.message, e)
            } finally {
                // The typed array is recycled on both paths, including after a failure.
                a.recycle()
            }
        }

        // Built after the attributes are read because both the array size and each segment's peak
        // duration come from them.
        segments = Array(segmentCount) {
            Segment(peakDuration).also {
                it.setListener(this@PlaybackVuMeter)
            }
        }
        paint.color = color
    }

    override fun onRedrawRequested() {
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        for (seg in segments) seg.resume()
        playbackState?.let {
            setPlaybackState(it)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        for (seg in segments) seg.pause()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (seg in segments) seg.draw(canvas, paint)
    }

    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)

        // Padding is excluded, so segment positions are relative to the content area only.
        contentWidth = (width - paddingLeft - paddingRight).toFloat()
        contentHeight = (height - paddingTop - paddingBottom).toFloat()
        // Until this flag is set, setPlaybackState only stores its argument, because positions
        // depend on the content size.
        laidOut = true

        playbackState?.let {
            setPlaybackState(it)
        }
    }

    fun setPlaybackState(state: PlaybackStateCompat?) {
        // The state is stored before the early return so that a later layout, attach or visibility
        // change can apply it.
        this.playbackState = state

        if (!laidOut || visibility != View.VISIBLE) return

        when (playbackState?.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                for (i in segments.indices) {
                    val seg = segments[i]
                    // Segments in state 0 get their bounds before anything else is done with them.
                    if (seg.getState() == 0) {
                        seg.setBounds(getSegmentX(i), segmentWidth, contentHeight)
                    }
                    // Only the first and last segments animate, and only from state 2; every other
                    // case, including an outer segment in another state, calls hide().
                    if (i == 0 && seg.getState() == 2) {
                        seg.animateFrom(getSegmentX(i), 0f, animDuration)
                    } else if (i == segments.size - 1 && seg.getState() == 2) {
                        seg.animateFrom(getSegmentX(i), 0f, animDuration)
                    } else {
                        seg.hide()
                    }
                }
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                for (i in segments.indices) {
                    val seg = segments[i]
                    if (seg.getState() == 0) {
                        seg.setBounds(getSegmentX(i), segmentWidth, contentHeight)
                    }
                    // The outer segments are left running here because they are reset and animated
                    // below.
                    if (i == 0 || i == segments.size - 1) continue
                    seg.stop()
                }

                // The outer segments move together into a centred pair
                val start: Segment = segments.first()
                val end: Segment = segments.last()
                // Centres the pair: for contentWidth 100, segmentWidth 2 and centerGap 4, startX
                // is (100 - 8) / 2 = 46, and the end segment goes to 52.
                val startX: Float = (contentWidth - (segmentWidth * 2 + centerGap)) / 2
                // With the default negative peakOffset, endY is 0; otherwise it is contentHeight
                // minus the offset.
                val endY: Float = if (peakOffset < 0) 0f else contentHeight - peakOffset
                start.reset()
                end.reset()
                start.animateTo(startX, endY, animDuration)
                end.animateTo(startX + segmentWidth + centerGap, endY, animDuration)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            for (seg in segments) seg.resume()
            playbackState?.let {
                setPlaybackState(it)
            }
        } else {
            for (seg in segments) seg.pause()
        }
    }

    // Left edge of the segment at [index], with the whole row centred in the content width
    private fun getSegmentX(index: Int): Float {
        // The row width is subtracted to centre the row: for 3 segments of width 2 with gap 2 in a
        // width of 100, the row is 10 wide, so index 0 starts at 45 and index 1 at 49.
        return (contentWidth - (segments.size * segmentWidth
                + (segments.size - 1) * segmentGap)) / 2 + (index
                * segmentWidth + index * segmentGap)
    }
}
