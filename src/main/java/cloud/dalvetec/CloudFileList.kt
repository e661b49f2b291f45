package cloud.dalvetec

/**
 * items is public and mutable. addItem does not fire the callback, so callers call fireCallback.
 */
abstract class CloudFileList  {

    val items: MutableList<CloudAccountState> = ArrayList<CloudAccountState>()
    private var callback : CloudFileListCallback? = null

    /**
     * Override this to add an item to this list
     */
    open  fun addItem(item: CloudAccountState) {
        items.add(item)
    }

    fun setCallback(callback: CloudFileListCallback?) {
        this.callback = callback
    }

    fun fireCallback() {
        callback?.onChanged()
    }

    interface CloudFileListCallback {

        /**
         * Called when the list has changed
         */
        fun onChanged()
    }

    /**
     * True only when cloudId equals the given value exactly.
     */
    protected fun matchesType(item: CloudAccountState, cloudId: Int): Boolean {
        return item.cloudId == cloudId
    }

}
