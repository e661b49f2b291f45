/*
 * Connects the shared RecordingFileManager to a FilesView. It listens for local file broadcasts
 * and relays each event to the current view, reads the manager's file list, and handles the
 * storage read permission request. Events arrive only between register and unregister, and the
 * view can be swapped or cleared at any time, so events with no view are dropped. The requestCode
 * given at construction ties requestStoragePermission to onRequestPermissionsResult.
 */
package audiorec.com.gui.tools.filesRecycler

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.tools.AppUtils
import app.receiver.FileEventListener
import app.receiver.FileEventReceiver
import app.notifications.RecordingFileManager

public class FilesPresenter : FileEventListener {
    interface FilesView : FileEventListener {
        fun onPermissionDenied()
        fun onPermissionRationale()
    }

    private val requestCode : Int
    private val receiver = FileEventReceiver()
    private var view: FilesView? = null

    constructor(requestCode: Int) {
        this.requestCode = requestCode
    }

    public fun setView(view: FilesView?) {
        this.view = view
    }

    public fun register(context: Context) {
        // The callback is set before registering so the receiver can forward to this presenter;
        // all six actions go to the one receiver instance.
        receiver.setCallback(this)

        val manager = LocalBroadcastManager.getInstance(context)
        manager.registerReceiver(receiver, IntentFilter("ACTION_FILES_LOADED"))
        manager.registerReceiver(receiver, IntentFilter("ACTION_FILES_FOLDER_CHANGED"))
        manager.registerReceiver(receiver, IntentFilter("ACTION_FILE_ADDED"))
        manager.registerReceiver(receiver, IntentFilter("ACTION_FILES_REMOVED"))
        manager.registerReceiver(receiver, IntentFilter("ACTION_FILE_RENAMED"))
        manager.registerReceiver(receiver, IntentFilter("ACTION_FILE_MODIFIED"))
    }

    public fun unregister(context: Context) {
        receiver.clearCallback()
        // One call removes the receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    public fun getRecordings(): Array<RecordingFile> {
        // While loading, or if the manager has no list yet, an empty array is returned.
        return RecordingFileManager.getInstance().let {
            if (it.isLoading()) {
                arrayOf()
            } else {
                it.fileList?.toTypedArray() ?: arrayOf()
            }
        }
    }

    public fun hasNoRecordings(): Boolean {
        // Reports false while loading, so callers can tell loading apart from an empty result;
        // once loaded, a null or empty list gives true.
        return RecordingFileManager.getInstance().fileList.let {
            if (RecordingFileManager.getInstance().isLoading)
                false
            else it?.isEmpty() ?: true
        }
    }

    public fun requestStoragePermission(activity: Activity) {
        if (!AppUtils.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
            // Only asks when not yet granted; the answer arrives through
            // onRequestPermissionsResult with this requestCode.
            activity.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    }

    public fun requestStoragePermission(fragment: Fragment) {
        // Requires the fragment to be attached, since a null context throws here.
        val context = fragment.context!!
        if (!AppUtils.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE))
            fragment.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
    }

    public fun onRequestPermissionsResult(code: Int, grantResults: IntArray, activity: Activity) {
        // Results for other request codes belong to other callers and are ignored.
        if (code != requestCode) return

        // If request is cancelled, the result arrays are empty.
        if (grantResults.all { it ==  PackageManager.PERMISSION_GRANTED }) {
            RecordingFileManager.getInstance().startLoading()
        } else {
            // A rationale is shown if the system still allows asking; otherwise the user has
            // blocked further prompts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                view?.onPermissionRationale()
            } else {
                // Never ask again
                view?.onPermissionDenied()
            }
        }
    }

    /**
     * Each listener method only forwards to the view, if one is set.
     */
    override fun onFileAdded(fileFullPath: String) {
        view?.onFileAdded(fileFullPath)
    }

    override fun onFilesRemoved(filesFullPaths: List<String>) {
        view?.onFilesRemoved(filesFullPaths)
    }
    
    override fun onFileModified(fileFullPath: String) {
        view?.onFileModified(fileFullPath)
    }

    override fun onFilesFolderChanged(newFolderPath: String?, oldFolderPath: String?) {
        view?.onFilesFolderChanged(newFolderPath, oldFolderPath)
    }

    override fun onFileRenamed(oldFullPath: String?, newFullPath: String?) {
        view?.onFileRenamed(oldFullPath, newFullPath)
    }

    override fun onFilesLoaded() {
        view?.onFilesLoaded()
    }
}
