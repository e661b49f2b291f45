package app.player

import audiorec.com.audioreccommons.files.data.RecordingFile

/**
 * load takes the file; play and pause carry no arguments.
 */
interface PlaybackCallback {
    fun play()
    fun load(file: RecordingFile)
    fun pause()
}
