/*
 * Lets the user rename a recording while keeping its extension. newInstance sets the file and the
 * auto-upload flag as fields; onSaveInstanceState and onCreateDialog carry them across recreation,
 * and onCreate prepares the inflater that onCreateDialog needs. The rename button checks the name
 * in order (empty, already in the recording folder, invalid, too long), then hands it to
 * FileRenamer and reports the result by toast. On dismissal with auto-upload on, the file is
 * queued for cloud upload.
 */
package app.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.files.AppUtils
import app.notifications.RecordingPaths
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.tools.FileRenamer
import cloud.dalvetec.CloudProvidersApi
import com.audioRec.pro2.R

/**
 * A dialog for renaming an audio file.
 */
class RenameRecordingDialog : MessageDialog() {

    //Labels
    private var nameField: EditText? = null
    /**
     * Hidden until a duplicate name is entered, and hidden again just before a rename.
     */
    private var errorView: TextView? = null

    //Dialog related
    private  var inflater: LayoutInflater? = null

    //Properties
    private var file: RecordingFile? = null
    /**
     * Decides whether dismissal queues the file for upload.
     */
    private var autoUpload: Boolean = false

    /**
     * Saves the file being renamed, and whether or not it should
     * auto upload.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // file and autoUpload are plain fields set by newInstance, not arguments, so without this
        // they would be lost on recreation.
        outState.putParcelable("file_to_be_renamed", file)
        outState.putBoolean("should_auto_upload", autoUpload)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        if (savedInstanceState != null) {
            // Restored before the views are built, so the name field is prefilled from the
            // restored file.
            file = savedInstanceState.getParcelable("file_to_be_renamed")
            autoUpload = savedInstanceState.getBoolean("should_auto_upload")
        }

        val builder = AlertDialog.Builder(context)

        // inflater is set in onCreate, which the fragment lifecycle runs before onCreateDialog.
        @SuppressLint("InflateParams")
        val view = inflater!!.inflate(R.layout.dialog_rename, null, false)

        builder.setView(view)

        // Getting Views
        val negativeButton = view.findViewById<View>(R.id.negative_button) as Button
        val positiveButton = view.findViewById<View>(R.id.positive_button) as Button
        nameField = view.findViewById<View>(R.id.rename_editText) as EditText
        errorView = view.findViewById<View>(R.id.error_textView) as TextView
        // The field shows the name without its extension, and the extension is added back when the
        // path is built.
        file?.let { nameField!!.setText(it.nameWithoutExtension) }

        negativeButton.setOnClickListener { dismiss() }

        positiveButton.setOnClickListener {
            val rawName = nameField!!.text.toString()

            // An empty name is ignored silently and the dialog stays open.
            if (TextUtils.isEmpty(rawName)) {
                return@setOnClickListener
            }

            val paths = RecordingPaths.getInstance()
            // The dot is added here, so a name "abc" with extension "wav" builds a path from "abc"
            // and ".wav".
            val newFilePath = paths.buildPath(rawName, ".${file!!.extension}")

            // A duplicate name shows the inline error and keeps the dialog open; later checks
            // report by toast instead.
            if (RecordingPaths.getInstance().existsInRecordingDir(newFilePath)) {
                errorView!!.text = getString(R.string.rename_same_name, rawName)
                errorView!!.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // Only a name that is free in the folder gets checked for validity.
            if (!AppUtils.isValidFileName(rawName)) {
                Toast.makeText(context, context!!.getString(R.string.wrong_filename), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The length check joins name and extension without the dot: "abc" plus "wav" checks 6
            // characters.
            if (!AppUtils.isWithinMaxLength(rawName + file!!.extension)) {
                Toast.makeText(context, context!!.getString(R.string.filename_too_long), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Clears any earlier duplicate-name error.
            errorView!!.visibility = View.INVISIBLE
            // The renamer gets the negation of autoUpload.
            val renamer = FileRenamer(file, rawName, !autoUpload)
            // The toasts use the application context, which stays valid after the dialog closes.
            if (renamer.rename(activity!!)) {
                Toast.makeText(activity!!.applicationContext, getString(R.string.rename_succeeded), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity!!.applicationContext, getString(R.string.rename_failed), Toast.LENGTH_LONG).show()
            }
            // Dismisses whether the rename succeeded or failed.
            dismiss()
        }

        return builder.create()
    }

    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        // Read once, since activity is null after the fragment detaches.
        val activity = activity

        if (activity != null && autoUpload)
            // Runs on every dismissal, including the cancel button, so with autoUpload the file is
            // enqueued even when nothing was renamed.
            CloudProvidersApi.enqueueUpload(activity, file?.file)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflater = LayoutInflater.from(context)
    }

    companion object {
        /**
         * Creates a [RenameRecordingDialog] for the given file.
         * */
        fun newInstance(fileToBeRenamed: RecordingFile, autoUpload: Boolean) = RenameRecordingDialog().apply {
            file = fileToBeRenamed
            this.autoUpload = autoUpload
        }
    }
}
