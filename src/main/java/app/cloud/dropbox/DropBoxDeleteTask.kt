package app.cloud.dropbox

import android.util.Log
import audiorec.com.gui.cloud.tasks.UploadMarker
import java.io.File

internal class DropBoxDeleteTask constructor(private val client: com.dropbox.core.j.a_2?) : UploadMarker {
    override suspend fun deleteFile(file: File) {
        if (client == null) return
        try {
            val result = client.b().b("", file.name).a()
            if (result.a().size != 1) {
                return
            }
            client.b().a("/" + file.name)
            Log.i("DropBoxDeleteTask", "[DropBox delete] - successfully deleted "  + file.name)
        } catch (e: Exception) {
            Log.e("DropBoxDeleteTask", e.message, e)
        }
    }
}
