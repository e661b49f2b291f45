/*
 * Finds the child view under a touch point and, if its holder is a RecordingViewHolder, returns
 * that holder's details; otherwise it returns null.
 */
package audiorec.com.gui.tools.filesRecycler

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import audiorec.com.audioreccommons.files.data.RecordingFile

class RecordingItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<RecordingFile>() {
    override fun getItemDetails(e: MotionEvent): ItemDetails<RecordingFile>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        return (view?.let(recyclerView::getChildViewHolder) as? RecordingViewHolder)?.getDetails()
    }
}
