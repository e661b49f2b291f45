/*
 * Downloads one cloud file from Google Drive using the id stored in its extra data, streaming the
 * media into the inherited output stream after the base download call. On any exception the error
 * is logged and the inherited file is deleted.
 */
package app.cloud.drive

import android.util.Log
import cloud.dalvetec.CloudDownloadTask
import cloud.dalvetec.CloudFile
import com.google.api.services.drive.Drive

class GoogleDriveDownloadTask(private val drive: Drive?) : CloudDownloadTask() {

    override suspend fun download(cloudFile: CloudFile) {
        if (drive == null) return
        super.download(cloudFile)
        try {
            drive.files().get(cloudFile.extraData)
                    .executeMediaAndDownloadTo(outputStream)
            Log.i("GoogleDriveDownloadTask", "[GoogleDrive download] - successfully downloaded " + file.name)
        } catch (e: Exception) {
            Log.e("GoogleDriveDownloadTask", e.message, e)
            // todo: what to do on errors ?
            file.delete()
        }
    }
}
