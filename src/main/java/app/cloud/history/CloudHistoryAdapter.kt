/*
 * Shows cloud upload results as a list, one row per item of a CloudFileList, or a single
 * placeholder row once the list has reported that it is empty. The constructor registers a change
 * callback on the list. Each change recomputes the empty flag and asks the list view to redraw,
 * and getCount, getItem and getView then read that flag to choose between the placeholder and
 * upload rows. Placeholder rows carry no tag and upload rows carry a ViewHolder tag, and recycled
 * views are matched to the right kind of row by that tag.
 */
package app.cloud.history

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import cloud.dalvetec.CloudFileList
import cloud.dalvetec.CloudAccountState
import com.audioRec.pro2.R

/**
 * Adapter to display result of uploads each one in a row.
 */
class CloudHistoryAdapter(
        private val context: Context,
        private val uploads: CloudFileList)
    : BaseAdapter() {
    /**
     * Set only by the change callback, so until the list first reports a change the adapter shows
     * uploads.items as they are, even when there are none.
     */
    private var empty: Boolean = false

    init {
        // Emptiness is recomputed before notifying, so getCount already sees the new state when
        // the view redraws.
        uploads.setCallback(object : CloudFileList.CloudFileListCallback {
            override fun onChanged() {
                empty = uploads.items.isEmpty()
                notifyDataSetChanged()
            }
        })
    }

    override fun getCount(): Int {
        // When the list is empty, one row is reported so the placeholder can be shown: zero
        // uploads give a count of 1, while three uploads give 3.
        return if (empty) {
            1
        } else {
            uploads.items.size
        }
    }

    override fun getItem(position: Int): Any? {
        // The Boolean true marks the placeholder row; getView checks only that the item is a
        // Boolean, not its value.
        return if (empty) {
            true
        } else {
            uploads.items[position]
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // Any Boolean item means the placeholder row; every other item is cast to
        // CloudAccountState.
        return if (item is Boolean) {
            createEmptyView(convertView, parent)
        } else bindUploadResult(
                item as CloudAccountState, convertView, parent)
    }

    private fun createEmptyView(convertView: View?,
                                parent: ViewGroup): View {
        // An upload row (tagged with its holder) is not reused for the placeholder.
        return convertView?.takeIf { it.tag == null }
                ?: LayoutInflater.from(context).inflate(R.layout.cloud_no_data_history_item, parent, false)
    }

    private fun bindUploadResult(upload: CloudAccountState,
                                 convertView: View?,
                                 parent: ViewGroup): View {
        // Checked once per row to choose between the API 23 styling calls and their deprecated
        // older forms.
        val canUseApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        // Only an upload row is reused; the placeholder has no holder and none of the row's views.
        val view: View = convertView?.takeIf { it.tag is ViewHolder }
                ?: LayoutInflater.from(context).inflate(R.layout.cloud_history_item, parent, false)

        // A freshly inflated row has no tag, so its holder is created once and stored on the view,
        // and reused rows skip the findViewById lookups.
        var viewHolder: ViewHolder? = view.tag as? ViewHolder
        if (viewHolder == null) {
            viewHolder = ViewHolder()
            viewHolder.titleView = view.findViewById(R.id.historyName_TextView)
            viewHolder.statusView = view.findViewById(R.id.historyStatus_TextView)
            view.tag = viewHolder
        }

        viewHolder.titleView!!.text = upload.filePath

        // Finished uploads get the small text style; failed ones get the accent color instead.
        if (upload.uploaded) {
            // The same uploadedDate is formatted into both the success string and the failure
            // string.
            viewHolder.statusView!!.text = context.getString(R.string.upload_ok, upload.uploadedDate)
            if (canUseApi23) {
                viewHolder.statusView!!.setTextAppearance(
                        android.R.style.TextAppearance_DeviceDefault_Small)
            } else {
                @Suppress("DEPRECATION")
                viewHolder.statusView!!.setTextAppearance(context,
                        android.R.style.TextAppearance_DeviceDefault_Small)
            }
        } else {
            viewHolder.statusView!!.text = context.getString(R.string.upload_failed, upload.uploadedDate)
            if (canUseApi23) {
                viewHolder.statusView!!.setTextColor(context.getColor(R.color.accent))
            } else {
                @Suppress("DEPRECATION")
                viewHolder.statusView!!.setTextColor(context.resources.getColor(R.color.accent))
            }
        }

        return view
    }

    private inner class ViewHolder {
        var titleView: TextView? = null
        var statusView: TextView? = null
    }
}
