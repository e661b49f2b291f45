/*
 * Shared setup for the Dropbox and Drive upload tests. The server starts once on a temp folder and
 * lives for the whole run. prepare() points the app at it, clears provider settings and upload
 * tables, installs a WorkManager that runs work on the calling thread and reports Wi-Fi. Tests
 * make files with recording(), switch the network with network() and poll with await(), which
 * idles the main looper so posted callbacks run while it waits.
 */
package cloud.dalvetec

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.core.PrefsStore
import app.notifications.RecordingPaths
import app.recorder.db.Database
import cloudserver.CloudStandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executor

/**
 * What the cloud tests share: one stand-in server for the run, a clean upload state per test, a
 * WorkManager that runs its work on the calling thread, and the device's network.
 */
object CloudTestSupport {

    /**
     * Holds the server's copy of every upload for the whole run and is removed only when the JVM
     * exits.
     */
    val folder: File = Files.createTempDirectory("cloud-server").toFile().also { dir ->
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
    }
    /**
     * Started on first use, so the first prepare() call starts it.
     */
    val server: CloudStandInServer by lazy { CloudStandInServer(folder, 0).start() }

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun prepare() {
        PrefsStore.getInstance().putString("CLOUD_SERVER_URL", server.url())
        listOf("DROP_BOX_AUTH_TOKEN2", "DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", "DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY",
            "DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", "DRIVE_APP_IS_CONNECTED", "DRIVE_UPLOAD_ONLY_ON_WIFI_KEY",
            "DRIVE_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", "DRIVE_DELETE_ON_CLOUD_TOO_KEY")
            .forEach { PrefsStore.getInstance().remove(it) }
        Database.getInstance().deleteRows("cloud_upload_pending", null, null)
        Database.getInstance().deleteRows("drive_uploaded_history", null, null)
        // One executor that runs each task at once on the caller, used for both the work and
        // WorkManager's own tasks.
        val direct = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        // setDelegate makes WorkManager.getInstance return this instance from now on.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(direct), true))
        // Each test starts on validated Wi-Fi.
        network(true)
    }

    /** Leaves no provider linked for the tests that follow. */
    fun unlink() {
        PrefsStore.getInstance().remove("DROP_BOX_AUTH_TOKEN2")
        CloudProvidersApi[1]!!.signOut()
    }

    /** Wi-Fi (validated) when true, no network when false, mobile data when null; registered callbacks hear of it. */
    fun network(wifi: Boolean?) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // true and null set a connected network info, Wi-Fi or mobile. false sets none, so
        // activeNetwork is null and the function returns before touching capabilities or
        // callbacks.
        shadowOf(cm).setActiveNetworkInfo(if (wifi != false) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi == true) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) else null)
        val network = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi == true) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // The app's registered callbacks are told of the new capabilities directly.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    }

    /** A recording of the given size with varying bytes, in the recordings folder. */
    fun recording(name: String, size: Long): File {
        val file = File(RecordingPaths.getInstance().recordingDir, name)
        // Each byte is the low 8 bits of i*31 + i/4096. Byte 0 is 0, byte 1 is 31, and byte 4096
        // is 1 where byte 0 was 0, so no two 4096-byte blocks match and a misplaced chunk shows in
        // a byte comparison.
        file.outputStream().buffered().use { out -> for (i in 0 until size) out.write((i * 31 + i / 4096).toInt()) }
        return file
    }

    /** Runs the main looper until the condition holds (the work and the detached tasks run meanwhile). */
    fun await(condition: () -> Boolean): Boolean {
        // After 60 seconds it gives up and returns false, which the callers' assertTrue turns into
        // a failure.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun pendingCount(): Int = Database.getInstance().countRows("cloud_upload_pending", "_id")
}
