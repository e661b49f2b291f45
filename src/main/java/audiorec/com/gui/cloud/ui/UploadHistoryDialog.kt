/*
 * A dialog that lists upload history for the provider given by the "provider_id_key" argument.
 * onCreate reads the id and prepares an inflater. createDialogBuilder builds the list, picks the
 * history object for the provider and binds it to a CloudHistoryAdapter. It then passes the same
 * object to a DriveHistoryTask and executes that task.
 */
package audiorec.com.gui.cloud.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ListView
import audiorec.com.gui.cloud.tasks.DriveHistoryTask
import com.audioRec.pro2.R
import app.files.AppUtils
import app.cloud.history.CloudHistoryAdapter
import app.cloud.drive.LimitedTask
import app.cloud.dropbox.DropBoxQueue
import app.dialogs.MessageDialog

class UploadHistoryDialog: MessageDialog() {

    private lateinit var inflater: LayoutInflater
    private var providerId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments or the key are missing, the id is -1 and the dialog is dismissed, but
        // onCreate still goes on to create the inflater.
        providerId = arguments?.getInt("provider_id_key", -1) ?: -1
        if (providerId == -1) {
            dismiss()
        }

        inflater = LayoutInflater.from(context)
    }

    override fun createDialogBuilder(): AlertDialog.Builder {
        val builder = AlertDialog.Builder(context)

        val mainLayout = inflater.inflate(R.layout.cloud_upload_history_dialog, null, false)
        mainLayout.findViewById<Button>(R.id.negative_button).setOnClickListener {
            dismiss()
        }

        val listView = mainLayout.findViewById<ListView>(R.id.listView)
        // Applies the same 16dp, converted to pixels for this context, on all four sides.
        listView.setPadding(AppUtils.dpToPx(16F, context).toInt(),
            AppUtils.dpToPx(16F, context).toInt(),
            AppUtils.dpToPx(16F, context).toInt(),
            AppUtils.dpToPx(16F, context).toInt())

        // Id 1 gets a LimitedTask, and every other id, including 0, gets a DropBoxQueue.
        val cloudList = when( providerId ) {
            1-> LimitedTask()
            else -> DropBoxQueue()
        }

        // The !! throws if the dialog has no context, so this builder only works while it is
        // attached.
        val adapter =  CloudHistoryAdapter(context!!, cloudList)
        listView.adapter = adapter

        DriveHistoryTask(cloudList, null).execute()

        builder.setView(mainLayout)
        return builder
    }

    companion object {

    }
}
