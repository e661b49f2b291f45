/*
 * Adapter for the picker list that inflates file_selection_item rows into FileSelectionViewHolder,
 * passing on the base adapter's click listener.
 */
package audiorec.com.gui.fileSelection

import android.view.LayoutInflater
import android.view.ViewGroup
import audiorec.com.gui.tools.filesRecycler.FileRecyclerAdapter
import com.audioRec.pro2.R

class RecordingAdapter(
        clickListener: FileRecyclerAdapter.ItemClickListener
) : FileRecyclerAdapter<FileSelectionViewHolder>(clickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileSelectionViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.file_selection_item, parent, false)
        return FileSelectionViewHolder(view, getClickListener())
    }

    /**
     * No extra work is done here after a sort.
     */
    override fun onSorted() {
    }
}
