/*
 * Drives the main screen for AudioRecActivity. Lifecycle and drawer calls go to a
 * MainDrawerPresenter. The presenter itself handles Google Drive sign-in, purchase results for the
 * theme dialog, sort selection, sharing selected recordings and importing files from content or
 * file URIs. One CloudCallback is added to every cloud provider in onCreate and removed in
 * onDestroy, and it refreshes the drawer header when a connection changes. Imports run as
 * GlobalScope coroutines, one per file, and a shared list of pending names feeds a progress
 * notification until all copies end.
 */
package audiorec.com.gui.main

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast

import app.billing.DarkThemeProduct
import cloud.dalvetec.CloudProvider
import cloud.dalvetec.CloudProviderListener
import cloud.dalvetec.CloudProvidersApi
import app.cloud.drive.GoogleDriveClient
import app.cloud.drive.GoogleSignInHelper
import app.core.PrefsStore
import app.dialogs.ChangeThemeDialog
import app.files.AppUtils
import app.files.UniqueFileNamer
import app.notifications.NotificationsBuilder
import app.notifications.RecordingFileManager
import app.notifications.RecordingPaths

import audiorec.com.gui.tools.ShareRecording
import audiorec.com.gui.tools.SortByBottomSheet.SortSelectedListener

import com.android.billingclient.api.Purchase
import com.audioRec.pro2.R
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AudioRecPresenter(activity: AudioRecActivity) : ActivityPresenter<AudioRecActivity>(activity),
        SortSelectedListener {

    companion object {

    }

    /**
     * Receives every lifecycle call after the matching super call, and handles all drawer queries
     * and the import picker.
     */
    private val delegate = MainDrawerPresenter(activity)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        delegate.onCreate(bundle)
        restorePurchases()
        // Each provider gets the same cloudCallback instance, so the removal in onDestroy can find
        // it again.
        for (cloudProvider in CloudProvidersApi.providers) {
            cloudProvider.addListener(cloudCallback)
        }
    }

    fun isDrawerOpen(gravity: Int): Boolean {
        return delegate.isDrawerOpen(gravity)
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
        for (cloudProvider in CloudProvidersApi.providers) {
            cloudProvider.removeListener(cloudCallback)
        }
    }

    override fun onPostCreate() {
        super.onPostCreate()
        delegate.onPostCreate()

    }

    override fun onResume() {
        super.onResume()
        delegate.onResume()
    }

    fun checkCloudConnection() {
        // With the stored flag set, a silent sign-in is tried. Otherwise the user only sees the
        // hint naming an available provider.
        val connected = PrefsStore.getInstance().getBoolean("DRIVE_APP_IS_CONNECTED", false)
        if (connected) {
            signInSilently()
        } else {
            showUploadToast()
        }
    }

    fun pickRecordingsToImport() {
        delegate.importRecordings()
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        delegate.onRestoreState(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    fun closeDrawer(gravity: Int) {
        delegate.closeDrawer(gravity)
    }

    override fun onSortSelected(type: Int) {
        // Does nothing when no player fragment is present.
        activity.playerFragment?.applySort(type)
    }

    //region Google Drive
    private fun signInSilently() {
        val signInClient = GoogleSignInHelper.getInstance(activity)?.client
        // If the helper or its client is null, nothing happens.
        if (signInClient != null) {
            val task = signInClient.silentSignIn()
            // A task that has already succeeded is linked at once. Any other task is linked when
            // it completes, and an ApiException there leaves the account unlinked.
            if (task.isSuccessful) {
                linkGoogleAccount(task.result)
            } else {
                task.addOnCompleteListener(object : OnCompleteListener<GoogleSignInAccount> {
                    override fun onComplete(task: Task<GoogleSignInAccount>) {
                        try {
                            val account = task.getResult(ApiException::class.java)
                            linkGoogleAccount(account)
                        } catch (e: ApiException) {
                            // The ApiException status code indicates the detailed failure reason.
                            // Please refer to the GoogleSignInStatusCodes class reference for more information.
                        }
                    }
                })
            }
        }
    }

    private fun linkGoogleAccount(account: GoogleSignInAccount?) {
        // Only the provider registered under id 1 is linked, and only if it is a
        // GoogleDriveClient; otherwise the account is ignored.
        val provider = CloudProvidersApi.findProviderById(1)
        if (provider is GoogleDriveClient) {
            // noinspection ConstantConditions
            provider.account = account
            // When connectAccount returns 0 after linking, the hint is shown and an upload is queued
            // with a null argument.
            if (provider.connectAccount(activity.applicationContext) == 0) {
                showUploadToast()
                CloudProvidersApi.enqueueUpload(activity as Context, null)
            }
        }
    }
    //endregion

    private fun showUploadToast() {
        // The toast appears only when some provider is available, and it includes that provider's
        // name.
        val availableProvider = CloudProvidersApi.findAvailableProvider(activity)
        availableProvider?.let { Toast.makeText(activity, activity.getString(R.string.upload_to_cloud_message, it.name), Toast.LENGTH_LONG).show() }
    }

    //region Billing
    fun onPurchasesUpdated(purchases: MutableList<out Purchase>?) {
        // Only the newest purchase (the last in the list) and its first sku are examined. The
        // result reaches the theme dialog only if it is currently shown under its tag.
        if (purchases != null && !purchases.isEmpty()) {
            val billingManager = activity.purchaseManager!!
            val product = billingManager.getProduct(purchases[purchases.size - 1].skus[0])
            if (product is DarkThemeProduct) {
                val dialog = activity.supportFragmentManager.findFragmentByTag("change_theme_dialog") as ChangeThemeDialog?
                if (dialog != null) {
                    dialog.onShopDialogEvent(product)
                }
            }
        }
    }
    //endregion

    //region Imports
    fun importRecordings(contentUris: Array<Uri>): Job {
        // The outer coroutine starts one copy coroutine per named URI, then shows the
        // notification, then joins every copy before cancelling notification 4. For three URIs
        // where one yields no name, files holds two names. The first notification lists both, each
        // finished copy re-posts the list with one fewer, and the notification is cancelled after
        // both joins.
        return GlobalScope.launch {
            val jobList = ArrayList<Job>()
            // The copies add and remove names from several threads.
            val files = Collections.synchronizedList(ArrayList<String>())

            // Posts a snapshot of the pending names; the copy keeps iteration safe while other
            // coroutines change the list.
            fun notifyImported() {
                val bundle = Bundle()
                bundle.putStringArrayList("file_name", ArrayList(files))
                NotificationsBuilder.getShared().showNotification(5, 4, activity, bundle)
            }

            for (uri in contentUris) {
                // A URI without a usable name is skipped entirely, so it is never counted or
                // shown.
                val fileName = getFileNameFromUri(activity.applicationContext, uri) ?: continue
                files.add(fileName)
                Log.e("AudioRecPresenter", "downloading $fileName")
                // Each copy is launched on GlobalScope rather than as a child of the outer job, so
                // the outer coroutine must join them explicitly.
                jobList.add(GlobalScope.launch {
                    var inputStream: InputStream? = null
                    var fileStream: OutputStream? = null
                    var destinationFile: File? = null
                    try {
                        inputStream = activity.contentResolver.openInputStream(uri)
                        // The name has already been reduced to a bare file name, so the file lands
                        // in the recordings folder.
                        // A recording of the same name is kept: the copy gets a free name.
                        val recordingDir = RecordingPaths.getInstance().recordingDir
                        destinationFile = File(RecordingPaths.getInstance().buildPath(UniqueFileNamer.uniqueFileName(recordingDir, fileName), ""))
                        fileStream = FileOutputStream(destinationFile)
                        AppUtils.copyStream(inputStream, fileStream)
                        // Registers the new file with the recordings list once the copy has
                        // finished.
                        RecordingFileManager.getInstance().loadNewRecording(destinationFile.absolutePath, false, true)
                    } catch (e: IOException) {
                        Log.e("AudioRecPresenter", e.message, e)
                        destinationFile?.delete()
                    } finally {
                        try {
                            inputStream?.close()
                        } catch (e: IOException) {
                            Log.e("AudioRecPresenter", e.message, e)
                        }
                        try {
                            fileStream?.close()
                        } catch (e: IOException) {
                            Log.e("AudioRecPresenter", e.message, e)
                        }
                        // Runs whether the copy succeeded or failed, so the name always leaves the
                        // pending list and the notification is refreshed.
                        files.remove(fileName)
                        notifyImported()
                    }
                })
            }
            notifyImported()
            for (job in jobList) {
                job.join()
            }
            NotificationsBuilder.getShared().cancelNotification(activity, 4)
        }
    }

    fun importSelectedFiles(data: Intent?) {
        if (data != null) {
            // Despite its name, this shares files. Each selected key is looked up as a recording
            // path and turned into a share URI, and keys with no recording or URI are dropped
            // before ShareRecording sends the rest.
            val keys = data.getCharSequenceArrayListExtra("selected_keys")
            if (keys != null) {
                val uris = ArrayList<Uri>()
                for (key in keys) {
                    val file = RecordingFileManager.getInstance().findByPath(key.toString())
                    val uri = file?.getShareUri(activity)
                    if (uri != null) {
                        uris.add(uri)
                    }
                }
                val shareRecording = ShareRecording(activity, uris)
                shareRecording.share()
            }
        }
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        try {
            val resolver = context.contentResolver
            // The result is the DISPLAY_NAME of the first row. It is null when there is no cursor
            // or no row, or when any exception occurs, such as a missing column giving index -1.
            val cursor = resolver.query(uri, null, null, null, null)
            if (cursor != null) {
                val fileName: String?
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    fileName = cursor.getString(nameIndex)
                } else {
                    fileName = null
                }
                cursor.close()
                return fileName
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    private fun getFileNameFromUri(context: Context, uri: Uri): String? {
        var result: String? = null
        // Content URIs ask the provider for a display name, file URIs use the last path part, and
        // any other scheme gives null.
        when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> result = queryDisplayName(context, uri)
            ContentResolver.SCHEME_FILE -> {
                val filePath = File(uri.path)
                result = filePath.name
            }
        }
        // Keeps only the last path part and rejects empty, "." and "..". For example,
        // "a/b/take.m4a" becomes "take.m4a", while "a/.." becomes ".." and is rejected as null.
        return result?.let { File(it).name }?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }
    //endregion

    inner class CloudCallback : CloudProviderListener {

        /**
         * Connection changes on any provider only redraw the drawer header; the provider argument
         * is not used.
         */
        override fun onConnected(provider: CloudProvider) {
            delegate.updateDrawerHeader()
        }

        override fun onDisconnected(provider: CloudProvider) {
            delegate.updateDrawerHeader()
        }
    }

    /**
     * Created when the presenter is constructed, so the same instance is added in onCreate and
     * removed in onDestroy.
     */
    private val cloudCallback = CloudCallback()
}
