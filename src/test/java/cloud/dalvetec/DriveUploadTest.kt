/*
 * Runs Google Drive uploads end to end against the local server. setUp signs out and then connects
 * through the settings screen and its sign-in activity. Each test enqueues or schedules work, then
 * polls the server's drive folder until the file appears, is renamed or is gone. The server keeps
 * one directory per Drive item with a .meta file, which onServer() reads to find the app's folder
 * and its children.
 */
package cloud.dalvetec

import android.app.Activity
import android.content.Intent
import app.core.PrefsStore
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity
import cloud.dalvetec.CloudTestSupport.await
import cloud.dalvetec.CloudTestSupport.context
import cloud.dalvetec.CloudTestSupport.folder
import cloud.dalvetec.CloudTestSupport.recording
import com.audioRec.pro2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.nio.file.Files

/** Google Drive (provider 1) against the stand-in server: connect, upload into the folder, rename, delete, disconnect. */
@RunWith(RobolectricTestRunner::class)
class DriveUploadTest {

    private val drive get() = CloudProvidersApi[1]!!
    private lateinit var screen: ActivityController<AutoUploadToCloudActivity>

    @Before
    fun setUp() {
        CloudTestSupport.prepare()
        // Signing out first makes connect() start from no account, so the settings screen launches
        // the sign-in.
        drive.signOut()
        connect()
    }

    /** The settings screen starts the sign-in; the stand-in sign-in screen's answer comes back to it. */
    private fun connect() {
        screen = Robolectric.buildActivity(AutoUploadToCloudActivity::class.java,
            Intent(context, AutoUploadToCloudActivity::class.java).putExtra("cloud_id", 1)).setup()
        val signIn = shadowOf(screen.get()).nextStartedActivityForResult
        // The started sign-in activity is built from the requested class and intent and run. Its
        // result code and intent are then handed back to the settings screen, as the platform
        // would.
        val answer = Robolectric.buildActivity(Class.forName(signIn.intent.component!!.className) as Class<Activity>, signIn.intent).setup().get()
        shadowOf(screen.get()).receiveResult(signIn.intent, shadowOf(answer).resultCode, shadowOf(answer).resultIntent)
        // Availability is polled because the connection is only checked after the result has been
        // handed back.
        assertTrue(await { drive.isAvailable(context) })
    }

    /** The file of that name in the app's Drive folder on the server, if any. */
    private fun onServer(name: String): File? {
        // The app's folder is the item whose metadata contains the quoted folder name; its
        // directory name is the folder id.
        val folderId = File(folder, "drive").listFiles()!!.firstOrNull { meta(it).contains("\"AudioRec Recordings\"") }?.name
            ?: return null
        // A match needs a file of that name in an item directory whose metadata mentions the
        // folder id, so copies elsewhere are ignored.
        return File(folder, "drive").listFiles()!!.map { File(it, name) }
            .firstOrNull { it.exists() && meta(it.parentFile).contains("\"$folderId\"") }
    }

    /** A file's metadata on the server; empty while the server is still writing or already removing it. */
    private fun meta(dir: File): String = runCatching { File(dir, ".meta").readText() }.getOrDefault("")

    private fun uploadsWhole(file: File) {
        CloudProvidersApi.enqueueUpload(context, file)
        // Length is awaited first since the server file may be partly written. Files.mismatch then
        // returns -1 only when every byte matches.
        assertTrue(await { onServer(file.name)?.length() == file.length() })
        assertEquals(-1L, Files.mismatch(file.toPath(), onServer(file.name)!!.toPath()))
    }

    @After
    fun tearDown() = CloudTestSupport.unlink()

    @Test
    fun connectedRecordingIsUploadedIntoTheFolder() {
        // connect() must also have stored the connected flag.
        assertTrue(PrefsStore.getInstance().getBoolean("DRIVE_APP_IS_CONNECTED", false))
        uploadsWhole(recording("Drive small.m4a", 40_000))
    }

    @Test
    fun fileOverFiveMegabytesGoesResumableAndArrivesWhole() {
        // 6 MiB + 777 = 6,292,233 bytes, above five megabytes.
        uploadsWhole(recording("Drive large.m4a", 6L * 1024 * 1024 + 777))
    }

    @Test
    fun onMobileDataTheDriveWifiSettingDecides() {
        // On mobile data with the Wi-Fi-only setting off the upload must still happen. The pending
        // row is added by hand and the upload scheduled directly.
        PrefsStore.getInstance().putBoolean("DRIVE_UPLOAD_ONLY_ON_WIFI_KEY", false)
        CloudTestSupport.network(null)
        val file = recording("Drive mobile.m4a", 3_000)
        CloudHelpers.addPendingUpload(file)
        CloudProvidersApi.scheduleUpload(context, true, false)
        assertTrue(await { onServer(file.name)?.length() == file.length() })
    }

    @Test
    fun renameAndDeleteFollowOnTheCloudCopy() {
        val file = recording("Drive rename.m4a", 4_000)
        uploadsWhole(file)
        CloudProvidersApi.renameFile(context, file, "Drive renamed.m4a")
        // The rename is done when the new name is on the server and the old one is gone.
        assertTrue(await { onServer("Drive renamed.m4a") != null && onServer(file.name) == null })
        CloudProvidersApi.deleteFile(context, File(file.parentFile, "Drive renamed.m4a"))
        assertTrue(await { onServer("Drive renamed.m4a") == null })
    }

    @Test
    fun disconnectRemovesTheStoredState() {
        // Set first so that its removal by disconnecting can be seen.
        PrefsStore.getInstance().putBoolean("DRIVE_DELETE_ON_CLOUD_TOO_KEY", true)
        val fragment = screen.get().supportFragmentManager.findFragmentByTag("cloud_fragment1")
        assertNotNull(fragment)
        // The menu choice goes straight to the Drive settings fragment, whose tag ends in the
        // provider id 1.
        fragment!!.onOptionsItemSelected(RoboMenuItem(R.id.disconnect_from_drive))
        assertFalse(drive.isAvailable(context))
        assertFalse(PrefsStore.getInstance().getBoolean("DRIVE_APP_IS_CONNECTED", false))
        assertFalse(PrefsStore.getInstance().getBoolean("DRIVE_DELETE_ON_CLOUD_TOO_KEY", false))
        // Disconnecting also finishes the settings screen.
        assertTrue(screen.get().isFinishing)
    }
}
