/*
 * Reads the cloud_upload_pending table and uploads each recording through the subclass's
 * uploadFile, then writes each outcome back to the database. Loading a row deletes it, so each
 * loaded entry must end up as either a drive_uploaded_history row or a new pending row.
 * saveUploadHistory chooses between the two by the state's uploaded flag. Cancellation of the
 * calling coroutine is checked before each entry, and entries reached after cancellation are put
 * back in pending without an upload attempt.
 */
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

abstract class CloudUploadTask {

  /**
   * Carries how far a cancelled upload got, and upload saves these values instead of the entry's
   * own. As a CancellationException it is also an Exception, so its catch must come before the
   * general one.
   */
  inner class UploadCancelledException: CancellationException() {
    var sessionId: String? = null
    var fileName: String? = null
    var writtenSize: Long = 0
  }

  /**
   * Returns the outcome of one entry. A state with uploaded set goes to history, and any other
   * state goes back to pending.
   */
  protected abstract suspend fun uploadFile(entry: CloudFileEntry): CloudAccountState

  /**
   * deleteAfterUpload reaches saveUploadHistory only after uploadFile returns; cancelled and
   * failed entries are always saved with false.
   */
  suspend fun upload(deleteAfterUpload: Boolean) {
    loadPendingUploads().forEach { item ->
      if (coroutineContext.isActive) {
        try {
          val state = uploadFile(item)
          saveUploadHistory(listOf(state), deleteAfterUpload)
        } catch (e: UploadCancelledException) {
          // Built from the exception rather than from item, so the saved row keeps the progress
          // reached before the cancel.
          val state = CloudAccountState().apply {
            sessionId = e.sessionId
            filePath = e.fileName
            writtenSize = e.writtenSize
          }
          saveUploadHistory(listOf(state), false)
        } catch (e: Exception) {
          e.printStackTrace()
          //on failure put the recording back to the pending uploads
          returnToPending(item)
        }
      } else {
        //when upload was cancelled nothing more is uploaded: this and each remaining recording
        //go back to the pending uploads
        returnToPending(item)
      }
    }
  }

  private fun returnToPending(entry: CloudFileEntry) {
    // Fields map to the pending columns: sessionId to session_id, filePath to file_name,
    // writtenSize to written_size.
    val state = CloudAccountState().apply {
      sessionId = entry.sessionId
      filePath = entry.file.absolutePath
      writtenSize = entry.writtenSize
    }
    saveUploadHistory(listOf(state), false)
  }

  private fun loadPendingUploads(): List<CloudFileEntry> {
    // A failing query counts as an empty table, so nothing is uploaded.
    val cursor = try {
      Database.getInstance().query("cloud_upload_pending", "_id")
    } catch (e: Exception) {
      e.printStackTrace()
      null
    } ?: return ArrayList()

    val result = ArrayList<CloudFileEntry>()
    cursor.moveToFirst()
    while (!cursor.isAfterLast) {
      // Columns are read by index, so this depends on the column order of cloud_upload_pending.
      val fullPath = cursor.getString(1)
      val sessionId = cursor.getString(2)
      val writtenBytes = cursor.getLong(3)

      val file = resolveFile(fullPath)
      if (file != null) {
        result.add(CloudFileEntry(file, sessionId, writtenBytes))
        // The row is removed as soon as it is loaded, which is why upload must reinsert it for
        // every entry that does not finish.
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

  private fun resolveFile(filePath: String): File {
    // A value containing the separator is used as a full path, while a bare name such as "a.m4a"
    // becomes recordingDir/a.m4a.
    if (TextUtils.indexOf(filePath, File.separator) > -1) {
      return File(filePath)
    }

    val basePath = RecordingPaths.getInstance().recordingDir
    return File(basePath, filePath)
  }

  private fun saveUploadHistory(list: List<CloudAccountState>, deleteRecording: Boolean) {
    for (info in list) {
      if (info.uploaded) {
        //save it to the history of uploaded files
        Log.e("CloudUploadTask", "[Upload with success] Insert into CLoud Upload History table")
        if (deleteRecording) {
          Log.e("CloudUploadTask", "[Upload with success] Delete recording from device because of settings(${info.filePath}")
          val recordings = RecordingFileManager.getInstance()
          // A recording missing from the loaded list (none loaded in this process) is kept.
          recordings.findByPath(info.filePath)?.let {
            recordings.deleteWithChoice(AppGlobals.appContext, it, true)
          }
        }

        val fileLocation = ContentValues()
        fileLocation.put("file_name", info.filePath)
        fileLocation.put("file_uploaded_date", info.uploadedDate)
        // Always 1 here, since this branch runs only for uploaded states.
        fileLocation.put("file_uploaded_status", if (info.uploaded) 1 else 0)
        fileLocation.put("file_deleted_locally", if(info.deletedLocally) 1 else 0)
        fileLocation.put("cloud_id", info.cloudId)
        try {
          Database.getInstance().insertRow("drive_uploaded_history", fileLocation)
        } catch (e: Exception) {
          e.printStackTrace()
        }
        // A failing count gives null, which skips the trimming below.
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
        // Unfinished states marked deleted locally are dropped and go to neither history nor
        // pending.
        if (info.deletedLocally) {
          continue
        }

        //save it to the table of pending uploads
        Log.e("CloudUploadTask", "[Upload failed] Insert into CLoud Upload History table")
        val fileLocation = ContentValues()
        fileLocation.put("file_name", info.filePath)
        fileLocation.put("session_id", info.sessionId)
        fileLocation.put("written_size", info.writtenSize)
        // Unlike the history insert, this insert is not wrapped in try, so a failure here
        // propagates to the caller.
        Database.getInstance().insertRow("cloud_upload_pending", fileLocation)
      }
    }
  }

}
