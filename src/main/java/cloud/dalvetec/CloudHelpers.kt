/*
 * Two self-contained helpers that catch and log their own exceptions. The first looks up a Drive
 * folder by a fixed name that is not in the trash. The second records a local file's absolute path
 * in the pending-uploads table, unless a row with that path already exists.
 */
package cloud.dalvetec

import android.content.ContentValues
import android.database.Cursor
import android.util.Log
import app.recorder.db.Database
import com.google.api.services.drive.Drive
import java.io.File

class CloudHelpers {

    companion object Util {

        fun findRecordingsFolderId(drive: Drive?): String? {
            var folderId: String? = null
            try {
                // The drive parameter is dereferenced with !!, so a null drive throws inside the
                // try; the exception is logged and the method returns null.
                val result = drive!!.files().list()
                    .setQ(
                        "\n" +
                                "                    mimeType='application/vnd.google-apps.folder'\n" +
                                "                    and name='AudioRec Recordings'\n" +
                                "                    and trashed=false "
                    )
                    .execute()
                // When several folders match, the id of the first result is used; when none match,
                // the method returns null.
                if (result.files.size > 0) {
                    folderId = result.files[0].id
                }
            } catch (e: Exception) {
                Log.e("CloudHelpers", e.message, e)
            }

            return folderId
        }
        fun addPendingUpload(file: File?) {
            if (file == null) {
                return
            }
            // single quotes are doubled so the path stays inside the SQL literal
            val stmt =
                "\n" + "                            SELECT _id FROM\n" + "                            " + "cloud_upload_pending" + "\n" + "                            WHERE " + "file_name" + "\n" + "                            == '" + file.absolutePath.replace("'", "''") + "'\n" + "                        "
            var res: Cursor? = null
            try {
                res = Database.getInstance().rawQuery(stmt, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A true moveToFirst means the path is already pending; a null cursor means the lookup
            // failed. In both cases nothing is inserted.
            if (res == null || res.moveToFirst()) {
                res?.close()
                return
            }
            val values = ContentValues()
            values.put("file_name", file.absolutePath)

            try {
                Database.getInstance()
                    .insertRow("cloud_upload_pending", values)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                res.close()
            }

        }
    }
}
