/*
 * Turns file-event broadcasts into calls on the registered FileEventListener, choosing the
 * listener method by the intent's action string and reading paths from fixed extra keys. Nothing
 * happens when no callback is set or the intent has no action, and unknown actions are ignored.
 */
package app.receiver

import android.content.Context
import android.content.Intent
import app.broadcasts.CallbackBroadcastReceiver

/**
 * Broadcast receiver which receives updates about recording
 * file events and forwards them to its callback.
 */
class FileEventReceiver : CallbackBroadcastReceiver<FileEventListener>()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        val act = intent.action
        val bundle = intent.extras
        // This single check is what the non-null assertions in every branch below rely on.
        if (currentCallback == null
                || act == null)
        {
            return
        }

        when (act)
        {
            "ACTION_FILES_FOLDER_CHANGED" ->
            {
                var oldFolder: String? = null
                var newFolder: String? = null
                // Folder and rename events are forwarded even without extras, passing nulls; the
                // listener takes the new path first, then the old one.
                if (bundle != null)
                {
                    oldFolder = bundle.getString("old_files_folder_path")
                    newFolder = bundle.getString("new_files_folder_path")
                }

                currentCallback!!.onFilesFolderChanged(newFolder, oldFolder)
            }
            "ACTION_FILE_RENAMED" ->
            {
                var oldFileName: String? = null
                var newFileName: String? = null
                if (bundle != null)
                {
                    // The rename event reads the new name from the file_id key, the same key that
                    // the added and modified events read.
                    oldFileName = bundle.getString("old_file_id", null)
                    newFileName = bundle.getString("file_id", null)
                }

                currentCallback!!.onFileRenamed(oldFileName, newFileName)
            }
            "ACTION_FILES_LOADED" -> currentCallback!!.onFilesLoaded()
            "ACTION_FILE_ADDED" ->
            {
                var addedFile: String? = null
                if (bundle != null)
                {
                    addedFile = bundle.getString("file_id", null)
                }

                // Added, removed and modified events are dropped entirely when their extra is
                // missing.
                if (addedFile != null)
                {
                    currentCallback!!.onFileAdded(addedFile)
                }
            }
            "ACTION_FILES_REMOVED" ->
            {
                var removedFiles: List<String>? = null
                if (bundle != null)
                {
                    // The removed paths come from a string array list under the key files_pats,
                    // which senders must use spelled exactly as shown.
                    removedFiles = bundle.getStringArrayList("files_pats")
                }

                if (removedFiles != null)
                {
                    currentCallback!!.onFilesRemoved(removedFiles)
                }
            }
            "ACTION_FILE_MODIFIED" ->
            {
                var modifiedFile: String? = null
                if (bundle != null)
                {
                    modifiedFile = bundle.getString("file_id", null)
                }

                if (modifiedFile != null)
                {
                    currentCallback!!.onFileModified(modifiedFile)
                }
            }
        }
    }

    companion object
}
