package audiorec.com.gui.tools

import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.player.ConfirmDialog
import audiorec.com.audioreccommons.files.data.RecordingFile
import com.audioRec.pro2.R

class RingtoneSetter(private val context: Context,
                     private val ringtone: RecordingFile,
                     private val fragmentManager: FragmentManager,
                     private val targetFragment: Fragment) {

    /**
     * Returns false without changing anything when write-settings permission is missing on API 23
     * or later, and shows an explanation dialog instead. Settings.System.canWrite does not exist
     * below API 23, so the check is skipped there.
     */
    fun setAsRingtone(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            val confirmDialog =
                ConfirmDialog()
            val args = Bundle()
            args.putString("message_key", context.getString(R.string.ringtone_permission_explanation))
            confirmDialog.arguments = args
            confirmDialog.setTargetFragment(targetFragment, 333)
            confirmDialog.show(fragmentManager, "ringtone_permission_explanation")
            return false
        }
        try {
            // Inserts a new MediaStore row that marks the file as a ringtone only, not as a
            // notification, alarm or music.
            val content = ContentValues()
            content.put(MediaStore.MediaColumns.DATA, ringtone.file.absolutePath)
            content.put(MediaStore.MediaColumns.TITLE, ringtone.nameWithoutExtension)
            content.put(MediaStore.MediaColumns.SIZE, ringtone.file.length())
            content.put(MediaStore.MediaColumns.MIME_TYPE, ringtone.getTypeName())
            content.put(MediaStore.Audio.AudioColumns.ARTIST, "AudioRec")
            content.put(MediaStore.Audio.AudioColumns.DURATION, ringtone.duration)
            content.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
            content.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false)
            content.put(MediaStore.Audio.AudioColumns.IS_ALARM, false)
            content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false)
            // getContentUriForPath picks the internal or external audio table from the file's
            // path.
            val uri = MediaStore.Audio.Media.getContentUriForPath(ringtone.path) ?: return false
            // No row means no ringtone was set.
            val newUri = context.getContentResolver().insert(uri, content) ?: return false
            // The inserted row's URI becomes the system default ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri)
            return true

        } catch (ex: Exception) {
            throw ex
        }
    }
}
