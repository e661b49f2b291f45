/*
 * Shows, under the recorder, either a card for the last finished recording (name, size, duration,
 * with play, share, close and an overflow menu) or a hint card. The one piece of shared state is
 * the held recording. Recorder callbacks and file-event broadcasts set or clear it, and then
 * updateCards picks which card is visible. Recorder callbacks are registered in onCreate and
 * removed in onDestroy. File broadcasts are received only between onResume and onPause. Only the
 * recording's path is saved across recreation, and onCreate looks it up again.
 */
package audiorec.com.gui.recorder

import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.PrefsStore
import app.files.RecordingUtils
import app.notifications.RecordingFileManager
import app.receiver.FileEventListener
import app.receiver.FileEventReceiver
import app.recorder.listeners.RecorderCallbacks
import app.dialogs.DeleteRecordingsDialog
import audiorec.com.audioreccommons.files.data.AacFile
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.main.FragmentPresenter
import audiorec.com.gui.tools.AnimationUtils
import audiorec.com.gui.tools.AppUtils
import audiorec.com.gui.tools.ShareRecording
import com.audioRec.pro2.R

/**
 * Listens to both the recorder and file events so the card follows the recording's whole life: a
 * session starts, a file appears, and the file is renamed, modified or removed.
 */
class RecordingCardsPresenter(fragment: RecorderFragment, private val parentPresenter: RecorderPresenter) : 
    FragmentPresenter<RecorderFragment>(fragment), FileEventListener, RecorderCallbacks {

    private lateinit var recordingActionsCard: CardView
    private lateinit var hintCard: CardView
    private lateinit var recordingNameTextView: TextView
    private lateinit var recordingDurationTextView: TextView
    private lateinit var recordingSizeTextView: TextView
    /**
     * The finished recording the action card describes; null means the action card is hidden.
     */
    private var recording: RecordingFile? = null

    /**
     * One receiver serves all four file actions; its callback points at this presenter only while
     * resumed.
     */
    private val fileEventReceiver = FileEventReceiver()
    
    var listener: RecorderFragment.RecorderListener? = null

    fun hasPendingHint(): Boolean = false

    override fun onViewRestore(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewRestore(view, savedInstanceState)
        // updateCards and updateRecordingInfo read these lateinit views, so they throw if called
        // before this method has run; the !! makes a layout missing any of these ids fail here.
        recordingActionsCard = view.findViewById<CardView>(R.id.newRecordingCard)!!
        hintCard = view.findViewById<CardView>(R.id.hintCard)!!
        recordingNameTextView = recordingActionsCard.findViewById<TextView>(R.id.stoppedRecordingNameTextView)!!
        recordingSizeTextView = recordingActionsCard.findViewById<TextView>(R.id.stoppedRecordingSizeTextView)!!
        recordingDurationTextView = recordingActionsCard.findViewById<TextView>(R.id.stoppedRecordingDurationTextView)!!

        hintCard.findViewById<Button>(R.id.dontShowAgainButton)!!.setOnClickListener {
            // The dismissal is persisted, and the following updateCards then keeps the hint hidden
            // on later visits too.
            PrefsStore.getInstance().putBoolean("do_not_show_hint_again", true)
            updateCards()
        }
        hintCard.findViewById<Button>(R.id.navigateToRecordingsButton)!!.setOnClickListener {
            listener?.onShowRecordings()
        }
        recordingActionsCard.findViewById<TextView>(R.id.playButton)!!.setOnClickListener {
            // Playing consumes the recording: it is handed to the listener and the card is closed.
            recording?.let {
                listener?.onPlayRecording(it)
                recording = null
                updateCards()
            }
        }
        recordingActionsCard.findViewById<ImageView>(R.id.shareButton)!!.setOnClickListener {
            recording?.let {
                // With no activity attached, the share does nothing.
                val activity = fragment.activity ?: return@let
                ShareRecording(activity, arrayListOf(it.getShareUri(activity))).share()
            }
        }
        recordingActionsCard.findViewById<TextView>(R.id.closeButton)!!.setOnClickListener {
            recording = null
            updateCards()
        }

        recordingActionsCard.findViewById<ImageView>(R.id.overflowMenuButton)!!.setOnClickListener(RecordingOptionsClickListener(this))
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Refills the texts from a recording restored in onCreate, since the views are new here.
        recording?.let { updateRecordingInfo(it) }
        updateCards()
    }

    // Shows the stopped-recording card while idle with a recording, otherwise the hint unless dismissed
    private fun updateCards() {
        val context = fragment.context ?: return
        // A paused session counts as recording, so neither card shows while paused.
        val isRecording = RecordingController.getInstance().isRecording() || RecordingController.getInstance().isPaused()
        
        if (recording != null && !isRecording) {
            AnimationUtils.hide(hintCard)
            AnimationUtils.show(recordingActionsCard)
        } else {
            AnimationUtils.hide(recordingActionsCard)
            // Example: idle, no recording, on a phone, hint never dismissed gives true and the
            // hint shows; the same on a tablet gives false.
            val shouldShowHint = !isRecording && !AppUtils.isTablet(context) && !PrefsStore.getInstance().getBoolean("do_not_show_hint_again", false)
            if (shouldShowHint) {
                AnimationUtils.show(hintCard)
            } else {
                AnimationUtils.hide(hintCard)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RecordingController.getInstance().addListener(this)
        // Without saved state the path is null; whatever the lookup returns becomes the card's
        // recording.
        val path = savedInstanceState?.getString(KEY_RECORDING)
        this.recording = RecordingFileManager.getInstance().findByPath(path)
    }

    override fun onSaveState(outState: Bundle?) {
        // Only the path is stored; onCreate turns it back into a RecordingFile.
        outState?.putString(KEY_RECORDING, recording?.path)
        super.onSaveState(outState)
    }

    override fun onStopped() {
        updateCards()
    }

    override fun onStartFailed() {
        updateCards()
    }

    override fun onAborted() {
        updateCards()
    }

    /**
     * Pausing and errors leave the cards as they are.
     */
    override fun onPaused() {
    }

    override fun onError() {
    }

    override fun onFileAdded(fileFullPath: String) {
        // A newly added file replaces whatever recording the card held.
        recording = RecordingFileManager.getInstance().findByPath(fileFullPath)
        if (recording != null) {
            updateRecordingInfo(recording ?: return)
            updateCards()
        }
    }

    override fun onFileRenamed(oldFileFullPath: String?, newFileFullPath: String?) {
        recording?.let {
            // The texts refresh only when the held recording's path already equals the new path; a
            // match on the old path alone changes nothing.
            if (TextUtils.equals(it.path, newFileFullPath)) {
                updateRecordingInfo(it)
            }
        }
    }

    override fun onFilesLoaded() {
    }

    override fun onFilesFolderChanged(newFilesFolder: String?, oldFilesFolder: String?) {
    }

    override fun onFilesRemoved(filesFullPaths: List<String>) {
        // With no held recording the path is null, which a list of non-null paths never contains,
        // so nothing happens.
        if (filesFullPaths.contains(recording?.path)) {
            recording = null
            updateCards()
        }
    }

    override fun onFileModified(fileFullPath: String) {
        // A modified file becomes the card's recording even if it differs from the one shown, and
        // the card shows its name, size and duration.
        recording = RecordingFileManager.getInstance().findByPath(fileFullPath)
        recording?.let { updateRecordingInfo(it) }
        updateCards()
    }

    /**
     * Writes the three card texts; size and duration arrive already formatted from the
     * RecordingFile.
     */
    private fun updateRecordingInfo(recording: RecordingFile) {
        recordingNameTextView.text = recording.nameWithoutExtension
        recordingSizeTextView.text = recording.size
        recordingDurationTextView.text = recording.getDurationText()
    }

    override fun onStarted(appended: Boolean) {
        // Any start or resume means a session is active, so the finished-recording card is
        // dropped.
        recording = null
        updateCards()
    }

    override fun onResume() {
        super.onResume()
        fileEventReceiver.setCallback(this)
        // Throws if the fragment has no context at this point.
        val broadcastManager = LocalBroadcastManager.getInstance(fragment.context!!)
        // The same receiver is registered under four filters, so the single unregisterReceiver in
        // onPause removes all of them.
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_ADDED"))
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILES_REMOVED"))
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_RENAMED"))
        broadcastManager.registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_MODIFIED"))
    }

    override fun onDestroy() {
        RecordingController.getInstance().removeListener(this)
        super.onDestroy()
    }

    override fun onPause() {
        // The callback is cleared before unregistering, so a broadcast in flight cannot reach the
        // paused presenter.
        fileEventReceiver.clearCallback()
        LocalBroadcastManager.getInstance(fragment.context!!).unregisterReceiver(fileEventReceiver)
        super.onPause()
    }

    /**
     * Holds the presenter explicitly, because a nested class has no outer instance.
     */
    private class RecordingOptionsClickListener(private val presenter: RecordingCardsPresenter) : View.OnClickListener {
        override fun onClick(view: android.view.View) {
            // The recording is read when the button is clicked; if the card was closed, the click
            // is ignored.
            val recording = presenter.recording ?: return
            
            // Example: recorded from PCM and not an AacFile gives menu 1; an AacFile, or any file
            // when not recording from PCM, gives menu 2.
            val menuId = if (RecordingUtils.isRecordedFromPcm() && recording !is AacFile) {
                R.menu.recording_stopped_menu_1
            } else {
                R.menu.recording_stopped_menu_2
            }
            
            AppUtils.showPopupMenu(
                presenter.fragment.context, menuId, view, 
                PopupMenuItemListener(recording, view)
            )
        }

        /**
         * Captures the recording as it was when the menu opened, so later changes to the
         * presenter's recording do not change which file an item acts on.
         */
        inner class PopupMenuItemListener(private val recording: RecordingFile, view: android.view.View) : 
            PopupMenu.OnMenuItemClickListener {
            
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Returns true for the five handled items and false for any other id, leaving that
                // id to the popup's default handling.
                when (item.itemId) {
                    R.id.item_continue_recording -> AppUtils.showAppendDialog(
                        presenter.fragment.context, recording, presenter.fragment.getAppendHandler()
                    )
                    R.id.item_trim -> presenter.listener?.onTrimRecording(recording)
                    R.id.item_edit -> presenter.parentPresenter.showRenameDialog(recording, false)
                    R.id.item_delete -> {
                        val dialog = DeleteRecordingsDialog.newInstance(arrayListOf(recording))
                        // The delete dialog is shown only if an activity is attached.
                        presenter.fragment.activity?.let { dialog.show(it.supportFragmentManager, "delete_dialog") }
                    }
                    R.id.item_set_as_ringtone -> presenter.listener?.onSetAsRingtone(recording)
                    else -> return false
                }
                return true
            }
        }
    }

    companion object {
        /**
         * Bundle key under which the held recording's path is saved.
         */
        private const val KEY_RECORDING = "recording"
    }
}
