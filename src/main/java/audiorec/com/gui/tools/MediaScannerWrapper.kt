/*
 * Scans one file into the media store. connect() opens the scanner connection, the connected
 * callback asks for a scan of path with mimeType, and the completion callback disconnects; this
 * instance is its own client.
 */
package audiorec.com.gui.tools

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log

class MediaScannerWrapper(ctx: Context, private val path: String, private val mimeType: String)
    : MediaScannerConnection.MediaScannerConnectionClient {

    private val connection = MediaScannerConnection(ctx, this)

    override fun onMediaScannerConnected() {
        try {
            connection.scanFile(path, mimeType)
        } catch (ex: Exception) {
            Log.e("MediaScannerWrapper", ex.message, ex)
        }
    }

    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.d("MediaScannerWrapper", "Media file scanned: ${this.path}")
        connection.disconnect()
    }

    fun connect() {
        this.connection.connect()
    }
}
