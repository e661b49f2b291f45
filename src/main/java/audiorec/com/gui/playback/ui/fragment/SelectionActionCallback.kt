/*
 * Runs the contextual action bar for a multi-selection of recordings. updateSelection is the entry
 * point: it stores the latest selection, starts action mode on the first non-empty selection,
 * finishes it once the selection is empty, puts the count in the title and invalidates the menu so
 * onPrepareActionMode recomputes which items show. Menu clicks become SelectionListener calls,
 * where single-recording actions take the first selected element and bulk actions get an iterator
 * over the whole selection. When the mode is destroyed, the selection is cleared through the
 * listener and the status bar colour set at creation is reset to transparent.
 */
package audiorec.com.gui.playback.ui.fragment

import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import audiorec.com.audioreccommons.files.data.Mpeg3File
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.audioreccommons.files.data.WavFile
import audiorec.com.gui.recorder.RecordingController
import androidx.recyclerview.selection.Selection
import com.audioRec.pro2.R

/**
 * Action mode callback for selection
 */
class SelectionActionCallback(private val activity: FragmentActivity) : ActionMode.Callback {
    /**
     * With a null listener, menu clicks do nothing but are still reported as handled.
     */
    var listener: SelectionListener? = null

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; updateSelection uses it to
     * decide whether a new mode must be started.
     */
    private var actionMode: ActionMode? = null
    /**
     * The last selection passed to updateSelection; the click handlers assert it is non-null.
     */
    private var selection: Selection<RecordingFile>? = null

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        item?.let {
            when (it.itemId) {
                R.id.item_trim_acb -> {
                    listener?.run {
                        // Trim, rename, continue and ringtone are only made visible when exactly
                        // one recording is selected, so the first element is that recording.
                        trimRecording(selection!!.elementAt(0))
                    }
                }
                R.id.item_rename_acb -> {
                    listener?.run {
                        renameRecording(selection!!.elementAt(0))
                    }
                }
                R.id.item_delete_acb -> {
                    listener?.run {
                        // Delete and share work on the whole selection, so they receive an
                        // iterator instead of a single element.
                        deleteRecordings(selection!!.iterator())
                    }
                }
                R.id.item_continue_recording -> {
                    listener?.run {
                        continueRecording(selection!!.elementAt(0))
                    }
                }
                R.id.item_share_acb -> {
                    listener?.run {
                        shareRecordings(selection!!.iterator())
                    }
                }
                R.id.item_select_all_acb -> {
                    listener?.selectAll()
                }
                R.id.item_set_as_ringtone_acb -> {
                    listener?.run {
                        setAsRingtone(selection!!.elementAt(0))
                    }
                }
                R.id.clear_selection_item -> {
                    listener?.clearSelection()
                }
            }
            // Any non-null item counts as handled, including ids matched by no branch.
            return true
        }
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.let {
            // Storing the mode here, and not from startActionMode's return value, lets
            // updateSelection set the title right after starting.
            actionMode = it
            it.menuInflater.inflate(R.menu.recording_selection, menu)
            // set the dark primary colour for the status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.primary_dark)
            }
            // Returning true lets the mode be created; returning false would cancel it.
            return true
        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // the action mode is gone
        actionMode = null

        // unselect and update views
        listener?.clearSelection()

        // set transparent colour for status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = ContextCompat.getColor(activity, android.R.color.transparent)
        }
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        menu?.let {
            val trimItem = it.findItem(R.id.item_trim_acb)
            val renameItem = it.findItem(R.id.item_rename_acb)
            val deleteItem = it.findItem(R.id.item_delete_acb)
            val shareItem = it.findItem(R.id.item_share_acb)
            val continueItem = it.findItem(R.id.item_continue_recording)
            val setAsRingtoneItem = it.findItem(R.id.item_set_as_ringtone_acb)
            val selectAllItem = it.findItem(R.id.item_select_all_acb)

            // -1 stands for no selection yet; together with 0 and every count above 1 it falls
            // into the else branch. Example: with 3 selected, trim, rename, continue and ringtone
            // are hidden, while delete, share and select all keep their visibility.
            val selected = if (selection != null) selection!!.size() else -1
            when (selected) {
                1 -> {
                    // Continuing is offered only for a WavFile or Mpeg3File, and only while the
                    // recording controller is neither recording nor paused.
                    val continueEnabled = selection!!.all { item ->
                        val isAppendable = item is WavFile || item is Mpeg3File
                        isAppendable &&
                                !RecordingController.getInstance().isRecording &&
                                !RecordingController.getInstance().isPaused
                    }
                    continueItem.isVisible = continueEnabled
                    trimItem.isVisible = true
                    renameItem.isVisible = true
                    setAsRingtoneItem.isVisible = true
                }
                else -> {
                    continueItem.isVisible = false
                    trimItem.isVisible = false
                    renameItem.isVisible = false
                    setAsRingtoneItem.isVisible = false
                }
            }
        }
        return false
    }

    fun updateSelection(selection: Selection<RecordingFile>) {
        this.selection = selection

        if (selection.isEmpty()) {
            // Finishing triggers onDestroyActionMode, which nulls actionMode and clears the
            // selection through the listener, so the invalidate below does nothing in this case.
            actionMode?.finish()
        } else {
            if (actionMode == null) {
                // startActionMode calls onCreateActionMode before returning, so actionMode is
                // already set when the title is assigned below.
                activity.startActionMode(this)
            }
            // update title
            actionMode?.title = activity.getString(
                R.string.action_mode_title_selected,
                selection.size()
            )
        }

        // updates the menu icons, if needed
        actionMode?.invalidate()
    }

    /**
     * Implemented by the code that owns the list selection; clearSelection is called both from the
     * menu item and whenever the action mode is destroyed.
     */
    open interface SelectionListener {
        fun trimRecording(recordingFile: RecordingFile)

        fun renameRecording(recordingFile: RecordingFile)

        fun continueRecording(recordingFile: RecordingFile)

        fun shareRecordings(recordings: Iterator<RecordingFile>)

        fun deleteRecordings(iterator: Iterator<RecordingFile>)

        fun selectAll()

        fun setAsRingtone(recordingFile: RecordingFile)

        fun clearSelection()
    }
}
