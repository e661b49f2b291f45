/*
 * Binds one row of the file-picker list, adding creation date, time, size and base name to what
 * the shared recording view holder binds.
 */
package audiorec.com.gui.fileSelection

import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import app.resource.ids.ResourceIds
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.tools.filesRecycler.FileRecyclerAdapter

class FileSelectionViewHolder(
        containerView: View,
        clickListener: FileRecyclerAdapter.ItemClickListener?
) : audiorec.com.gui.tools.filesRecycler.RecordingViewHolder(containerView, clickListener) {

    override fun bind(position: Int, recording: RecordingFile, selected: Boolean) {
        super.bind(position, recording, selected)
        // Both formats follow the device locale, and the time format follows the user's 12- or
        // 24-hour setting.
        val dateFormat = DateFormat.getMediumDateFormat(containerView.context)
        val timeFormat = DateFormat.getTimeFormat(containerView.context)
        // The safe call skips any of these text views that the inflated layout lacks.
        itemView.findViewById<TextView>(ResourceIds.dateTextView)?.text = dateFormat.format(recording.creationDate)
        itemView.findViewById<TextView>(ResourceIds.timeTextView)?.text = timeFormat.format(recording.creationDate)
        itemView.findViewById<TextView>(ResourceIds.sizeTextView)?.text = recording.size
        itemView.findViewById<TextView>(ResourceIds.fileNameTextView)?.text = recording.nameWithoutExtension
    }
}
