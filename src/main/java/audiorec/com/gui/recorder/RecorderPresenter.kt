package audiorec.com.gui.recorder

import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.PrefsStore
import audiorec.com.audioreccommons.files.data.RecordingFile
import app.broadcasts.SettingsReceiver
import app.files.RecordingUtils
import app.dialogs.RenameRecordingDialog
import app.receiver.FileEventListener
import app.receiver.FileEventReceiver
import app.notifications.RecordingPaths
import app.notifications.RecordingFileManager
import app.recorder.listeners.RecorderCallbacks
import audiorec.com.gui.main.FragmentPresenter
import audiorec.com.gui.views.TotalRemainingDurationTextView
import com.audioRec.pro2.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Presenter for the recorder screen. Lifecycle calls go to the RecordingCardsPresenter delegate, and
 * this class itself reacts to recording state, file events and settings changes by updating the
 * recording name and the remaining recording time.
 */
class RecorderPresenter(fragment: RecorderFragment) : FragmentPresenter<RecorderFragment>(fragment),
    FileEventListener, RecorderCallbacks, SettingsReceiver.SettingsListener{
    private val fileEventReceiver = FileEventReceiver()
    private val settingsReceiver = SettingsReceiver()
    private lateinit var recordingNameTextView: TextView
    private lateinit var remainingSizeTextView: TotalRemainingDurationTextView
    private val delegate = RecordingCardsPresenter(fragment, this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        delegate.onViewCreated(view, savedInstanceState)
    }

    override fun onPause() {
        delegate.onPause()
        // Detaches everything attached in onResume, so no recorder, file or settings callback
        // reaches this presenter while paused.
        RecordingController.getInstance().removeListener(this)
        fileEventReceiver.clearCallback()
        settingsReceiver.clearCallback()
        LocalBroadcastManager.getInstance(fragment.context!!).unregisterReceiver(fileEventReceiver)
        LocalBroadcastManager.getInstance(fragment.context!!).unregisterReceiver(settingsReceiver)
        super.onPause()
    }

    override fun onResume() {
        delegate.onResume()
        super.onResume()
        RecordingController.getInstance().addListener(this)

        settingsReceiver.setCallback(this)
        // Local broadcasts stay inside this process, and the action string must match the one the
        // sender uses.
        LocalBroadcastManager.getInstance(fragment.context!!).registerReceiver(settingsReceiver, IntentFilter("ACTION_SETTINGS_CHANGED"))

        fileEventReceiver.setCallback(this)
        // One receiver serves all the file actions. Each call adds another filter for the same
        // receiver, and a single unregisterReceiver call removes them all.
        LocalBroadcastManager.getInstance(fragment.context!!).apply {
            registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_ADDED"))
            registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILES_REMOVED"))
            registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_RENAMED"))
            registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILE_MODIFIED"))
            registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILES_LOADED"))
            registerReceiver(fileEventReceiver, IntentFilter("ACTION_FILES_FOLDER_CHANGED"))
        }
    }

    override fun onFragmentStop() {
        delegate.onFragmentStop()
        super.onFragmentStop()
    }

    override fun onDestroyView() {
        delegate.onDestroyView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        delegate.onDestroy()
        super.onDestroy()
    }

    override fun onDetach() {
        delegate.onDetach()
        super.onDetach()
    }

    fun handleBackPressed(): Boolean {
        return delegate.hasPendingHint()
    }

    fun setRecorderCallback(callback: RecorderFragment.RecorderListener?) {
        delegate.listener = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate(savedInstanceState)
    }

    override fun onSaveState(outState: Bundle?) {
        delegate.onSaveState(outState)
        super.onSaveState(outState)
    }

    /**
     * Searches the recordings for the recording with the same absolute path.
     * If the file is found and the user has specified in his preferences that he wants to edit the
     * filenames after every recording - the [RenameRecordingDialog] is shown for the passed recording file.
     * Then the remaining recording time for the RecordingFolder is updated.
     *
     * @param fileFullPath The absolute path of the recording file, which was added.
     */
    override fun onFileAdded(fileFullPath: String) {
        val recordingFile = RecordingFileManager.getInstance().findByPath(fileFullPath)
        // A detached fragment has no context, so the event is dropped without updating the
        // remaining time.
        val context = fragment.context ?: return

        if (recordingFile != null) {
            val prefs = PrefsStore.getInstance()
            val askForFileName = prefs.getBoolean(context.getString(R.string.ask_for_filename_key), false)
            // The dialog appears only while the fragment is visible and resumed, so a file added
            // while the screen is in the background gets no prompt.
            if (askForFileName &&
                fragment.isVisible && fragment.isResumed
            ) {
                showRenameDialog(recordingFile, true)
            }
        }
        // Runs whether or not the path was found among the recordings.
        updateRemainingSpace()
    }

    override fun onFileRenamed(oldPath: String?, newPath: String?) {}

    override fun onFilesRemoved(filesFullPaths: List<String>) {
        updateRemainingSpace()
    }

    override fun onPaused() {}

    override fun onStarted(appended: Boolean) {
        recordingNameTextView.visibility = View.VISIBLE
        val recorder = RecordingController.getInstance()
        val absPath = recorder.currentFile
        // A blank path leaves the previous name in place, though the view is still made visible.
        if (!absPath.isBlank())  {
            recordingNameTextView.text = RecordingPaths.getInstance().getFileName(absPath)
        }
    }

    override fun onFilesFolderChanged(newPath: String?, oldPath: String?) {
        updateRemainingSpace()
    }

    override fun onAborted() {}

    override fun onStopped() {
        recordingNameTextView.visibility = View.GONE
    }
    override fun onError() {
        recordingNameTextView.visibility = View.GONE
    }

    override fun onFileModified(fileFullPath: String) {}

    override fun onViewRestore(view: View, savedInstanceState: Bundle?) {
        super.onViewRestore(view, savedInstanceState)
        delegate.onViewRestore(view, savedInstanceState)
        // These lateinit views are bound here, and recorder callbacks that touch them before this
        // point throw UninitializedPropertyAccessException.
        recordingNameTextView = view.findViewById<TextView>(R.id.recordingNameTextView)!!
        remainingSizeTextView = view.findViewById<TotalRemainingDurationTextView>(R.id.remainingSizeTextView)!!
        updateRemainingSpace()
    }

    fun showRenameDialog(file: RecordingFile, autoUpload: Boolean) {
        val activityContext = fragment.activity
        if (activityContext != null) {
            try {
                // Any exception from creating or showing the dialog is printed and swallowed, so
                // the dialog may simply not appear.
                val dialog = RenameRecordingDialog.newInstance(file, autoUpload)
                dialog.show(activityContext.supportFragmentManager, "rename_dialog")
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onStartFailed() {
        recordingNameTextView.visibility = View.GONE
    }

    override fun onFilesLoaded() {
        updateRemainingSpace()
    }

    override fun onSettingsChanged() {
        updateRemainingSpace()
    }

    // Computes the remaining recording space on the IO dispatcher and shows it.
    private fun updateRemainingSpace() {
        // The context is read once and captured, so the background work keeps it even if the
        // fragment detaches meanwhile.
        val context = fragment.context ?: return
        // GlobalScope ties this work to no lifecycle, so it runs to completion even after the
        // fragment is gone.
        GlobalScope.launch(Dispatchers.IO) {
            val recordingDirectory = RecordingPaths.getInstance().recordingDir
            val recordingFolderPath = recordingDirectory.absolutePath
            val remainingSpace = RecordingUtils.formatEstimatedDuration(context, recordingFolderPath)
            remainingSizeTextView.onRemainingTimeChanged(remainingSpace)
        }
    }
}
