/*
 * Drains the cloud_upload_pending table through a provider-specific uploadFile and records each
 * outcome in the upload database. upload loads and deletes every pending row first, then uploads
 * the files one by one. Successes go to drive_uploaded_history, and anything unfinished is written
 * back to cloud_upload_pending with its session id and written size. Subclasses implement only
 * uploadFile and may throw UploadCancelledException to report partial progress.
 */
package audiorec.com.gui.cloud

import android.content.ContentValues
import android.text.TextUtils
import android.util.Log
import common.core.app.data.upload.UploadDatabase
import common.core.storage.paths.factory.PathsFactory
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.isActive

/**
 * Base class which handles the upload process of files in the cloud
 * This class is responsible for uploading a file in the cloud and keep in sync a local database
 * containing the cloud files information
 */
abstract class CloudUploadTask {
    /**
     * Uploads one file and returns its result. A thrown UploadCancelledException records partial
     * progress, while any other exception re-queues the file unchanged.
     */
    abstract protected suspend fun uploadFile(file: PendingUpload): UploadResult

    suspend fun upload() {
        val pending = loadPendingUploads()

        // Rows were removed from the pending table when they were loaded, so each one has to be
        // saved back or it is lost.
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val toUpload = iterator.next()

            // the coroutine is no longer active: store this and each remaining file as pending again
            if (!coroutineContext.isActive) {
                returnToPending(toUpload)
                continue
            }

            try {
                val uploadResult = uploadFile(toUpload)
                saveHistory(listOf(uploadResult))
            } catch (ex: UploadCancelledException) {
                val uploadResult = UploadResult()
                uploadResult.sessionId = ex.sessionId
                uploadResult.fileName = ex.fileName
                uploadResult.writtenSize = ex.writtenSize
                saveHistory(listOf(uploadResult))
            } catch (ex: Exception) {
                ex.printStackTrace()

                returnToPending(toUpload)
            }
        }
    }

    /**
     * Stores the absolute path, which resolveFile later treats as a full path.
     */
    private fun returnToPending(toUpload: PendingUpload) {
        val uploadResult = UploadResult()
        uploadResult.sessionId = toUpload.sessionId
        uploadResult.fileName = toUpload.file.absolutePath
        uploadResult.writtenSize = toUpload.writtenSize
        saveHistory(listOf(uploadResult))
    }

    private fun loadPendingUploads(): List<PendingUpload> {
        val cursor = UploadDatabase.getInstance().query("cloud_upload_pending", "_id")

        val pending = ArrayList<PendingUpload>()
        cursor.moveToFirst()

        // Columns 1 to 3 are read as file name, session id and written size, and each row is
        // deleted from the pending table as soon as it is collected.
        while (!cursor.isAfterLast) {
            val fileName = cursor.getString(1)
            val sessionId = cursor.getString(2)
            val writtenSize = cursor.getLong(3)

            val file = resolveFile(fileName)
            if (file != null) {
                pending.add(PendingUpload(file, sessionId, writtenSize))

                UploadDatabase.getInstance().delete("cloud_upload_pending", "file_name=?", arrayOf(fileName))
            }

            cursor.moveToNext()
        }
        if (!cursor.isClosed)
            cursor.close()

        return pending
    }

    private fun saveHistory(uploadResults: List<UploadResult>) {
        for (result in uploadResults) {

            // Uploaded results become history rows, and results that are not uploaded go back to
            // the pending table unless they were deleted locally, in which case they are dropped.
            if (result.isUploaded) {
                Log.e("CloudUploadTask", "[Upload with success] Insert into CLoud Upload History table")
                val values = ContentValues()
                values.put("file_name", result.fileName)
                values.put("file_uploaded_date", result.uploadedDate)
                values.put("file_uploaded_status", if (result.isUploaded) 1 else 0)
                values.put("file_deleted_locally", if (result.deletedLocally) 1 else 0)
                values.put("cloud_id", result.cloudId)

                UploadDatabase.getInstance().insert("drive_uploaded_history", values)

                val maxId = UploadDatabase.getInstance().getMaxValue("drive_uploaded_history", "_id")
                // Keeps the history bounded. With maxId 450, low is 150 and the range from 0 to
                // 150 is deleted; the max with 3 keeps low at least 3, so maxId 301 gives 3.
                if (maxId > 300) {
                    val low = max(3L, maxId - 300).toInt()
                    UploadDatabase.getInstance().deleteRange("drive_uploaded_history", "_id", 0, low)
                }
            } else if (!result.deletedLocally) {
                Log.e("CloudUploadTask", "[Upload failed] Insert into CLoud Upload History table")
                val values = ContentValues()
                values.put("file_name", result.fileName)
                values.put("session_id", result.sessionId)
                values.put("written_size", result.writtenSize)

                UploadDatabase.getInstance().insert("cloud_upload_pending", values)
            }
        }
    }

    private fun resolveFile(filePath: String): File? {
        // A name containing a separator is taken as a full path, and a bare name is resolved under
        // the PathsFactory rootDir.
        if (TextUtils.indexOf(filePath, File.separator) > -1)
            return File(filePath)                               // filePath contains full path
        else {
            val pathsFactory = PathsFactory.getInstance()
            val rootPath = pathsFactory.rootDir
            return File(rootPath, filePath)                                            // filePath contains filename only
        }
    }

    inner class UploadCancelledException : CancellationException() {
        var sessionId: String? = null
        var fileName: String? = null
        var writtenSize: Long = 0
    }

    companion object {

    }
}
