/*
 * Renames a local recording's copies on Google Drive. It searches Drive for non-trashed files with
 * the same name and MIME type as the local file, then updates the name of each match. A failed
 * search is logged and ends the rename, while a failed update for one match is logged and the loop
 * moves on to the next. With no Drive client, nothing happens.
 */
package app.cloud.drive

import android.util.Log
import app.files.StorageUtils
import audiorec.com.gui.cloud.tasks.WorkMarker
import com.google.api.services.drive.Drive
import java.io.File
import java.io.IOException

class GoogleDriveRenameTask(private val drive: Drive?) : WorkMarker {

    suspend fun rename(file: File, newName: String) {
        if (drive == null) return
        val foundFiles: List<com.google.api.services.drive.model.File>
        try {
            val mimeType = StorageUtils.getMimeType(file)
            foundFiles = queryFiles(file.name, mimeType)
        } catch (e: IOException) {
            Log.e("GoogleDriveRenameTask", e.message, e)
            return
        }

        // Every match is renamed, so all same-named duplicates on Drive end up with newName.
        for (remoteFile in foundFiles) {
            try {
                // The metadata carries only the name, so the update changes nothing else about the
                // remote file.
                val fileWithNewName = com.google.api.services.drive.model.File().setName(newName)
                drive.files().update(remoteFile.id, fileWithNewName).execute()
                Log.i("GoogleDriveRenameTask", "[Drive rename] - successfully renamed " + remoteFile.name)
            } catch (e: Exception) {
                Log.e("GoogleDriveRenameTask", e.message, e)
            }

        }
    }

    private fun queryFiles(name: String, mimeType: String): List<com.google.api.services.drive.model.File> {
        // quotes and backslashes in the file name must be escaped inside the query literal
        val escapedName = name.replace("\\", "\\\\").replace("'", "\\'")
        val query = "\n" +
                "            mimeType='" + mimeType + "'\n" +
                "            and name='" + escapedName + "'\n" +
                "            and trashed=false "
        val list = drive!!.files().list().setQ(query).execute()
        return list.files
    }


}
