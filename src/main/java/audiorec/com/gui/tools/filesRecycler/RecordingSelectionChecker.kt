/*
 * Answers whether a recording is selected; the adapter consults it at bind time.
 */
package audiorec.com.gui.tools.filesRecycler

import audiorec.com.audioreccommons.files.data.RecordingFile

public interface RecordingSelectionChecker {
    fun isRecordingSelected(recording: RecordingFile) : Boolean
}
