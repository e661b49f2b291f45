/*
 * Makes a recording the phone's default ringtone by inserting a media store row for it and
 * pointing the ringtone setting at that row. On Android 6 and later, without permission to write
 * system settings, it shows a ConfirmDialog with an explanation, targeted at the given fragment,
 * and returns false. Otherwise it returns true once the setting is written, and false when no
 * table, row or output stream is obtained.
 */
package audiorec.com.gui.tools

import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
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

    fun setAsRingtone(): Boolean {
        // Settings.System.canWrite exists only from Android 6 (M), so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            val confirmDialog =
                ConfirmDialog()
            val args = Bundle()
            args.putString("message_key", context.getString(R.string.ringtone_permission_explanation))
            confirmDialog.arguments = args
            // Request code 333 lets the target fragment recognise this dialog's result.
            confirmDialog.setTargetFragment(targetFragment, 333)
            confirmDialog.show(fragmentManager, "ringtone_permission_explanation")
            return false
        }
        try {
            val content = ContentValues()
            // Android 10 and later refuse a file path: the row gets its own file in Ringtones/,
            // and the recording's bytes are written to it once the row exists.
            val ownFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            if (ownFile) {
                content.put(MediaStore.MediaColumns.DISPLAY_NAME, ringtone.file.name)
                content.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
            } else {
                content.put(MediaStore.MediaColumns.DATA, ringtone.file.absolutePath)
            }
            content.put(MediaStore.MediaColumns.TITLE, ringtone.nameWithoutExtension)
            // The source file's byte length, the same bytes that are copied into the new file on
            // Android 10 and later.
            content.put(MediaStore.MediaColumns.SIZE, ringtone.file.length())
            content.put(MediaStore.MediaColumns.MIME_TYPE, ringtone.getTypeName())
            content.put(MediaStore.Audio.AudioColumns.ARTIST, "AudioRec")
            content.put(MediaStore.Audio.AudioColumns.DURATION, ringtone.duration)
            // Flagged as a ringtone only, not as a notification, alarm or music.
            content.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
            content.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false)
            content.put(MediaStore.Audio.AudioColumns.IS_ALARM, false)
            content.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false)
            // getContentUriForPath picks the internal or external audio table from the file's
            // path; a row with its own file goes to the shared (external) table.
            val uri = (if (ownFile) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                       else MediaStore.Audio.Media.getContentUriForPath(ringtone.path)) ?: return false
            // No row means no ringtone was set.
            val newUri = context.getContentResolver().insert(uri, content) ?: return false
            if (ownFile) {
                val out = context.contentResolver.openOutputStream(newUri) ?: return false
                // use closes both streams, even when the copy throws.
                out.use { ringtone.file.inputStream().use { input -> input.copyTo(it) } }
            }
            // Writes the system ringtone setting, which needs the write-settings permission
            // checked at the top.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri)
            return true

        } catch (ex: Exception) {
            throw ex
        }
    }
}
