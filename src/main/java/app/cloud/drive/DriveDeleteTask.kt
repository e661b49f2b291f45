/*
 * Deletes the Drive copy of a local file by finding a non-trashed Drive file with the same name
 * and MIME type and removing it by id. With a null Drive, delete does nothing. Any failure,
 * including a null MIME type hitting the !! check, is logged rather than thrown.
 */
package app.cloud.drive

import android.util.Log
import app.files.StorageUtils
import audiorec.com.gui.cloud.tasks.UploadMarker
import com.google.api.services.drive.Drive
import java.io.File

internal class DriveDeleteTask(private val drive: Drive?) : UploadMarker {

    suspend fun delete(file: File) {
        if (drive == null) return
        try {
            val fileName = file.name
            val mimeType = StorageUtils.getMimeType(file)!!
            val fileFromDrive = findFile(fileName, mimeType)
            if (fileFromDrive != null) {
                drive.files().delete(fileFromDrive.id)
                    .execute()
                Log.i("GoogleDriveDeleteTask", "[Drive delete] - successfully deleted ${file.name}")
            }
        } catch (exc: Exception) {
            Log.e("GoogleDriveDeleteTask", exc.message, exc)
        }
    }

    private fun findFile(fileName: String, mimeType: String): com.google.api.services.drive.model.File? {
        // Query values are single-quoted, so quotes and backslashes in the name must be escaped
        val escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'")
        val result = drive!!.files()
            .list()
            .setQ(
                """
            mimeType='$mimeType'
            and name='$escapedName'
            and trashed=false """)
            .execute()
        // When several Drive files share the name and type, only the first one the list returns is
        // deleted.
        return if (result.files.size > 0) result.files[0] else null
    }

}
