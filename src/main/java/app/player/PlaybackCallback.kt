package app.player

import audiorec.com.audioreccommons.files.data.RecordingFile

/**
 * Requests from the player page: open the recorder, play a chosen recording, import recordings.
 */
interface PlaybackCallback {
    fun openRecorder()
    fun playRecording(file: RecordingFile)
    fun importRecordings()
}
