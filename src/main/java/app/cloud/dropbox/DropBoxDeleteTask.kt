/*
 * Deletes a file on Dropbox by name, doing nothing when the client is null or the name search does
 * not return exactly one match.
 */
package app.cloud.dropbox

import android.util.Log
import audiorec.com.gui.cloud.tasks.UploadMarker
import java.io.File

internal class DropBoxDeleteTask constructor(private val client: com.dropbox.core.v2.DbxClientV2?) : UploadMarker {
    suspend fun deleteFile(file: File) {
        if (client == null) return
        try {
            val result = client.files().searchBuilder("", file.name).start()
            if (result.matches.size != 1) {
                return
            }
            // The path is the root plus the local file name, not the path of the matched entry.
            client.files().delete("/" + file.name)
            Log.i("DropBoxDeleteTask", "[DropBox delete] - successfully deleted "  + file.name)
        } catch (e: Exception) {
            Log.e("DropBoxDeleteTask", e.message, e)
        }
    }
}
