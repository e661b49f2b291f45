/*
 * Downloads a CloudFile from Dropbox into the base class's file through its outputStream, using
 * extraData as the Dropbox path.
 */
package app.cloud.dropbox

import android.util.Log
import cloud.dalvetec.CloudDownloadTask
import cloud.dalvetec.CloudFile

internal class DropBoxDownloadTask constructor(private val client: com.dropbox.core.v2.DbxClientV2?) : CloudDownloadTask() {
    override suspend fun download(cloudFile: CloudFile) {
        if (client == null) return
        super.download(cloudFile)
        try {
            val metadata = client.files().download(cloudFile.extraData).download(outputStream)
            // A zero-size result is only logged as a failure, and the local file is kept.
            if (metadata.size > 0) {
                Log.i("DropBoxDownloadTask", "[DropBox download] - successfully downloaded "  + file.name)
            } else {
                Log.i("DropBoxDownloadTask", "[DropBox download] - failed to download "  + file.name)
            }
        } catch (e: Exception) {
            Log.e("DropBoxDownloadTask", e.message, e)
            // When the download throws, the local file is deleted so no partial copy is left
            // behind.
            file.delete()
        }
    }
}
