/*
 * Wraps one [MediaPlayer] for a single data source, prepares it asynchronously from the
 * constructor and keeps its own state code, which gates playback and seeking. Each state change,
 * seek and completion is passed to the registered [PlaybackListener]s. The init block runs before
 * any listener can be added, so listeners see only later changes such as STATE_PREPARED, and not
 * PREPARING or a data-source ERROR. [togglePlayback] and [seekTo] act only in the prepared,
 * playing or stopped states.
 */
package audiorec.com.gui.playback.trim

import android.media.MediaPlayer
import android.util.Log

class MediaPlayerController(dataSource: String) {
    companion object {
        const val STATE_ERROR = -1
        const val STATE_IDLE = 1
        const val STATE_PREPARING = 3
        const val STATE_PREPARED = 5
        const val STATE_PLAYING = 6
        const val STATE_STOPPED = 7

        private const val TAG = "TrimMediaPlayerContr"
    }

    private val listeners: MutableList<PlaybackListener> = ArrayList()
    private var state = STATE_IDLE

    private var player: MediaPlayer? = MediaPlayer()
    private var seekOnResume = false

    /**
     * Returns 0 once [release] has cleared the player.
     */
    val duration: Int
        get() = player?.duration ?: 0
    val currentPosition: Int
        get() = player?.currentPosition ?: 0

    /**
     * Reflects this class's own state code, not the player's.
     */
    val isPlaying: Boolean
        get() = state == STATE_PLAYING

    init {
        player!!.setOnErrorListener { _, _, _ ->
            setState(STATE_ERROR)
            release()
            true
        }
        player!!.setOnPreparedListener { setState(STATE_PREPARED) }
        player!!.setOnCompletionListener {
            // Flags a rewind so the next [togglePlayback] starts from 0 instead of the end.
            seekOnResume = true
            setState(STATE_STOPPED)
            listeners.forEach { listener -> listener.onCompleted() }
        }

        try {
            player!!.setDataSource(dataSource)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            setState(STATE_ERROR)
        }

        // Preparation starts only if setDataSource succeeded and the state is still IDLE.
        if (state == STATE_IDLE) {
            setState(STATE_PREPARING)
        }
        if (state == STATE_PREPARING) {
            player!!.prepareAsync()
        }
    }

    fun togglePlayback() {
        if (state != STATE_PREPARED && state != STATE_PLAYING && state != STATE_STOPPED) {
            return
        }

        // STOPPED covers both pause and completion: after a pause, playback resumes from the
        // current position; after a completion, it rewinds first.
        if (state != STATE_PLAYING) {
            if (seekOnResume) {
                seekTo(0, false)
                seekOnResume = false
            }
            player?.start()
            setState(STATE_PLAYING)
        } else {
            player?.pause()
            setState(STATE_STOPPED)
        }
    }

    fun release() {
        // Runs on the caller's thread, the one that uses the player, so no call meets a released
        // player.
        player?.release()
        player = null
    }

    fun addListener(callback: PlaybackListener) {
        listeners.add(callback)
    }

    fun removeListener(callback: PlaybackListener) {
        listeners.remove(callback)
    }

    fun seekTo(position: Int, fromUser: Boolean) {
        // Seeks before preparation ends or after an error are ignored, and no listener is told.
        if (state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_STOPPED) {
            player?.seekTo(position)
            listeners.forEach { listener -> listener.onSeek(position, fromUser) }
        }
    }

    private fun setState(newState: Int) {
        state = newState
        listeners.forEach { listener -> listener.onStateChanged(newState) }
    }

    interface PlaybackListener {
        fun onStateChanged(state: Int)
        fun onCompleted()
        fun onSeek(position: Int, fromUser: Boolean)
    }
}
