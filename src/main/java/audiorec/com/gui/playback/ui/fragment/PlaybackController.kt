/*
 * Keeps the last media session state and metadata pushed in from outside, and starts or pauses
 * playback through the media browser's transport controls. startPlayback first tries an external
 * player when the user has enabled that preference. It falls back to in-app playback when the
 * launch fails or no file is available. Before in-app playback it sets repeat and shuffle modes
 * from stored preferences. isPlaying and mediaId only reflect what setPlaybackState and
 * setMetadata last received, so they stay stale until those are called.
 */
package audiorec.com.gui.playback.ui.fragment

import android.app.Activity
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast
import app.core.AppGlobals
import app.core.PrefsStore
import app.notifications.RecordingFileManager
import app.player.session.MediaBrowserHelper
import audiorec.com.audioreccommons.files.data.RecordingFile
import com.audioRec.pro2.R

class PlaybackController(private val mediaBrowserHelper: MediaBrowserHelper) {
    /**
     * Both fields are null until the owner pushes session updates in.
     */
    private var playbackState: PlaybackStateCompat? = null
    private var metadata: MediaMetadataCompat? = null

    fun setPlaybackState(value: PlaybackStateCompat?) {
        playbackState = value
    }

    fun getPlaybackState(): PlaybackStateCompat? {
        return playbackState
    }

    val mediaId: String?
        get() = metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

    /**
     * This is true only for STATE_PLAYING, so a paused or buffering session counts as not playing.
     */
    val isPlaying: Boolean
        get() = playbackState != null && playbackState!!.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * The controls may be null when the browser isn't connected; pausePlayback then does nothing.
     */
    fun pause() {
        pausePlayback(mediaBrowserHelper.transportControls)
    }

    private fun openInExternalPlayer(recording: RecordingFile, activity: Activity): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(recording.getShareUri(activity), "audio/*")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            activity.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(PlaybackController::class.java.name, e.message, e)
            Toast.makeText(activity, "External player not found!", Toast.LENGTH_LONG).show()
            return false
        }
    }

    fun getMetadata(): MediaMetadataCompat? {
        return metadata
    }

    fun setMetadata(value: MediaMetadataCompat?) {
        metadata = value
    }

    /**
     * Does nothing at all when the media browser has no transport controls yet.
     */
    fun playRecording(recording: RecordingFile?, activity: Activity) {
        val controller = mediaBrowserHelper.transportControls
        controller?.let { startPlayback(recording, it, activity) }
    }

    /**
     * Starts playback of the given recording, in an external player when that is enabled in settings.
     *
     * @param recording recording to play, or null
     * @param transportControls media transport controls
     */
    fun startPlayback(
        recording: RecordingFile?,
        transportControls: MediaControllerCompat.TransportControls,
        activity: Activity
    ) {
        val externalPlayerKey = activity.getString(R.string.external_player_key)
        var file = recording
        // When the external player is enabled and no recording is given, the first file from
        // RecordingFileManager is used. A null file or a failed launch falls through to in-app
        // playback.
        if (PrefsStore.getInstance().getBoolean(externalPlayerKey, false)) {
            file = file
                ?: RecordingFileManager.getInstance().firstFile
            val success = file?.let { openInExternalPlayer(it, activity) } ?: false

            if (success) {
                return
            }
        }

        // Modes are applied before play so the session already uses the user's repeat and shuffle
        // choice.
        applyPlaybackModes(transportControls)

        // Without a file the session just resumes or starts its current item. Otherwise the file
        // path is sent as the media id, the same value the playlist rows compare against.
        if (file == null) {
            transportControls.play()
        } else {
            transportControls.playFromMediaId(file.path, null)
        }

    }

    fun applyPlaybackModes(controller: MediaControllerCompat.TransportControls?) {
        controller ?: return

        val loop = PrefsStore.getInstance()
            .getBoolean("PLAYBACK_LOOP_KEY", false)
        val autoPlay = PrefsStore.getInstance().getBoolean(
            AppGlobals.appContext.getString(R.string.auto_play_key), false
        )
        val shuffle = PrefsStore.getInstance().getBoolean("SHUFFLE_KEY", false)
        // Loop takes precedence over auto-play. For example, loop false and auto-play true gives
        // REPEAT_MODE_ALL, and both false gives REPEAT_MODE_NONE.
        val repeatMode = if (loop)
            PlaybackStateCompat.REPEAT_MODE_ONE
        else
            if (autoPlay) PlaybackStateCompat.REPEAT_MODE_ALL else PlaybackStateCompat.REPEAT_MODE_NONE
        controller.setRepeatMode(repeatMode)
        controller.setShuffleMode(if (shuffle) PlaybackStateCompat.SHUFFLE_MODE_ALL else PlaybackStateCompat.SHUFFLE_MODE_NONE)
    }

    /**
     * Pauses the media.
     *
     * @param controller media transport controls, may be null
     */
    fun pausePlayback(controller: MediaControllerCompat.TransportControls?) {
        controller?.pause()
    }

}
