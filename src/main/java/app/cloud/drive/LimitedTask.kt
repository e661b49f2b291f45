/*
 * Keeps only items for which matchesType(item, 1) holds and silently drops all others.
 */
package app.cloud.drive

import cloud.dalvetec.CloudAccountState
import cloud.dalvetec.CloudFileList

class LimitedTask : CloudFileList() {

    override fun addItem(item: CloudAccountState) {
        if (matchesType(item, 1)) {
            super.addItem(item)
        }
    }

}
