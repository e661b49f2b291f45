/*
 * Shows the name of the file being recorded and an estimate of the remaining recording time. Both
 * are refreshed on attach, on recording start, on settings changes and whenever the view becomes
 * visible. While attached outside edit mode the layout is a RecordingController listener, and
 * detaching unregisters it. The child views are found in onFinishInflate, so every update checks
 * them for null first. The remaining-time estimate is computed on an IO coroutine and passed to
 * TotalRemainingDurationTextView, which applies it through its Handler.
 */
package audiorec.com.gui.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.recorder.listeners.RecorderCallbacks
import app.notifications.RecordingPaths
import app.broadcasts.SettingsReceiver
import app.files.RecordingUtils

import audiorec.com.gui.recorder.RecordingController

import com.audioRec.pro2.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecordingDescriptionLayout : LinearLayout, RecorderCallbacks, SettingsReceiver.SettingsListener {
    /**
     * Both child views are null until onFinishInflate, and stay null if the inflated layout has no
     * view with the matching id.
     */
    private var nameTextView: TextView? = null
    private var remainingDurationView: TotalRemainingDurationTextView? = null
    fun unregisterListener() {
        RecordingController.getInstance().removeListener(this)
    }

    public override fun onPaused() {
        // not needed
    }

    /**
     * Stopping, a failed start and aborting all clear the shown name, while starting refreshes it
     * and errors leave it unchanged.
     */
    public override fun onStopped() {
        nameTextView?.text = ""
    }

    public override fun onStartFailed() {
        nameTextView?.text = ""
    }

    override fun onAborted() {
        nameTextView?.text = ""
    }

    override fun onError() {
        // not needed
    }

    override fun onStarted(appended: Boolean) {
        updateDescription()
    }

    /**
     * The name is replaced only when the controller reports a non-empty current file, so an empty
     * or null path keeps whatever was shown before.
     */
    fun updateDescription() {
        if (nameTextView != null) {
            val controller = RecordingController.getInstance()
            val fileName = controller.currentFile
            if (!TextUtils.isEmpty(fileName)) {
                nameTextView!!.text = RecordingPaths.getInstance().getFileName(fileName)
            }
        }
        val durationView = remainingDurationView
        if (durationView != null) {
            // The remaining space is computed off the main thread
            GlobalScope.launch(Dispatchers.IO) {
                // Each call starts a new coroutine, so several quick refreshes can compute the
                // estimate concurrently for the same recording directory.
                val path =
                    RecordingPaths.getInstance().recordingDir.absolutePath
                val remaining = RecordingUtils
                    .formatEstimatedDuration(
                        context,
                        path
                    )
                // This runs on an IO thread; onRemainingTimeChanged applies the text through the
                // view's Handler rather than setting it directly.
                durationView.onRemainingTimeChanged(remaining)
            }
        }
    }

    override fun onSettingsChanged() {
        updateDescription()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Edit mode skips RecordingController so the layout editor can render this view without the
        // recorder.
        if (!isInEditMode) {
            val controller = RecordingController.getInstance()
            controller.addListener(this)
            updateDescription()
        }
    }

    /**
     * Mirrors onAttachedToWindow: the controller listener is removed only outside edit mode, where
     * it was added.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) {
            unregisterListener()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The casts are nullable, so a missing view leaves the field null instead of throwing.
        remainingDurationView = findViewById<View>(R.id.TotalRemainingDurationtextView1) as TotalRemainingDurationTextView?
        nameTextView = findViewById<View>(R.id.recordingNameTextView) as TextView?
    }

    /**
     * Called for visibility changes of this view or an ancestor; only becoming visible triggers a
     * refresh, and hiding does nothing.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE && !isInEditMode) {
            updateDescription()
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }
}
