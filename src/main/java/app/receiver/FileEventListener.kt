package app.receiver

import app.broadcasts.CallbackBroadcastReceiver

/**
 * Basic interface to handle file/ folder changes.
 */
interface FileEventListener : CallbackBroadcastReceiver.Callback
{
    /**
     * Called when the files folder has changed.
     *
     * @param newPath New files folder path.
     * @param oldPath Previous files folder path.
     */
    fun onFilesFolderChanged(newPath: String?, oldPath: String?)

    /**
     * Called after a file has been renamed.
     *
     * @param newFileName New Uri.
     * @param oldFileName Old Uri.
     */
    fun onFileRenamed(oldFileName: String?, newFileName: String?)

    /**
     * Called after recordings have been loaded.
     */
    fun onFilesLoaded()

    /**
     * Called after recordings have been removed.
     */
    fun onFilesRemoved(recordPaths: List<String>)

    /**
     * Called after a file has been added to the list of recordings.
     *
     * @param path Recording path.
     */
    fun onFileAdded(path: String)

    /**
     * Called after a recording has been modified.
     */
    fun onFileModified(file: String)
}
