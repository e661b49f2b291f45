/*
 * Runs Dropbox uploads end to end against the local server, which stores each file flat under its
 * name in the dropbox folder. setUp signs out, starts the Dropbox sign-in and connects through the
 * settings screen, so every test begins linked. Tests enqueue recordings and poll the server
 * folder and the pending table. Others cover listener callbacks, a cancelled upload, the history
 * dialog and adapter, and a recreated settings screen.
 */
package cloud.dalvetec

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.cloud.dropbox.DropBoxClient
import app.cloud.dropbox.DropBoxSettingsFragment
import app.cloud.dropbox.DropBoxUploadTask
import app.cloud.history.CloudHistoryAdapter
import app.core.PrefsStore
import app.recorder.db.Database
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity
import com.audioRec.pro2.R
import com.dropbox.core.android.Auth
import cloud.dalvetec.CloudTestSupport.await
import cloud.dalvetec.CloudTestSupport.context
import cloud.dalvetec.CloudTestSupport.folder
import cloud.dalvetec.CloudTestSupport.recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Dropbox (provider 0) against the stand-in server, from connect to upload, rename and delete. */
@RunWith(RobolectricTestRunner::class)
class DropBoxUploadTest {

    /**
     * Provider 0 is cast to DropBoxClient, so any other client in that slot fails with a cast
     * error on first use.
     */
    private val dropbox get() = CloudProvidersApi[0] as DropBoxClient

    @Before
    fun setUp() {
        CloudTestSupport.prepare()
        dropbox.signOut()
        // The sign-in is started before the screen opens, so connect() has a sign-in to return
        // from.
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY")
        connect()
    }

    /** The settings screen's connect path: sign-in started, then the token stored on return. */
    private fun connect() {
        val controller = Robolectric.buildActivity(AutoUploadToCloudActivity::class.java,
            Intent(context, AutoUploadToCloudActivity::class.java).putExtra("cloud_id", 0)).setup()
        // A pause and resume is the return from sign-in, on which the screen stores the token.
        controller.pause().resume()
        assertTrue(dropbox.isAvailable(context))
        // The screen is destroyed so it does not outlive connect().
        controller.pause().stop().destroy()
    }

    private fun onServer(name: String) = File(folder, "dropbox/$name")

    @After
    fun tearDown() = CloudTestSupport.unlink()

    @Test
    fun enqueuedRecordingIsUploadedWithTheSameBytes() {
        val file = recording("Dropbox small.m4a", 50_000)
        CloudProvidersApi.enqueueUpload(context, file)
        assertTrue(await { onServer(file.name).length() == file.length() })
        assertEquals(-1L, Files.mismatch(file.toPath(), onServer(file.name).toPath()))
        // A finished upload also removes its row from the pending table.
        assertTrue(await { CloudTestSupport.pendingCount() == 0 })
    }

    @Test
    fun deleteAfterUploadWithNoRecordingsListLoadedStillCountsAsUploaded() {
        // With local delete on, the upload must still leave one history row and no pending row.
        PrefsStore.getInstance().putBoolean("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", true)
        val file = recording("Dropbox delete local.m4a", 2_000)
        CloudProvidersApi.enqueueUpload(context, file)
        assertTrue(await { Database.getInstance().countRows("drive_uploaded_history", "_id") == 1 })
        assertEquals(0, CloudTestSupport.pendingCount())
    }

    @Test
    fun historyListsTheUpload() {
        val file = recording("Dropbox history.m4a", 1_000)
        CloudProvidersApi.enqueueUpload(context, file)
        // Also waits for the pending row to clear, so the history holds the finished upload when
        // the screen opens.
        assertTrue(await { onServer(file.name).exists() && CloudTestSupport.pendingCount() == 0 })
        val screen = Robolectric.buildActivity(AutoUploadToCloudActivity::class.java,
            Intent(context, AutoUploadToCloudActivity::class.java).putExtra("cloud_id", 0)).setup().get()
        screen.findViewById<Button>(R.id.dropBoxHistoryButton).performClick()
        CloudTestSupport.settle()
        // The history button shows a dialog fragment tagged upload_history_dialog. Its list may
        // fill after it shows, so the check below polls.
        val dialog = (screen.supportFragmentManager.findFragmentByTag("upload_history_dialog") as DialogFragment).dialog!!
        val list = dialog.findViewById<ListView>(R.id.listView)
        assertTrue(await { list.adapter.count == 1 && list.adapter.getItem(0) is CloudAccountState })
        assertEquals(file.absolutePath, (list.adapter.getItem(0) as CloudAccountState).filePath)
    }

    @Test
    fun fileOverTheChunkSizeGoesThroughASessionAndArrivesWhole() {
        // 150 MiB + 12,345 = 157,298,745 bytes, a size that is not a whole number of MiB.
        val file = recording("Dropbox large.m4a", 150L * 1024 * 1024 + 12_345)
        CloudProvidersApi.enqueueUpload(context, file)
        assertTrue(await { onServer(file.name).length() == file.length() })
        assertEquals(-1L, Files.mismatch(file.toPath(), onServer(file.name).toPath()))
        // Both copies are removed so the large file stays neither in the recordings folder nor in
        // the server folder that lasts the whole run.
        file.delete()
        onServer(file.name).delete()
    }

    @Test
    fun renameAndDeleteFollowOnTheCloudCopy() {
        val file = recording("Dropbox rename.m4a", 2_000)
        CloudProvidersApi.enqueueUpload(context, file)
        assertTrue(await { onServer(file.name).exists() })
        CloudProvidersApi.renameFile(context, file, "Dropbox renamed.m4a")
        assertTrue(await { onServer("Dropbox renamed.m4a").exists() && !onServer(file.name).exists() })
        CloudProvidersApi.deleteFile(context, File(file.parentFile, "Dropbox renamed.m4a"))
        assertTrue(await { !onServer("Dropbox renamed.m4a").exists() })
    }

    @Test
    fun deleteReachesACloudCopyBeforeAnyUploadOfThisRun() {
        val file = recording("Dropbox earlier.m4a", 1_000)
        // The copy is placed on the server directly, with no upload in this run, so the delete
        // cannot rely on a record of one.
        file.copyTo(onServer(file.name))
        CloudProvidersApi.deleteFile(context, file)
        assertTrue(await { !onServer(file.name).exists() })
    }

    @Test
    fun disconnectTellsTheListenersItDisconnected() {
        val heard = ArrayList<String>()
        val listener = object : CloudProviderListener {
            override fun onConnected(cloudProvider: CloudProvider) { heard.add("connected") }
            override fun onDisconnected(cloudProvider: CloudProvider) { heard.add("disconnected") }
        }
        dropbox.addListener(listener)
        dropbox.signOut()
        dropbox.removeListener(listener)
        // Signing out tells the listener exactly once, as disconnected.
        assertEquals(listOf("disconnected"), heard)
        assertFalse(dropbox.isAvailable(context))
    }

    @Test
    fun withoutConnectionItStaysPendingUntilTheNextConnectivityChange() {
        // With no network, the enqueued upload must stay pending with nothing on the server.
        CloudTestSupport.network(false)
        val file = recording("Dropbox offline.m4a", 3_000)
        CloudProvidersApi.enqueueUpload(context, file)
        CloudTestSupport.settle()
        assertFalse(onServer(file.name).exists())
        assertEquals(1, CloudTestSupport.pendingCount())
        // network(true) informs the registered callbacks, and the upload is then scheduled again
        // directly.
        CloudTestSupport.network(true)
        CloudProvidersApi.scheduleUpload(context, true, true)
        assertTrue(await { onServer(file.name).length() == file.length() })
    }

    @Test
    fun cancelledUploadPutsEveryLoadedRecordingBackToPending() {
        listOf("Dropbox a.m4a", "Dropbox b.m4a", "Dropbox c.m4a").forEach { CloudHelpers.addPendingUpload(recording(it, 1_000)) }
        // cancel() cancels runBlocking's own job, so the upload starts in a cancelled coroutine;
        // runCatching swallows the CancellationException runBlocking then throws. All three loaded
        // recordings must be back to pending.
        runCatching { runBlocking { cancel(); DropBoxUploadTask(null).upload(false) } }
        assertEquals(3, CloudTestSupport.pendingCount())
    }

    @Test
    fun aListenerMayLeaveFromItsCallbackAndHearsTheSignIn() {
        val heard = ArrayList<String>()
        // The link from setUp is dropped before the listener joins, so the first event it can hear
        // is the sign-in from connect().
        dropbox.signOut()
        dropbox.addListener(object : CloudProviderListener {
            // Each callback removes the listener while it is being called, which must not break
            // the dispatch.
            override fun onConnected(cloudProvider: CloudProvider) { heard.add("connected"); cloudProvider.removeListener(this) }
            override fun onDisconnected(cloudProvider: CloudProvider) { heard.add("disconnected"); cloudProvider.removeListener(this) }
        })
        connect()
        assertEquals(listOf("connected"), heard)
    }

    @Test
    fun historyRowsAndThePlaceholderAreNotRecycledIntoEachOther() {
        // An empty anonymous subclass gives a plain list whose items and callback the test drives
        // directly.
        val uploads = object : CloudFileList() {}
        val list = ListView(context).apply { adapter = CloudHistoryAdapter(context, uploads) }
        fun row(): TextView? {
            // Measuring at 480 by 800 and laying out makes the ListView create its visible
            // children. Child 0 is then either the placeholder or the first history row.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
            // Only history rows have historyName_TextView, so null means the placeholder is shown.
            return list.getChildAt(0).findViewById(R.id.historyName_TextView)
        }
        uploads.fireCallback()
        assertNull(row())
        uploads.addItem(CloudAccountState().apply { filePath = "Dropbox one.m4a"; uploaded = true })
        uploads.fireCallback()
        // Going from empty to one row and back makes the adapter hand back views of both kinds. A
        // view reused as the wrong kind would give a wrong null or text here.
        assertEquals("Dropbox one.m4a", row()!!.text.toString())
        uploads.items.clear()
        uploads.fireCallback()
        assertNull(row())
    }

    @Test
    fun recreatedSettingsScreenKeepsOneSettingsFragment() {
        val controller = Robolectric.buildActivity(AutoUploadToCloudActivity::class.java,
            Intent(context, AutoUploadToCloudActivity::class.java).putExtra("cloud_id", 0)).setup()
        // recreate() restores fragments from saved state and runs onCreate again, so a fragment
        // added on every create would appear twice.
        controller.recreate()
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is DropBoxSettingsFragment })
    }
}
