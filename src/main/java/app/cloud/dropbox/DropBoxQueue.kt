/*
 * Admits into the list only account states that matchesType accepts for provider id 0.
 */
package app.cloud.dropbox

import cloud.dalvetec.CloudAccountState
import cloud.dalvetec.CloudFileList

internal class DropBoxQueue : CloudFileList() {
    override fun addItem(item: CloudAccountState) {
        if (matchesType(item, 0)) {
            super.addItem(item)
        }
    }
}
