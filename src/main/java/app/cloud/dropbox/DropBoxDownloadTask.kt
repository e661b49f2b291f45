package app.cloud.dropbox

import android.util.Log
import cloud.dalvetec.CloudDownloadTask
import audiorec.com.gui.cloud.DownloadRequest

internal class DropBoxDownloadTask constructor(private val client: com.dropbox.core.j.a_2?) : CloudDownloadTask() {
    override suspend fun download(request: DownloadRequest) {
        if (client == null) return
        super.download(request)
        try {
            val metadata = client.b().b(request.extraData).a(outputStream)
            if (metadata.d() > 0) {
                Log.i("DropBoxDownloadTask", "[DropBox download] - successfully downloaded "  + file.name)
            } else {
                Log.i("DropBoxDownloadTask", "[DropBox download] - failed to download "  + file.name)
            }
        } catch (e: Exception) {
            Log.e("DropBoxDownloadTask", e.message, e)
            file.delete()
        }
    }
}
