package audiorec.com.gui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.billing.BillingHelper
import app.broadcasts.DialogReceiver
import app.broadcasts.ErrorsBroadcastReceiver
import app.broadcasts.LowStorageReceiver
import app.core.PrefsStore
import app.dialogs.ChangeThemeDialog
import app.dialogs.ErrorDialog
import app.dialogs.MessageDialog
import app.dialogs.LowStorageDialog
import app.files.AppUtils
import app.notifications.RecordingFileManager
import app.player.PlaybackCallback
import audiorec.com.audioreccommons.data.errors.RecordingError
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.gain.GainDialogFragment
import audiorec.com.gui.playback.ui.fragment.PlayerFragment
import audiorec.com.gui.recorder.RecorderFragment
import audiorec.com.gui.recorder.RecordingController
import com.android.billingclient.api.Purchase
import com.audioRec.pro2.R

/**
 * The main screen: a drawer, a toolbar and a pager with the recorder (page 0) and the player
 * (page 1). The presenter does the work; this class joins the views, receivers and results to it.
 */
class AudioRecActivity : PresenterActivity(), AudioRecActivityView, RecorderFragment.RecorderListener,
        PlaybackCallback {

    var playerFragment: PlayerFragment? = null
        private set
    var recorderFragment: RecorderFragment? = null
        private set
    private lateinit var viewPager: ViewPager

    private val dialogReceiver = DialogReceiver()
    private val lowStorageReceiver = LowStorageReceiver()
    private val errorsReceiver = ErrorsBroadcastReceiver()

    private val audioRecPresenter: AudioRecPresenter
        get() = presenter as AudioRecPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only 0 and 1 switch the theme; any other value keeps the manifest's theme.
        when (PrefsStore.getInstance(this).getInt("selected_theme_key", AppUtils.getProFlag("pro2"))) {
            0 -> setTheme(R.style.AppTheme_NoActionBar_SolidStatusBar)
            1 -> setTheme(R.style.AppTheme_Dark_NoActionBar_SolidStatusBar)
        }
        // Both are needed before super.onCreate: the presenter's onCreate restores the purchases.
        val audioRecPresenter = AudioRecPresenter(this)
        presenter = audioRecPresenter
        purchaseManager = BillingHelper(this, audioRecPresenter.listener)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_rec)
        setSupportActionBar(findViewById<Toolbar>(R.id.acb_toolbar))
        // The drawer toggle and the drawer's item listener are wired here.
        audioRecPresenter.onRestoreState(savedInstanceState)

        viewPager = findViewById<ViewPager>(R.id.viewPager)!!
        viewPager.adapter = MainPagerAdapter(supportFragmentManager)

        val broadcastManager = LocalBroadcastManager.getInstance(this)
        dialogReceiver.setCallback(this)
        broadcastManager.registerReceiver(dialogReceiver, IntentFilter("AUDIO_REC_DIALOG"))
        lowStorageReceiver.setCallback(this)
        broadcastManager.registerReceiver(lowStorageReceiver, IntentFilter("ACTION_LOW_STORAGE"))
        errorsReceiver.setCallback(this)
        broadcastManager.registerReceiver(errorsReceiver, IntentFilter("AUDIO_REC_ERRORS"))

        handleIntent(intent)
        if (savedInstanceState == null) {
            audioRecPresenter.checkCloudConnection()
        }
    }

    override fun onDestroy() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(dialogReceiver)
        broadcastManager.unregisterReceiver(lowStorageReceiver)
        broadcastManager.unregisterReceiver(errorsReceiver)
        dialogReceiver.clearCallback()
        lowStorageReceiver.clearCallback()
        errorsReceiver.clearCallback()
        super.onDestroy()
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is RecorderFragment) {
            recorderFragment = fragment
            fragment.setRecordingListener(this)
        } else if (fragment is PlayerFragment) {
            playerFragment = fragment
            fragment.recordingListener = this
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            "action_open_player_fragment" -> viewPager.currentItem = 1
            "call_from_widget_to_stop_recording_and_show_rename_dialog" -> {
                // The recorder page shows the rename dialog for the file the stop adds. The stop is
                // posted: on a cold start the pager creates the page, which then listens, as it lays out.
                viewPager.currentItem = 0
                viewPager.post { RecordingController.getInstance().stopRecording() }
            }
            "low_storage_space_action" -> onLowStorage()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.theme_menu_item) {
            showDialog(ChangeThemeDialog(), "change_theme_dialog")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            2 -> audioRecPresenter.importSelectedFiles(data)
            3 -> {
                // The picker returns several files as clip data, or a single one as data.
                val uris = ArrayList<Uri>()
                val clipData = data?.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i).uri?.let { uris.add(it) }
                    }
                } else {
                    data?.data?.let { uris.add(it) }
                }
                if (uris.isNotEmpty()) {
                    audioRecPresenter.importRecordings(uris.toTypedArray())
                }
            }
        }
    }

    override fun onBackPressed() {
        // The presenter's drawer helpers: is the drawer open, then close it.
        if (audioRecPresenter.isDrawerOpen(GravityCompat.START)) {
            audioRecPresenter.closeDrawer(GravityCompat.START)
            return
        }
        if (viewPager.currentItem == 0 && recorderFragment?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onPurchasesUpdated(purchases: MutableList<out Purchase>) {
        audioRecPresenter.onPurchasesUpdated(purchases)
    }

    private fun showDialog(dialog: DialogFragment, tag: String) {
        if (!isFinishing && !supportFragmentManager.isStateSaved) {
            dialog.show(supportFragmentManager, tag)
        }
    }

    //region AudioRecActivityView
    override fun onLowStorage() {
        showDialog(LowStorageDialog.newInstance(getString(R.string.low_disk_space_title),
                getString(R.string.low_disk_space_body)), "low_storage_dialog")
    }

    override fun onError(error: RecordingError?) {
        showDialog(ErrorDialog.newInstance(error?.userMessage), "error_dialog")
    }

    override fun show(title: String, message: String, type: Int) {
        if (type == 1236) {
            showDialog(GainDialogFragment.newInstance(), "gain_dialog")
        } else {
            showDialog(MessageDialog.newInstance(title, message), "message_dialog")
        }
    }

    override fun onResult(dialog: DialogInterface?, which: Int, dialogId: MessageDialog.DialogIdHolder.DialogId?) {
    }
    //endregion

    //region RecorderFragment.RecorderListener
    override fun onAppendRequested() {
        viewPager.currentItem = 0
    }

    override fun onStoragePermissionGranted() {
        RecordingFileManager.getInstance().startLoading()
    }

    override fun onRecordingCreated(recordingFile: RecordingFile) {}

    override fun onRecordingsReloaded() {}

    override fun onRecordingRemoved(recordingFile: RecordingFile) {}

    override fun onRecordingChanged(recordingFile: RecordingFile) {}

    override fun onShowRecordings() {
        viewPager.currentItem = 1
    }

    override fun onPlayRecording(recordingFile: RecordingFile) {
        viewPager.currentItem = 1
        playerFragment?.playRecording(recordingFile)
    }

    override fun onTrimRecording(recordingFile: RecordingFile) {
        playerFragment?.openTrimmer(recordingFile)
    }

    override fun onSetAsRingtone(recordingFile: RecordingFile) {
        playerFragment?.setRingtone(recordingFile)
    }
    //endregion

    //region PlaybackCallback: the player's record, import and play requests
    override fun openRecorder() {
        viewPager.currentItem = 0
    }

    override fun importRecordings() {
        audioRecPresenter.pickRecordingsToImport()
    }

    override fun playRecording(file: RecordingFile) {
        playerFragment?.playRecording(file)
    }
    //endregion
}
