package app.cloud.dropbox

import cloud.dalvetec.CloudFile
import cloud.dalvetec.CloudFileList

internal class DropBoxQueue : CloudFileList() {
    override fun addItem(item: CloudFile) {
        if (matchesType(item, 0)) {
            super.addItem(item)
        }
    }
}
