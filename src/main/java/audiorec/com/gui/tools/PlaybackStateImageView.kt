/*
 * An image view with an extra drawable state for playback, so a state-list drawable can show a
 * different image when paused or playing. Setting state stores the value and calls
 * refreshDrawableState, which leads back into onCreateDrawableState.
 */
package audiorec.com.gui.tools

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.player.PlaybackState
import com.audioRec.pro2.R

class PlaybackStateImageView : ImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    companion object {
        private val STATE_PAUSED_SET = intArrayOf(R.attr.state_paused)
        private val STATE_PLAYING_SET = intArrayOf(R.attr.state_playing)
    }

    var state: PlaybackState = PlaybackState.STOPPED
    set(value) {
        field = value
        refreshDrawableState()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {

        var drawableState: IntArray
        if (state == PlaybackState.PAUSED) {
            // One extra slot is reserved for the merged attribute. STOPPED adds nothing, so it
            // matches neither state_paused nor state_playing.
            drawableState = super.onCreateDrawableState(extraSpace + 1)
            mergeDrawableStates(drawableState, STATE_PAUSED_SET)
        } else if (state == PlaybackState.PLAYING) {
            drawableState = super.onCreateDrawableState(extraSpace + 1)
            mergeDrawableStates(drawableState, STATE_PLAYING_SET)
        } else {
            drawableState = super.onCreateDrawableState(extraSpace)
        }
        return drawableState
    }
}
