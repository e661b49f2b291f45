/*
 * Base row holder that stores the bound recording and position, marks the row activated when it is
 * selected, and forwards clicks to the adapter's listener.
 */
package audiorec.com.gui.tools.filesRecycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import audiorec.com.audioreccommons.files.data.RecordingFile
import kotlinx.android.extensions.LayoutContainer

public open class RecordingViewHolder : RecyclerView.ViewHolder, LayoutContainer {
    final override val containerView : View
    protected lateinit var recording : RecordingFile
    protected val clickListener : FileRecyclerAdapter.ItemClickListener?
    private var position = -1

    constructor(containerView: View, clickListener: FileRecyclerAdapter.ItemClickListener?) : super(containerView) {
        this.containerView = containerView
        this.clickListener = clickListener
    }

    open fun bind(position: Int, recording: RecordingFile, isSelected: Boolean) {
        this.position = position
        this.recording = recording

        itemView.isActivated = isSelected
        // init the item view's
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickListener?.onItemClick(recording)
            }
        })
    }

    /**
     * Only valid after bind: before it the position is -1, and reading the unset recording throws.
     */
    fun getDetails() : RecordingDetails {
        return RecordingDetails(position, recording)
    }
}
