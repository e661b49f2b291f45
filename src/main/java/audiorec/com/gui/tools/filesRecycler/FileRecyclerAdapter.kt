/*
 * Backs a RecyclerView of recordings with two arrays. allRecordings holds the full list from
 * updateRecordings, and visibleRecordings holds what is bound and counted. applyFilter narrows
 * visibleRecordings by name through an Android Filter. sort reorders it on a background coroutine
 * and then refreshes on the main thread. Subclasses supply the view holders and onSorted, and an
 * optional selection predicate sets each row's selected state at bind time.
 */
package audiorec.com.gui.tools.filesRecycler

import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import audiorec.com.audioreccommons.files.data.RecordingFile
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class FileRecyclerAdapter<T : RecordingViewHolder>(private val clickListener: ItemClickListener?) : RecyclerView.Adapter<T>() {

    private var selectionPredicate: RecordingSelectionChecker? = null
    /**
     * Unfiltered source for filtering; visibleRecordings is only replaced by updateRecordings or
     * by a filter result.
     */
    public var allRecordings: Array<RecordingFile> = arrayOf()
        private set
    protected var visibleRecordings: Array<RecordingFile> = arrayOf()
        private set

    protected fun getClickListener(): ItemClickListener? {
        return clickListener
    }
    
    private val filter = object : Filter() {
        protected override fun performFiltering(constraint: CharSequence?): FilterResults? {
            // A null or empty query restores the whole list rather than matching nothing.
            if (constraint == null || constraint.isEmpty()) {
                return FilterResults().also {
                    it.values = allRecordings
                    it.count = allRecordings.size
                }
            }
            
            // Case-insensitive substring match on the name without extension, so "mee" keeps a
            // recording named "Meeting"; the result keeps allRecordings order.
            val filteredRecordings = allRecordings
                    .filter { it.nameWithoutExtension.contains(constraint, true) }
            return FilterResults().also {
                it.values = filteredRecordings.toTypedArray()
                it.count = filteredRecordings.size
            }
        }

        @SuppressWarnings("unchecked")
        protected override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results == null) return
            // Runs on the main thread; the filtered array is not re-sorted here.
            visibleRecordings = results.values as Array<RecordingFile>
            notifyDataSetChanged()
        }
    }

    fun setSelectionPredicate(predicate: RecordingSelectionChecker?) {
        this.selectionPredicate = predicate
    }

    fun getRecordingAt(position: Int): RecordingFile? {
        return visibleRecordings.getOrNull(position)
    }

    /**
     * Sorts visibleRecordings in place; for example 4 picks compareByDate with true, and any code
     * outside 1 to 6 falls back to compareByName with false.
     */
    fun sort(sort: Int) {
        GlobalScope.launch {
            Arrays.sort(visibleRecordings, Comparator<RecordingFile> { lhs, another ->
                when (sort) {
                    2 -> lhs.compareByDate(another, false)
                    1 -> lhs.compareByName(another, false)
                    3 -> lhs.compareByName(another, true)
                    4 -> lhs.compareByDate(another, true)
                    5 -> lhs.compareBySize(another, false)
                    6 -> lhs.compareBySize(another, true)
                    else -> lhs.compareByName(another, false)
                }
            })
            // onSorted is called on the coroutine's background thread, before the main-thread
            // refresh.
            onSorted()

            withContext(Dispatchers.Main) {
                notifyDataSetChanged()
            }
        }
    }

    abstract fun onSorted()

    override fun getItemCount(): Int {
        return visibleRecordings.size
    }

    fun getPositionOf(recording: RecordingFile): Int {
        return visibleRecordings.indexOf(recording)
    }

    override fun onBindViewHolder(holder: T, pos: Int) {
        val recording = visibleRecordings[pos]
        holder.bind(pos, recording, selectionPredicate?.isRecordingSelected(recording) ?: false)
    }

    /**
     * Both fields point to the same passed array, so the in-place sort also reorders allRecordings
     * and the caller's array.
     */
    fun updateRecordings(recordings: Array<RecordingFile>, sortOption: Int) {
        allRecordings = recordings
        visibleRecordings = recordings
        sort(sortOption)
    }

    fun applyFilter(query: String) {
        filter.filter(query)
    }

    interface ItemClickListener {
        fun onItemClick(recording: RecordingFile)
    }
}
