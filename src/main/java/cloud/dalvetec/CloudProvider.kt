package cloud.dalvetec

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import app.core.AppGlobals
import app.core.PrefsStore
import audiorec.com.gui.tools.AppUtils
import com.audioRec.pro2.R
import com.dropbox.core.BadResponseException
import com.dropbox.core.DbxApiException
import com.dropbox.core.NetworkIOException
import com.dropbox.core.RetryException
import java.io.File

/**
 * A cloud provider that can be used to sync files between
 * the AudioRecorder and the Cloud
 */
abstract class CloudProvider(val providerId: Int) {

    abstract fun shouldDeleteOnCloudToo(): Boolean
    /**
     * Set only by loadName. Reading it earlier, including through toString, throws.
     */
    lateinit var name: String

    /**
     * Returns true if uploads are only allowed over Wi-Fi
     */
    abstract fun requiresWifi(): Boolean

    /**
     * Checks if the provider is available for uploads.
     */
    abstract fun isAvailable(context: Context): Boolean

    /**
     * Uploads the pending recordings to the cloud account
     */
    abstract suspend fun uploadPendingFiles()


    /**
     * Signs out of the cloud account
     */
    abstract fun signOut()

    /**
     * Declares the Dropbox client exceptions so Java callers must handle them.
     */
    @Throws(BadResponseException::class, DbxApiException::class, NetworkIOException::class, RetryException::class)
    abstract suspend fun getAccountPhotoUri(): Uri?

    /**
     * Loads the display name of this provider
     */
    fun loadName(context:Context) {
        this.name = AppUtils.getCloudName(context, providerId)
    }

    /**
     * Downloads the specified files from the cloud provider
     */
    abstract suspend fun downloadFiles(files: Array<CloudFile>)

    /**
     * Connects the cloud account: 0 when connected, 1 without an account, 2 when it failed or
     * the sign-in has only started
     */
    abstract fun connectAccount(context: Context): Int

    /**
     * Removes the file from the cloud storage if present
     */
    abstract fun removeFile(file: File?)

    /**
     * Renames the file in the cloud storage if present
     */
    abstract fun renameFile(file: File?, newNameWithExtension: String)

    /**
     * Checks network availability and the Wi-Fi rule
     */
    protected val isNetworkAvailable: Boolean
        get() {

            val cm = AppGlobals.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // With no active network this is null, and both flags below are false.
            val activeNetworkInfo = cm.activeNetworkInfo
            val networkAvailable: Boolean = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting

            val isWiFi: Boolean = activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI

            // For example, on mobile data this is true when requiresWifi() is false and false when
            // it is true. The provider must also report itself available.
            val canUpload = networkAvailable && (isWiFi || !requiresWifi())
            return canUpload && isAvailable(AppGlobals.appContext)
        }

    /**
     * Returns the name of the connected account, if any
     */
    @Throws(BadResponseException::class, DbxApiException::class, NetworkIOException::class, RetryException::class)
    abstract suspend fun getAccountName() : String?

    /**
     * Listeners notified of connection changes
     */
    private val listeners = ArrayList<CloudProviderListener>()

    /**
     * The listener methods share the provider's lock; a notify loop runs over a copy, so a listener
     * may add or remove listeners from its callback. Duplicates are ignored.
     */
    @Synchronized
    fun addListener(listener : CloudProviderListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    @Synchronized
    fun removeListener(listener : CloudProviderListener) {
        listeners.remove(listener)
    }

    /**
     * Listeners run while the lock is held.
     */
    @Synchronized
    fun notifyConnected() {
        for (l in ArrayList(listeners)) {
            l.onConnected(this)
        }
    }

    @Synchronized
    fun notifyDisconnected() {
        for (l in ArrayList(listeners)) {
            l.onDisconnected(this)
        }
    }

    override fun toString() : String {
        return name
    }

    /**
     * The cloud server the providers talk to, read from the CLOUD_SERVER_URL setting.
     */
    protected val serverUrl: String
        get() = PrefsStore.getInstance().getString("CLOUD_SERVER_URL", AppGlobals.appContext.getString(R.string.cloud_server_url))

    companion object CloudProviderFactory

}
