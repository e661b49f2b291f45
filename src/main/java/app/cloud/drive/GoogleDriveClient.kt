/*
 * Google Drive provider. It keeps the signed-in account and the Drive service built from it, and
 * hands that service to separate upload, download, delete and rename tasks. The Drive instance
 * exists only after connectAccount and is cleared by signOut, and isAvailable reports just that.
 * Upload options are read from PrefsStore on every call, using the keys the settings screen
 * writes.
 */
package app.cloud.drive

import android.content.Context
import android.net.Uri
import app.core.AppGlobals
import app.core.PrefsStore
import cloud.dalvetec.CloudException
import cloud.dalvetec.CloudFile
import cloud.dalvetec.CloudProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.Drive
import com.google.api.client.json.gson.GsonFactory
import audiorec.com.gui.tools.AppUtils
import java.io.File
import java.util.Collections
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class GoogleDriveClient : CloudProvider(1) {

    /**
     * Set by the settings screen after sign-in. connectAccount reads it, so it must be assigned
     * before that call.
     */
    var account: GoogleSignInAccount? = null
    private var drive: Drive? = null

    override fun requiresWifi(): Boolean {
        // Defaults to true when the option was never stored, while the two delete options default
        // to false.
        return PrefsStore.getInstance().getBoolean(Companion.UPLOAD_ONLY_ON_WIFI_KEY, true)
    }

    override fun shouldDeleteOnCloudToo(): Boolean {
        return PrefsStore.getInstance().getBoolean(Companion.DELETE_ON_CLOUD_TOO_KEY, false)
    }

    val shouldDeleteLocalFileAfterUpload: Boolean
        get() {
            return PrefsStore.getInstance().getBoolean(Companion.DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY, false)
        }

    override suspend fun uploadPendingFiles() {
        // With no network, the call does nothing when no Drive service exists and throws
        // CloudException when one does. downloadFiles applies the same rule to each file.
        if (isNetworkAvailable) {
            GoogleDriveUploadTask(drive).upload(shouldDeleteLocalFileAfterUpload)
        } else if (isAvailable(AppGlobals.appContext)) {
            throw CloudException()
        }
    }

    // Returns 0 when connected, 1 without a signed-in account, 2 when the connection failed
    override fun connectAccount(context: Context): Int {
        val account = account ?: return 1

        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            Collections.singleton("https://www.googleapis.com/auth/drive.file")
        )
        // The credential asks only for the drive.file scope, which covers files this app created
        // or opened, not the whole Drive.
        credential.selectedAccount = account.account

        drive = Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory(),
            credential
        ).setApplicationName(AppUtils.getAppName())
            .setRootUrl(serverUrl.trimEnd('/') + "/")
            .build()

        val isAvailable = isAvailable(context)
        if (isAvailable) {
            // The connected flag is stored only once a Drive service exists, and signOut removes
            // it.
            PrefsStore.getInstance().putBoolean(APP_IS_CONNECTED_KEY, true)
            notifyConnected()
        }

        return if (isAvailable) 0 else 2
    }

    override suspend fun getAccountPhotoUri(): Uri {
        return account?.photoUrl ?: Uri.EMPTY
    }

    override suspend fun getAccountName(): String {
        return account?.email ?: ""
    }

    override suspend fun downloadFiles(files: Array<CloudFile>) {
        files.forEach {
            if (isNetworkAvailable) {
                GoogleDriveDownloadTask(drive).download(it)
            } else if (isAvailable(AppGlobals.appContext)) {
                throw CloudException()
            }
        }
    }

    override fun isAvailable(context: Context): Boolean {
        return drive != null
    }

    override fun signOut() {
        PrefsStore.getInstance().remove(APP_IS_CONNECTED_KEY)
        account = null
        drive = null
        // When getInstance returns null, the Google client sign-out is skipped, but the local
        // state above is still cleared.
        GoogleSignInHelper.getInstance(null)?.client?.signOut()
        notifyDisconnected()
    }

    override fun removeFile(file: File?) {
        file ?: return
        // Runs on GlobalScope, so the caller returns before the delete runs. The task gets the
        // drive value read when the coroutine runs, which is null after signOut.
        GlobalScope.launch {
            DriveDeleteTask(drive).delete(file)
        }
    }

    override fun renameFile(file: File?, newNameWithExtension: String) {
        file ?: return
        GlobalScope.launch {
            // Same fire-and-forget pattern as removeFile, and a null drive reaches the rename
            // task.
            GoogleDriveRenameTask(drive).rename(file, newNameWithExtension)
        }
    }

    companion object {
        const val UPLOAD_ONLY_ON_WIFI_KEY = "DRIVE_UPLOAD_ONLY_ON_WIFI_KEY"
        const val DELETE_ON_CLOUD_TOO_KEY = "DRIVE_DELETE_ON_CLOUD_TOO_KEY"
        const val DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY = "DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY"
        private const val APP_IS_CONNECTED_KEY = "DRIVE_APP_IS_CONNECTED"
    }

}
