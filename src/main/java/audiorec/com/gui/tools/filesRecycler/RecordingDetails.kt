package audiorec.com.gui.tools.filesRecycler

import androidx.recyclerview.selection.ItemDetailsLookup
import audiorec.com.audioreccommons.files.data.ARRecording

/**
 * Position and selection key of the row under a touch, for the selection library.
 */
data class RecordingDetails(private val position: Int, private val recording: ARRecording) : ItemDetailsLookup.ItemDetails<ARRecording>() {
    override fun getPosition(): Int {
        return position
    }

    override fun getSelectionKey(): ARRecording? {
        return recording
    }
}
