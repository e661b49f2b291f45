/*
 * One-method callback through which a chosen recording is handed to its listener.
 */
package app.audio.ui.player

import audiorec.com.audioreccommons.files.data.RecordingFile

/**
 * Told when a recording of the player's list is chosen.
 */
interface PlayerListCallbacks {
    fun onRecordingSelected(recording: RecordingFile)
}
