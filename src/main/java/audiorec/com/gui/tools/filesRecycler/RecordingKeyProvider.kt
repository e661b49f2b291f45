/*
 * Lets the selection library map between recordings and adapter positions through the adapter's
 * visible list; an unknown position gives null and an unknown recording gives -1.
 */
package audiorec.com.gui.tools.filesRecycler

import androidx.recyclerview.selection.ItemKeyProvider
import audiorec.com.audioreccommons.files.data.RecordingFile

class RecordingKeyProvider(private val adapter: FileRecyclerAdapter<*>) : ItemKeyProvider<RecordingFile>(ItemKeyProvider.SCOPE_CACHED) {
    override fun getKey(position: Int): RecordingFile? {
        return adapter.getRecordingAt(position)
    }

    override fun getPosition(key: RecordingFile): Int {
        return adapter.getPositionOf(key)
    }
}
