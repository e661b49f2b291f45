/*
 * Receives the action id picked in ActionsBottomSheet and its recording.
 */
package audiorec.com.gui.tools

import audiorec.com.audioreccommons.files.data.RecordingFile

interface ActionSelectionListener {

    fun onActionSelected(actionId: Int, recording: RecordingFile)
}
