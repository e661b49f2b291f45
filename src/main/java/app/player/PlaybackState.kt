/*
 * Names the three playback states: playing, paused and stopped.
 */
package app.player

enum class PlaybackState {
    PLAYING, PAUSED, STOPPED
}
