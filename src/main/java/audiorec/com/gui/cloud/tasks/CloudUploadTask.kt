package audiorec.com.gui.cloud.tasks

import android.content.ContentValues
import android.text.TextUtils
import android.util.Log
import app.core.AppGlobals
import app.notifications.RecordingFileManager
import app.notifications.RecordingPaths
import app.recorder.db.Database
import cloud.dalvetec.CloudAccountState
import cloud.dalvetec.CloudFileEntry
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * Uploads queued recordings one at a time. Each pending row is deleted when loaded and written
 * back if its upload does not finish.
 */
abstract class CloudUploadTask {

  /**
   * Carries partial progress so the re-queued row keeps its session and written byte count.
   */
  inner class UploadCancelledException: CancellationException() {
    var sessionId: String? = null
    var fileName: String? = null
    var writtenSize: Long = 0
  }

  protected abstract suspend fun uploadFile(file: CloudFileEntry): CloudAccountState

  suspend fun upload(deleteAfterUpload: Boolean) {
    loadPendingUploads().forEach { item ->
      if (coroutineContext.isActive) {
        try {
          val state = uploadFile(item)
          saveUploadHistory(listOf(state), deleteAfterUpload)
        } catch (e: UploadCancelledException) {
          // Caught before Exception because it is one. Its fields go into the same columns that
          // the pending branch of saveUploadHistory writes.
          val state = CloudAccountState().apply {
            token = e.sessionId
            accountName = e.fileName
            lastSyncTime = e.writtenSize
          }
          saveUploadHistory(listOf(state), false)
        } catch (e: Exception) {
          e.printStackTrace()
          //on failure put the recording back to the pending uploads
          recordUploadResult(item)
        }
      } else {
        //when upload was cancelled nothing more is uploaded: this and each remaining recording
        //go back to the pending uploads
        recordUploadResult(item)
      }
    }
  }

  private fun recordUploadResult(f: CloudFileEntry) {
    // Fields map to the pending columns: token to session_id, accountName to file_name,
    // lastSyncTime to written_size.
    val state = CloudAccountState().apply {
      token = f.name
      accountName = f.file.absolutePath
      lastSyncTime = f.size
    }
    saveUploadHistory(listOf(state), false)
  }

  private fun loadPendingUploads(): List<CloudFileEntry> {
    // A failed query yields an empty list, so this run uploads nothing.
    val cursor = try {
      Database.getInstance().query("cloud_upload_pending", "_id")
    } catch (e: Exception) {
      e.printStackTrace()
      null
    } ?: return ArrayList()

    val result = ArrayList<CloudFileEntry>()
    cursor.moveToFirst()
    while (!cursor.isAfterLast) {
      val fullPath = cursor.getString(1)
      val sessionId = cursor.getString(2)
      val writtenBytes = cursor.getLong(3)

      val file = resolveFile(fullPath)
      if (file != null) {
        result.add(CloudFileEntry(file, sessionId, writtenBytes))
        // The row is deleted as soon as it is read. From then on, the loaded entry is the only
        // record until it is saved again.
        Database.getInstance().deleteRows(
            "cloud_upload_pending", "file_name=?", arrayOf(fullPath))
      }
      cursor.moveToNext()
    }

    if (!cursor.isClosed) {
      cursor.close()
    }

    return result
  }

  private fun resolveFile(s: String): File {
    // A string containing a separator is used as a path. A bare name like a.m4a resolves under the
    // recording directory.
    if (TextUtils.indexOf(s, File.separator) > -1) {
      return File(s)
    }

    val basePath = RecordingPaths.getInstance().recordingDir
    return File(basePath, s)
  }

  private fun saveUploadHistory(list: List<CloudAccountState>, deleteRecording: Boolean) {
    for (info in list) {
      if (info.connected) {
        //save it to the history of uploaded files
        Log.e("CloudUploadTask", "[Upload with success] Insert into CLoud Upload History table")
        if (deleteRecording) {
          Log.e("CloudUploadTask", "[Upload with success] Delete recording from device because of settings(${info.accountName}")
          val recordings = RecordingFileManager.getInstance()
          // A recording missing from the loaded list (none loaded in this process) is kept.
          recordings.findByPath(info.accountName)?.let {
            recordings.deleteWithChoice(AppGlobals.appContext, it, true)
          }
        }

        val fileLocation = ContentValues()
        fileLocation.put("file_name", info.accountName)
        fileLocation.put("file_uploaded_date", info.accountId)
        // Always 1 here, since this branch runs only for connected states.
        fileLocation.put("file_uploaded_status", if (info.connected) 1 else 0)
        fileLocation.put("file_deleted_locally", if(info.uploadEnabled) 1 else 0)
        fileLocation.put("cloud_id", info.retryCount)
        try {
          Database.getInstance().insertRow("drive_uploaded_history", fileLocation)
        } catch (e: Exception) {
          e.printStackTrace()
        }
        val count = try {
          Database.getInstance().countRows("drive_uploaded_history", "_id").toLong()
        } catch (e: Exception) {
          e.printStackTrace()
          null
        }
        count?.let {
          if (count > 300) {
            //limit history to 300 entries
            val limit = maxOf(3L, (count - 300)).toInt()
            try {
              Database.getInstance().deleteRange("drive_uploaded_history",
                "_id", 0, limit)
        } catch (e: Exception) {
              e.printStackTrace()
            }
          }
        }
      } else {
        // Unconnected states with upload enabled are dropped and go to neither history nor
        // pending.
        if (info.uploadEnabled) {
          continue
        }

        //save it to the table of pending uploads
        Log.e("CloudUploadTask", "[Upload failed] Insert into CLoud Upload History table")
        val fileLocation = ContentValues()
        fileLocation.put("file_name", info.accountName)
        fileLocation.put("session_id", info.token)
        fileLocation.put("written_size", info.lastSyncTime)
        Database.getInstance().insertRow("cloud_upload_pending", fileLocation)
      }
    }
  }

}
