/*
 * Opens the system share chooser for one or more recordings at once, passing the uri list as
 * EXTRA_STREAM with the read-permission flag set; a failure to start it is logged and not
 * rethrown.
 */
package audiorec.com.gui.tools

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.audioRec.pro2.R

class ShareRecording(private val activity: Activity, private val uris: ArrayList<Uri>) {
    fun share() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = "audio/*"
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_via)))
        } catch (ex: Exception) {
            Log.e("ShareRecordingJob", ex.message, ex)
        }
    }
}
