/*
 * Plays audio files for a media session through one [MediaPlayer] and reports each change to the
 * [PlaybackListener] as a [PlaybackStateCompat]. [play] takes a file path from the metadata's
 * media ID and passes it to [openSource]. [openSource] either resumes the current player or
 * releases it, then creates, loads and synchronously prepares a new one before calling
 * playWithFocus. The play, pause and stop overrides change the player and then call
 * [publishState], which adds the allowed actions and the extras. The shared fields state,
 * seekPosition, pendingReset and trackCompleted decide whether a file is reopened and which
 * position is reported.
 */
package audiorec.com.gui.playback.service.player

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import audiorec.com.gui.playback.service.MediaPlayerAdapter

import playback.core.player.listener.PlaybackListener

/** Class that implements the logic for playback interactions with [MediaPlayer]. */
class MediaPlaybackController
/**
 * Create a class capable of controlling playback with [MediaPlayer].
 *
 * @param context Context passed to [MediaPlayerAdapter].
 * @param listener A [PlaybackListener] that is notified when the state of playback has
 * changed or when a track has completed.
 */
(context: Context, private val listener: PlaybackListener) : MediaPlayerAdapter(context) {

    private var player: MediaPlayer? = null
    private var fileName: String? = null
    // Last published PlaybackStateCompat state; it starts at 0 (STATE_NONE), so [playbackActions]
    // takes its else branch until the first publish.
    private var state: Int = 0
    // Set when STOPPED or ERROR is published, so the next [openSource] rebuilds the player even
    // for the same path; that call also clears it.
    private var pendingReset = false
    // Set on completion and sent as the track_completed extra; cleared when a source is opened or
    // when a repeat-one restart begins.
    private var trackCompleted = false

    /** Value of position when a seek happens while the player is not playing, -1 when there is none. */
    private var seekPosition: Int = -1

    private val playbackActions: Long
        get() {
            // Skip and play-from-media/search actions are offered in every state; any state other
            // than stopped, playing or paused gets play, play-pause, stop and pause.
            var actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            when (state) {
                PlaybackStateCompat.STATE_STOPPED -> actions = actions or (PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE)
                PlaybackStateCompat.STATE_PLAYING -> actions = actions or (PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO)
                PlaybackStateCompat.STATE_PAUSED -> actions = actions or (PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP)
                else -> actions = actions or (PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE)
            }
            return actions
        }

    private fun createPlayer() {
        if (player == null) {
            player = MediaPlayer()
            player!!.setOnCompletionListener {
                trackCompleted = true
                listener.onPlaybackCompleted()
                // In shuffle-all mode nothing more is published here, so the last state stays
                // PLAYING with trackCompleted true.
                if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    return@setOnCompletionListener
                }
                if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                    trackCompleted = false
                    // Restarts from the beginning, because [playInternal] rewinds when the
                    // position has reached the duration.
                    playInternal()
                } else {
                    publishState(PlaybackStateCompat.STATE_PAUSED)
                }
            }
        }
    }

    private fun releasePlayer() {
        // Leaves seekPosition at 0, so the next published state reports position 0 as a seek
        // position until a PLAYING publish clears it.
        seekPosition = 0
        player?.release()
        player = null
    }

    // Returns -1 when no player exists, for example after a stop or before the first source.
    override fun getCurrentPosition(): Int = if (player != null)
            player!!.currentPosition
        else -1

    override fun getDuration(): Int = if (player != null)
            player!!.duration
        else -1

    override fun isPlaying(): Boolean = player?.isPlaying ?: false

    override fun pauseInternal() {
        if (player != null && player!!.isPlaying) {
            player!!.pause()
            publishState(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    override fun playInternal() {
        if (player != null && !player!!.isPlaying) {
            // At or past the end, playback rewinds first; recording 0 in seekPosition makes the
            // PLAYING state report 0 instead of the old end position.
            if (player!!.currentPosition >= player!!.duration) {
                player!!.seekTo(0)
                seekPosition = 0
            }
            player!!.start()
            // If start() did not leave the player playing, ERROR is published, which also sets
            // pendingReset so the next open rebuilds the player.
            publishState(if (player!!.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_ERROR)
        }
    }

    override fun stopInternal() {
        // Published before release so the position is still read from the live player; after
        // release it would fall back to 0.
        publishState(PlaybackStateCompat.STATE_STOPPED)
        releasePlayer()
    }

    private fun publishState(newState: Int) {
        state = newState
        if (state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_ERROR) {
            pendingReset = true
        }

        val position: Long
        var positionFromSeek = false
        // A position recorded while not playing wins over the player's and survives PAUSED
        // publishes; only a PLAYING publish clears it. Example: a seek to 5000 while paused
        // reports 5000 until play, which reports 5000 once and then resets it to -1.
        if (seekPosition >= 0) {
            position = seekPosition.toLong()
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                seekPosition = -1
            }
            positionFromSeek = true
        } else {
            position = player?.currentPosition?.toLong() ?: 0L
        }

        // Duration is read only while playing; otherwise it stays -1, the duration key is left out
        // and DEBUG_POSITION carries -1.
        var durationMs = -1
        if (state == PlaybackStateCompat.STATE_PLAYING && player != null) {
            durationMs = player!!.duration
        }

        val stateBuilder = PlaybackStateCompat.Builder()
        stateBuilder.setActions(playbackActions)
        // Speed 1.0 with an elapsedRealtime timestamp lets clients extrapolate the position while
        // playing.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime())

        val data = Bundle()
        data.putBoolean("track_completed", trackCompleted)
        data.putBoolean("DEBUG_POSITION_FROM_SEEK_WHILE_NOT_PLAYING", positionFromSeek)
        data.putLong("DEBUG_POSITION", durationMs.toLong())
        data.putString("DEBUG_FILENAME", fileName)

        if (durationMs > -1) {
            data.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs.toLong())
        }

        stateBuilder.setExtras(data)

        listener.onPlaybackStateChange(stateBuilder.build())
    }

    override fun play(metadata: MediaMetadataCompat) {
        currentMetadata = metadata
        val description = metadata.description
        // The media ID serves as the file path; a null or empty ID only stores the metadata and
        // opens nothing.
        val fileName = description.mediaId ?: ""
        if (!TextUtils.isEmpty(fileName)) {
            openSource(fileName)
        }
    }

    override fun seekTo(position: Long) {
        if (player != null) {
            // Only a seek made while not playing is remembered; while playing, [publishState]
            // reads the position from the player.
            if (!player!!.isPlaying) {
                seekPosition = position.toInt()
            }
            player!!.seekTo(position.toInt())
            publishState(state)
        }
    }

    override fun setVolume(volume: Float) {
        player?.setVolume(volume, volume)
    }

    private fun openSource(path: String) {
        trackCompleted = false
        // The player is reused only for the same path with no pending reset; it is then resumed if
        // paused and left alone if already playing.
        var reset = fileName == null || !TextUtils.equals(fileName, path)
        if (pendingReset) {
            reset = true
            pendingReset = false
        }
        if (!reset) {
            if (!isPlaying()) {
                playWithFocus()
            }
            return
        }

        releasePlayer()
        fileName = path

        createPlayer()
        try {
            // If loading or preparing fails, ERROR is published, which arms pendingReset, and the
            // exception is rethrown wrapped with the file name.
            player?.setDataSource(path)
        } catch (ex: Exception) {
            publishState(PlaybackStateCompat.STATE_ERROR)
            throw RuntimeException("Failed to open file: $fileName", ex)
        }

        try {
            // prepare() blocks until the file is ready, so playWithFocus gets a prepared player.
            player?.prepare()
        } catch (ex: Exception) {
            publishState(PlaybackStateCompat.STATE_ERROR)
            throw RuntimeException("Failed to open file: $fileName", ex)
        }
        playWithFocus()
    }

    override fun forgetSource() {
        // With no remembered name, the next [openSource] releases and reopens the file even when
        // the path is the same.
        fileName = null
    }
}
