/*
 * Renames a recording's file within its folder. On success, it refreshes the RecordingFile object,
 * optionally renames the cloud copy, broadcasts the old and new paths inside the app and asks for
 * a media scan of the new file. rename returns false when the recording or the name is null, or
 * when the file system rename fails, and then none of the follow-up steps run.
 */
package audiorec.com.gui.tools

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.AppGlobals
import cloud.dalvetec.CloudProvidersApi
import app.notifications.AudioFiles
import app.notifications.RecordingFileManager
import audiorec.com.audioreccommons.files.data.RecordingFile
import java.io.File

class FileRenamer(
    private val recording: RecordingFile?,
    private val newName: String?,
    private val renameInCloud: Boolean
) {
    fun rename(context: Context): Boolean {
        if(recording!=null && newName!=null) {
            val oldFile = recording.file
            // Only the file name is replaced, the parent folders stay as they are
            val pathString = File(oldFile.parentFile, oldFile.name
                .replaceFirst(oldFile.nameWithoutExtension, newName)).absolutePath

            val newFile = File(pathString)
            val result = oldFile.renameTo(newFile)
            if (result) {
                val newRecording = AudioFiles.openAudioFile(newFile)
                // The existing object takes on the new file's data, so anyone holding this
                // RecordingFile sees the new name; the !! throws if the renamed file cannot be
                // opened.
                recording.copyFrom(newRecording!!)
                if (renameInCloud)
                    // The cloud rename gets the old local File and only the new file name.
                    CloudProvidersApi.renameFile(context, oldFile, newFile.name)
                val intent = Intent("ACTION_FILE_RENAMED")
                // Receivers match on the action string and read both absolute paths from these two
                // extras.
                intent.putExtra("file_id", newFile.absolutePath)
                intent.putExtra("old_file_id", oldFile.absolutePath)
                LocalBroadcastManager.getInstance(AppGlobals.appContext)
                    .sendBroadcast(intent)
                RecordingFileManager.getInstance().scanFile(newFile.absolutePath)
            }
            return result
        }
        return false
    }
}
