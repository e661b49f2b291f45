/*
 * Drives the contextual action bar used while choosing files. onSelectionChanged starts action
 * mode when items become selected and keeps the title showing the count. It finishes the mode when
 * the selection empties. Menu clicks are passed on to the SelectionListener. The actionMode field
 * is set in onCreateActionMode and cleared in onDestroyActionMode, and that method also asks the
 * listener to clear the selection, however the mode ends.
 */
package audiorec.com.gui.fileSelection

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.selection.Selection
import audiorec.com.audioreccommons.files.data.RecordingFile
import com.audioRec.pro2.R

class ActionModeCallback(private val activity: FragmentActivity) : ActionMode.Callback {

    interface SelectionListener{
        fun onSelectAll()
        fun onClearSelection()
        fun onConfirmSelection()
        fun onSort()
    }

    private var listener: SelectionListener? = null
    private var actionMode: ActionMode? = null

    fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    /**
     * Returns true for any non-null item, even one whose id matches none of the four branches, so
     * such clicks still count as handled.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        item?.let {
            when(item.itemId){
                R.id.select_all_item -> listener?.onSelectAll()
                R.id.clear_selection_item -> listener?.onClearSelection()
                R.id.sort -> listener?.onSort()
                R.id.select -> listener?.onConfirmSelection()
            }
            return true
        }
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.let {
            actionMode = mode
            mode.menuInflater.inflate(R.menu.file_selection_action_mode_menu, menu)
            return true
        }
        return false
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        listener?.onClearSelection()
    }


    fun onSelectionChanged(selection: Selection<RecordingFile>) {
        if (selection.isEmpty()){
            actionMode?.finish()
        } else {
            // startActionMode leads to onCreateActionMode, which stores the mode. Once it is
            // stored, the title line below applies to it; with 3 files selected, the title is
            // formatted with 3.
            if (actionMode == null){
                activity.startActionMode(this)
            }
            actionMode?.title = activity.getString(R.string.action_mode_title_selected, selection.size())
        }
    }
}
