/*
 * Subclasses must handle every state change, while the track-end callback does nothing unless
 * overridden.
 */
package playback.core.player.listener

import android.support.v4.media.session.PlaybackStateCompat

/**
 * Hears the player's state changes and the end of a track (MediaPlaybackController tells,
 * MusicService listens).
 */
abstract class PlaybackListener {
    abstract fun onPlaybackStateChange(state: PlaybackStateCompat)

    open fun onPlaybackCompleted() {}
}
