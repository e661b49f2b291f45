/*
 * Uploads a local file to the root of a Dropbox account and reports the result as a
 * CloudAccountState. uploadFile chooses one of three paths: it resumes a stored session from its
 * offset, it sends files of 150 MiB or more through an upload session in 149 MiB chunks, or it
 * sends smaller files in a single request. Every path streams bytes through uploadChunk, which
 * checks for coroutine cancellation between 10 KiB reads. Failures surface as
 * UploadCancelledException, and those raised inside continueUploading also carry the session id
 * and the offset reached.
 */
package app.cloud.dropbox

import android.util.Log

import audiorec.com.gui.cloud.tasks.CloudUploadTask

import app.files.AppUtils

import cloud.dalvetec.CloudAccountState
import cloud.dalvetec.CloudFileEntry

import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.CommitInfo
import com.dropbox.core.v2.files.UploadSessionCursor
import com.dropbox.core.v2.files.WriteMode

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Date
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.isActive

class DropBoxUploadTask(private val client: DbxClientV2?) : CloudUploadTask() {

    companion object {
        private const val TAG = "DropBoxUploadTask"
        /**
         * 149 MiB is 156,237,824 bytes, so the toInt() calls on this value keep it whole.
         */
        private const val CHUNKED_UPLOAD_CHUNK_SIZE = 149L * 1024L * 1024L
    }

    override suspend fun uploadFile(entry: CloudFileEntry): CloudAccountState {
        // Without a client nothing is sent, and the returned state has the path but uploaded is
        // not set.
        if (client == null) {
            Log.e(TAG, "[DropBox Upload] - client is null. Aborting file upload ...")
            val result =  CloudAccountState()
            result.cloudId = 0
            result.filePath = entry.file.absolutePath
            return result
        }
        Log.i(TAG, "[DropBox upload] - start uploading file: ${entry.file.absolutePath}")
        // Integer division gives whole mebibytes, so a 149.9 MiB file yields 149 and takes the
        // single-request path. Only files of at least 150 MiB are chunked.
        val size = entry.file.length() / (1024L * 1024L)
        val startTime = System.currentTimeMillis()
        val sessionId = entry.sessionId
        val writtenSize = entry.writtenSize
        if (sessionId != null && writtenSize > 0L) {
            // Resume a previously started upload session from the stored offset
            val stream = openStream(entry.file)
            continueUploading(entry.file, stream, sessionId, writtenSize, CHUNKED_UPLOAD_CHUNK_SIZE.toInt())
        } else if (size > 149) {
            // Files above 149 MB are uploaded through an upload session in chunks
            writeLargeFile(entry.file)
        } else {
            // An empty file returns early with deletedLocally set and no path or timestamp.
            if (entry.file.length() <= 0L) {
                val result =  CloudAccountState()
                result.cloudId = 0
                result.deletedLocally = true
                return result
            }
            writeSmallFile(entry.file)
        }
        val duration = (System.currentTimeMillis() - startTime) / 1000
        Log.i(TAG, "[DropBox upload] - upload duration: $duration sec [${entry.file.absolutePath}]")
        val result =  CloudAccountState()
        result.cloudId = 0
        result.filePath = entry.file.absolutePath
        result.uploadedDate = AppUtils.formatDate(Date(), "MMM dd, kk:mm")
        result.uploaded = true
        return result
    }

    private suspend fun writeSmallFile(file: File) {
        val stream = openStream(file)
        // The file goes to the account root under its own name, and autorename avoids clashing
        // with an existing file of that name.
        val uploader = client!!.files().uploadBuilder("/${file.name}").apply { withAutorename(true) }.start()
        try {
            val channel = stream.channel
            val output = uploader.outputStream
            // The length fits in an Int here because this path only receives files under 150 MiB.
            uploadChunk(channel, output, 0, file.length().toInt())
            uploader.finish()
        } catch (e: Exception) {
            uploader.abort()
            val exception = UploadCancelledException()
            exception.fileName = file.absolutePath
            throw exception
        } finally {
            uploader.close()
            closeStream(stream)
        }
    }

    private suspend fun writeLargeFile(file: File) {
        val uploader = client!!.files().uploadSessionStart()
        val stream = openStream(file)
        val writtenSize: Long
        val sessionId: String?
        try {
            val output = uploader.outputStream
            // The first chunk starts at byte 0. For a 400 MiB file it sends 149 MiB and leaves 251
            // MiB for continueUploading.
            writtenSize = uploadChunk(stream.channel, output, 0, CHUNKED_UPLOAD_CHUNK_SIZE.toInt()).toLong()
            sessionId = uploader.finish().sessionId
        } catch (e: Exception) {
            uploader.abort()
            // The stream is closed here only on failure, because on success it is handed on to
            // continueUploading.
            closeStream(stream)
            val exception = UploadCancelledException()
            exception.fileName = file.absolutePath
            throw exception
        } finally {
            uploader.close()
        }
        // If the session id is null, the remaining chunks are skipped.
        sessionId?.let {
            continueUploading(file, stream, sessionId, writtenSize, CHUNKED_UPLOAD_CHUNK_SIZE.toInt())
        }
    }

    private suspend fun continueUploading(file: File, stream: FileInputStream, sessionId: String, start: Long, chunkSize: Int) {
        val size = file.length()
        var writtenSize = start
        // Continuing from 149 MiB of a 400 MiB file, 251 MiB remain, so a 149 MiB append moves the
        // offset to 298 MiB. Then 102 MiB remain, which fits in one chunk, so the finishing
        // request sends them.
        do {
            val remainingSize = size - writtenSize
            // The last chunk finishes the session and commits the file
            val lastChunk = remainingSize <= chunkSize
            val uploader = if (lastChunk) {
                client!!.files().uploadSessionFinish(
                    UploadSessionCursor(sessionId, writtenSize),
                    CommitInfo("/${file.name}", WriteMode.ADD, true, null, false, null, false)
                )
            } else {
                // withClose(false) keeps the session open for the appends that follow.
                client!!.files().uploadSessionAppendV2Builder(UploadSessionCursor(sessionId, writtenSize)).withClose(false).start()
            }
            try {
                val max = minOf(chunkSize, (size - writtenSize).toInt())
                val channel = stream.channel
                val output = uploader.outputStream
                val uploaded = uploadChunk(channel, output, writtenSize, max)
                writtenSize += uploaded
                uploader.finish()
            } catch (e: Exception) {
                e.printStackTrace()
                uploader.abort()
                val exception = UploadCancelledException()
                exception.fileName = file.absolutePath
                exception.sessionId = sessionId
                exception.writtenSize = writtenSize
                throw exception
            } finally {
                uploader.close()
            }
        } while (!lastChunk)
    }

    /**
     * Copies up to maxBytes from the given position through a 10 KiB buffer and returns the count
     * written, stopping early at end of file. With maxBytes 25,000 it writes 10,240, then 10,240,
     * then min(10,240, 4,520) = 4,520 bytes. Because the position is set on every call, one
     * channel can serve consecutive chunks.
     */
    private suspend fun uploadChunk(channel: FileChannel, stream: OutputStream, position: Long, maxBytes: Int): Int {
        val buffer = ByteBuffer.allocate(1024 * 10)
        channel.position(position)
        var written = 0
        var read = 0
        while (written < maxBytes && channel.read(buffer).also { read = it } > 0) {
            // Callers catch this CancellationException as an Exception and rethrow it as
            // UploadCancelledException.
            if (!coroutineContext.isActive) throw CancellationException()
            val array = buffer.array()
            val size = minOf(read, maxBytes - written)
            stream.write(array, 0, size)
            written += size
            (buffer as Buffer).clear()
        }
        return written
    }

    /**
     * Any failure to open the file becomes an UploadCancelledException that carries its path, so
     * callers handle a single exception type.
     */
    private fun openStream(file: File): FileInputStream {
        return try {
            FileInputStream(file)
        } catch (e: Exception) {
            val exception = UploadCancelledException()
            exception.fileName = file.absolutePath
            throw exception
        }
    }

    /**
     * Close errors are logged and swallowed so they do not replace the outcome of the upload.
     */
    private fun closeStream(stream: FileInputStream) {
        try {
            stream.close()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }
}
