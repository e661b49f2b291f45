/*
 * Prepares a local file in the recordings directory, under a unique name based on the cloud file's
 * name, and opens an output stream on it for subclasses to write to.
 */
package cloud.dalvetec

import android.util.Log
import app.files.UniqueFileNamer
import app.notifications.RecordingPaths
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

open class CloudDownloadTask {

    protected lateinit var file: File
    protected  lateinit var outputStream: OutputStream
    open suspend fun download(cloudFile: CloudFile) {
        val recordingDir = RecordingPaths.getInstance().recordingDir
        var fileName = UniqueFileNamer.uniqueFileName(recordingDir, cloudFile.name)
        fileName = recordingDir.toString() + File.separator + fileName

        file = File(fileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            // If this fails, the file is deleted and outputStream stays uninitialized.
            outputStream = FileOutputStream(file)
        } catch (e: Exception) {
            Log.e("CloudDownloadTask", e.message, e)
            file.delete()
        }
    }
}
