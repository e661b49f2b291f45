/*
 * Connects the app to a Dropbox account whose token is kept in preferences, and runs account,
 * upload, download, rename and delete work through a lazily built SDK client. These operations
 * call ensureClient first, which throws when no token is stored and otherwise builds the client
 * once against the serverUrl host. Options such as Wi-Fi-only upload and deletion behaviour are
 * read from preferences on every call. signOut clears both the token and the client, so the next
 * operation either rebuilds the client or fails.
 */
package app.cloud.dropbox

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.core.AppGlobals
import app.core.PrefsStore
import cloud.dalvetec.CloudException
import cloud.dalvetec.CloudFile
import cloud.dalvetec.CloudProvider
import com.dropbox.core.BadResponseException
import com.dropbox.core.DbxApiException
import com.dropbox.core.NetworkIOException
import com.dropbox.core.RetryException
import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.android.Auth
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.v2.DbxClientV2
import okhttp3.OkHttpClient
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Provider for Dropbox connections.
 */
class DropBoxClient  : CloudProvider(0) {


    /**
     * Built once by ensureClient and reused until signOut clears it, so a new token gets a new
     * client.
     */
    private var client: DbxClientV2? = null
    /**
     * Read from preferences on each access, so a token saved by connectAccount is seen
     * immediately.
     */
    private val authToken: String?
        get() = PrefsStore.getInstance().getString("DROP_BOX_AUTH_TOKEN2", null)

    // --------------------------------------------------------------------------------------

    private fun ensureClient() {
        val context = AppGlobals.appContext
        val available = isAvailable(context)
        if (!available) {
            throw IllegalAccessError()
        }
        if (client == null && available) {
            val builder = DbxRequestConfig.newBuilder("AudioRec Recorder")
            builder.withHttpRequestor(OkHttp3Requestor(serverHttpClient()))
            val config = builder.build()
            val host = Uri.parse(serverUrl).host
            // All four SDK host roles point at the serverUrl host; the scheme and port are
            // restored by the interceptor in serverHttpClient.
            client = DbxClientV2(config, authToken, DbxHost(host, host, host, host))
        }
    }

    /**
     * The SDK always speaks https on the default port: the scheme and port of the server setting
     * are put back on each request.
     */
    private fun serverHttpClient(): OkHttpClient {
        val server = Uri.parse(serverUrl)
        return OkHttp3Requestor.defaultOkHttpClient().newBuilder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme(server.scheme ?: "https")
            // Uri reports -1 when serverUrl has no port, so the request's own port is kept in that
            // case.
            if (server.port > 0) url.port(server.port)
            chain.proceed(chain.request().newBuilder().url(url.build()).build())
        }.build()
    }

    // --------------------------------------------------------------------------------------

    @Throws(BadResponseException::class, DbxApiException::class, NetworkIOException::class, RetryException::class)
    override suspend fun getAccountPhotoUri(): Uri {
        ensureClient()
        val url = client?.users()?.currentAccount?.profilePhotoUrl
        // An account without a photo yields Uri.EMPTY rather than null.
        return if (url != null) Uri.parse(url) else Uri.EMPTY
    }

    override fun isAvailable(context: Context): Boolean {
        return !TextUtils.isEmpty(authToken)
    }

    override fun requiresWifi(): Boolean {
        return PrefsStore.getInstance().getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true)
    }

    override fun shouldDeleteOnCloudToo(): Boolean {
        return PrefsStore.getInstance().getBoolean("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", false)
    }

    fun shouldDeleteLocalAfterUpload(): Boolean {
        return PrefsStore.getInstance().getBoolean("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", false)
    }

    override fun connectAccount(context: Context): Int {
        // handle authentication to dropBox
        if (!isAvailable(context) && Auth.getOAuth2Token() == null) {
            // Reached only with no stored token and no OAuth result yet: it starts the flow and
            // returns 2, and a later call made after the flow finishes stores the token.
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY")
            return 2
        }

        if (!isAvailable(context)) {
            // Saved only when no token is stored, so an existing token is never replaced here.
            PrefsStore.getInstance().putString("DROP_BOX_AUTH_TOKEN2", Auth.getOAuth2Token())
        }

        notifyConnected()
        return 0
    }

    override suspend fun uploadPendingFiles() {
        // Offline with a stored token throws CloudException; offline with no token does nothing.
        if (isNetworkAvailable) {
            ensureClient()
            DropBoxUploadTask(client).upload(shouldDeleteLocalAfterUpload())
        } else if (isAvailable(AppGlobals.appContext)) {
            throw CloudException()
        }
    }

    override fun signOut() {
        PrefsStore.getInstance().remove("DROP_BOX_AUTH_TOKEN2")
        // invalidate token
        val oldClient = client
        // The old client was captured before the field is cleared, so the background revoke still
        // has a client to call.
        GlobalScope.launch {
            oldClient?.auth()?.tokenRevoke()
        }
        client = null

        notifyDisconnected()
    }

    @Throws(BadResponseException::class, DbxApiException::class, NetworkIOException::class, RetryException::class)
    override suspend fun getAccountName(): String {
        ensureClient()
        val account = client?.users()?.currentAccount?.email
        return account ?: ""
    }

    override fun removeFile(file: File?) {
        if (file != null) {
            // Callers pass only an available provider, so the client can be built here even
            // before any upload of this run.
            ensureClient()
            // Runs in the background, so removeFile returns before the remote delete finishes.
            GlobalScope.launch {
                DropBoxDeleteTask(client).deleteFile(file)
            }
        }
    }

    override fun renameFile(file: File?, newNameWithExtension: String) {
        if (file != null) {
            ensureClient()
            GlobalScope.launch {
                DropBoxRenameTask(client).renameFile(file, newNameWithExtension)
            }
        }
    }

    override suspend fun downloadFiles(files: Array<CloudFile>) {
        // Each file is checked on its own, so losing the connection partway through throws at that
        // file after the earlier ones are done; a fresh download task is made per file.
        files.forEach { cloudFile ->
            when {
                isNetworkAvailable -> {
                    ensureClient()
                    val downloadTask = DropBoxDownloadTask(client)
                    downloadTask.download(cloudFile)
                }
                isAvailable(AppGlobals.appContext) -> throw CloudException()
            }
        }
    }

}
