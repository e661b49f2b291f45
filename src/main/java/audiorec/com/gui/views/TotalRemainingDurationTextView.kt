/*
 * Shows the remaining recording time as text. While attached outside edit mode it listens to
 * StorageMonitor. Each new value is formatted with a string resource and stored on a single
 * RemainingTimeUpdater runnable. The Handler then posts that runnable, so setText runs on the
 * handler's thread. Detaching drops pending posts and the listener.
 */
package audiorec.com.gui.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import app.recorder.listeners.PathListener
import app.notifications.StorageMonitor

import com.audioRec.pro2.R

class TotalRemainingDurationTextView : PathListener, AppCompatTextView {
    private val textUpdater: RemainingTimeUpdater
    /**
     * Handler() binds to the looper of the thread that constructs the view.
     */
    private val handler: Handler
    override fun onRemainingTimeChanged(remainingTime: String) {
        if (textUpdater.text == remainingTime) {
            return
        }
        // The text is stored on the runnable and applied later on the handler's thread, since
        // onRemainingTimeChanged can be called off the main thread.
        textUpdater.text =
            context.getString(
                R.string.remaining_size_new,
                remainingTime
            )
        // Every post reuses the same runnable, so each run shows the most recently stored text.
        handler.post(textUpdater)
    }

    constructor(context: Context) : super(context) {
        handler = Handler()
        textUpdater = RemainingTimeUpdater()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        handler = Handler()
        textUpdater = RemainingTimeUpdater()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        handler = Handler()
        textUpdater = RemainingTimeUpdater()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            StorageMonitor.getInstance().addListener(this)
        }
    }

    /**
     * Pending updates are removed together with the listener, so no queued setText runs after
     * detaching.
     */
    override fun onDetachedFromWindow() {
        if (!isInEditMode) {
            handler.removeCallbacks(textUpdater)
            StorageMonitor.getInstance().removeListener(this)
        }
        super.onDetachedFromWindow()
    }

    private inner class RemainingTimeUpdater : Runnable {
        var text = ""

        override fun run() {
            this@TotalRemainingDurationTextView.setText(text)
        }
    }
}
