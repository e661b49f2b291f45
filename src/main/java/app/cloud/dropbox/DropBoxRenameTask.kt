/*
 * Renames a file on Dropbox by finding it through a name search and moving it to its old path with
 * the name swapped in, doing nothing unless exactly one match is found.
 */
package app.cloud.dropbox

import android.text.TextUtils
import android.util.Log
import cloud.dalvetec.CloudProvidersApi
import audiorec.com.gui.cloud.tasks.WorkMarker
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import java.io.File

internal class DropBoxRenameTask constructor(private val client: com.dropbox.core.v2.DbxClientV2?) : WorkMarker {

    suspend fun renameFile(file: File, newName: String) {
        if (client == null) return
        try {
            val result = client.files().searchBuilder("", file.name).start()
            if (result.matches.size != 1) {
                return
            }
            val oldPath = result.matches[0].metadata.pathLower
            val oldName = result.matches[0].metadata.name
            // The swap ignores case: pathLower "/rec/take.m4a" with name "Take.m4a" and newName
            // "b.m4a" gives "/rec/b.m4a".
            val newPath = oldPath.replace(oldName, newName, true)
            if (!TextUtils.equals(oldPath, newPath)) {
                client.files().move(oldPath, newPath)
                Log.i("DropBoxRenameTask", "[DropBox rename] - successfully renamed "  + file.name)
            }
        } catch (e: InvalidAccessTokenException) {
            Log.e("DropBoxRenameTask", e.message, e)
            // An invalid token signs provider 0 out, while other Dropbox errors are only logged.
            CloudProvidersApi.findProviderById(0)?.signOut()
        } catch (e: DbxException) {
            Log.e("DropBoxRenameTask", e.message, e)
        }
    }
}
