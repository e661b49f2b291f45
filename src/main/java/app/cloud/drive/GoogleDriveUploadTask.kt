/*
 * Uploads a local recording into a fixed Drive folder and reports the outcome as a
 * CloudAccountState, creating that folder when the lookup finds none. The public uploadFile
 * resolves the folder id and hands it to the private uploadFile, which builds and runs the create
 * request. It then stamps the result with the current time and the uploaded flag. A null client or
 * an empty folder id returns early without those marks. Exceptions thrown by the Drive request
 * itself are not caught in this class.
 */
package app.cloud.drive

import android.text.TextUtils
import android.util.Log
import app.files.AppUtils
import app.files.StorageUtils
import audiorec.com.gui.cloud.tasks.CloudUploadTask
import cloud.dalvetec.CloudAccountState
import cloud.dalvetec.CloudFileEntry
import cloud.dalvetec.CloudHelpers
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import java.io.File
import java.util.Arrays
import java.util.Date

class GoogleDriveUploadTask(private val drive: Drive?) : CloudUploadTask() {

    /**
     * Every outcome returns a state with cloud id 1 and the local path as file path; only a
     * finished upload also sets the date and uploaded.
     */
    override suspend fun uploadFile(entry: CloudFileEntry): CloudAccountState {
        if (drive == null) {
            Log.e("GoogleDriveUploadTask", "[Drive upload] - drive client is null. Aborting file upload ...")
            return CloudAccountState().apply {
                cloudId = 1
                filePath = entry.file.absolutePath
            }
        }
        Log.i("GoogleDriveUploadTask", "[Drive upload] - start uploading file: " + entry.file.absolutePath)
        // Integer division truncates, so a 5.9 MB file gives sizeMb 5 and still counts as small
        // below.
        val sizeMb = entry.file.length() / 1024 / 1024
        val start = System.currentTimeMillis()
        var folder = CloudHelpers.Util.findRecordingsFolderId(drive)
        if (TextUtils.isEmpty(folder)) {
            folder = createRecordingsFolder()
        }
        if (TextUtils.isEmpty(folder)) {
            // if we can't create folder in drive, then we are in trouble
            Log.e("GoogleDriveUploadTask", "[Drive upload] - cannot create drive folder. Aborting file upload ...")
            return CloudAccountState().apply {
                cloudId = 1
                filePath = entry.file.absolutePath
            }
        }

        // Files of at most 5 whole megabytes go up in one direct request; larger ones use the
        // uploader's resumable mode.
        uploadFile(entry.file, folder!!, sizeMb <= 5)

        val finish = System.currentTimeMillis()
        // Whole seconds, truncated, so an upload that takes under one second logs 0.
        val duration = (finish - start) / 1000
        Log.i("GoogleDriveUploadTask", "[Drive upload] - upload duration: $duration sec [" + entry.file.absolutePath + "]")
        val resultInfo = CloudAccountState().apply {
            cloudId = 1
            filePath = entry.file.absolutePath
            uploadedDate = AppUtils.formatDate(Date(), "MMM dd, kk:mm")
            uploaded = true
        }
        return resultInfo
    }

    private fun uploadFile(localFile: File, folderId: String, directUpload: Boolean) {
        val fileMetadata = com.google.api.services.drive.model.File().setName(localFile.name)
        // The single parent places the new file inside the recordings folder.
        fileMetadata.parents = Arrays.asList(folderId)
        val mediaContent = FileContent(StorageUtils.getMimeType(localFile), localFile)

        // The response is discarded, and asking only for the id field keeps it small.
        val request = drive?.files()?.create(fileMetadata, mediaContent)?.setFields("id")
        // request is null only when drive is null, and that case is reported as a cancelled upload
        // carrying the local path.
        if (request == null) {
            val ex = UploadCancelledException()
            ex.fileName = localFile.absolutePath
            throw ex
        }
        val uploader = request.mediaHttpUploader
        uploader.setDirectUploadEnabled(directUpload)
        request.execute()
    }

    /**
     * Creates the folder with no parent, so it lands at the Drive root, and returns its new id. It
     * is called only after the lookup came back empty, because each call makes another folder.
     */
    private fun createRecordingsFolder(): String {

        val fileMetadata = com.google.api.services.drive.model.File()
        fileMetadata.name = "AudioRec Recordings"
        fileMetadata.mimeType = "application/vnd.google-apps.folder"

        val folder = drive!!.files().create(fileMetadata)
                .setFields("id")
                .execute()
        return folder.id
    }

}
