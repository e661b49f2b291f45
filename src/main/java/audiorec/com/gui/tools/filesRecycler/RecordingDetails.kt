/*
 * Carries one row's adapter position and recording as the selection library's item details, with
 * the recording itself as the selection key.
 */
package audiorec.com.gui.tools.filesRecycler

import androidx.recyclerview.selection.ItemDetailsLookup
import audiorec.com.audioreccommons.files.data.RecordingFile

data class RecordingDetails(private val position: Int, private val recording: RecordingFile) : ItemDetailsLookup.ItemDetails<RecordingFile>() {
    override fun getPosition(): Int {
        return position
    }

    override fun getSelectionKey(): RecordingFile? {
        return recording
    }
}
