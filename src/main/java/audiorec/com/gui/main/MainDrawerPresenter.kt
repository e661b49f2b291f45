/*
 * Wires the main screen's navigation drawer. It links an ActionBarDrawerToggle to the toolbar and
 * DrawerLayout, sends menu taps to activities, dialogs and pickers, and fills the drawer header
 * with cloud account details. Views are looked up lazily, so nothing touches the layout until a
 * lifecycle callback first needs it. setupDrawer runs from onRestoreState and updateDrawerHeader
 * runs from onResume. The toggle is re-synced in onPostCreate and onConfigurationChanged and
 * detached in onDestroy. Header clicks open auto-upload settings for the provider that is found,
 * or a provider chooser when none is found.
 */
package audiorec.com.gui.main

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity
import audiorec.com.gui.cloud.ui.ProviderChooserSheet
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity
import audiorec.com.gui.fileSelection.FileSelectionActivity
import audiorec.com.gui.settings.SettingsActivity
import audiorec.com.gui.settings.aboutUs.AboutUsActivity
import app.billing.ShopDialogLauncher
import app.files.AppUtils
import app.notifications.RecordingPaths
import app.recorder.ErrorReport
import cloud.dalvetec.CloudProvidersApi
import com.audioRec.pro2.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainDrawerPresenter(mActivity: AudioRecActivity) : ActivityPresenter<AudioRecActivity>(mActivity) {

    /**
     * The lazy lookup defers findViewById until first use, after the activity has set its content
     * view; toolbar is nullable because no !! is applied.
     */
    private val toolbar by lazy { mActivity.findViewById<Toolbar>(R.id.acb_toolbar) }
    /**
     * The !! makes a missing drawer_layout fail with a NullPointerException at first access.
     */
    private val drawerLayout by lazy { mActivity.findViewById<DrawerLayout>(R.id.drawer_layout)!! }
    /**
     * Built once and shared by setupDrawer, onPostCreate, onConfigurationChanged and onDestroy, so
     * the same instance is added and later removed as a drawer listener.
     */
    private val drawerToggle by lazy {
        ActionBarDrawerToggle(
            mActivity, drawerLayout, toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
    }

    private val navigationView by lazy { mActivity.findViewById<NavigationView>(R.id.nav_view)!! }
    // The drawer header is a LinearLayout holding the icon, the title and the subtitle
    private val headerTitle by lazy { (navigationView.getHeaderView(0) as LinearLayout).getChildAt(1) as TextView }
    /**
     * These indices rely on the child order icon, title, subtitle; reordering the header layout
     * would make these casts throw ClassCastException.
     */
    private val headerSubtitle by lazy { (navigationView.getHeaderView(0) as LinearLayout).getChildAt(2) as TextView }
    private val headerIcon by lazy { (navigationView.getHeaderView(0) as LinearLayout).getChildAt(0) as ImageView }
    /**
     * Kept as a single instance so importRecordings can reuse its startImportPicker.
     */
    private val navigationListener = DrawerItemSelectedListener()

    /**
     * Maps menu item ids to actions; an id not listed runs no action but still closes the drawer.
     */
    inner class DrawerItemSelectedListener : NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.import_recordings -> startImportPicker()
                R.id.export_recordings -> openFileSelection()
                R.id.nav_shop -> openShop()
                R.id.nav_settings -> openSettings()
                R.id.nav_share_audiorec -> shareApp()
                R.id.nav_rate_us -> openRateUs()
                R.id.nav_recs_folder -> openRecordingsFolder()
                R.id.nav_about -> openAboutUs()
            }

            // The drawer closes after every selection, including ids not handled above.
            drawerLayout.closeDrawer(GravityCompat.START)
            // Returning true tells NavigationView to show the item as selected.
            return true
        }

        private fun openAboutUs() {
            val startIntent = Intent(activity, AboutUsActivity::class.java)
            activity.startActivity(startIntent)
        }

        private fun openFileSelection() {
            val intent = Intent(activity, FileSelectionActivity::class.java)
            activity.startActivityForResult(intent, 2)
        }

        private fun openRateUs() {
            // Each pair of URLs picks the listing for the pro or the regular package, based on the
            // same isProPackage check.
            val marketUrl = if (AppUtils.isProPackage("pro2")) {
                "market://details?id=com.audioRec.pro2"
            } else {
                "market://details?id=com.audioRec"
            }
            val playStoreUrl = if (AppUtils.isProPackage("pro2")) {
                "http://play.google.com/store/apps/details?id=com.audioRec.pro2"
            } else {
                "http://play.google.com/store/apps/details?id=com.audioRec"
            }

            // The market scheme needs a store app to handle it; if none is installed,
            // startActivity throws ActivityNotFoundException and the web listing is opened
            // instead.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
            }
        }

        private fun openRecordingsFolder() {
            val startIntent = Intent(activity, ARFileExplorerActivity::class.java)
            // Two extras go to the explorer: SET_RESULT_FOR_PARENT set to false, and StartPathKey
            // holding the recording directory's absolute path.
            startIntent.putExtra(
                "SET_RESULT_FOR_PARENT",
                false
            )
            val recordingsDir = RecordingPaths.getInstance().recordingDir
            startIntent.putExtra(
                "StartPathKey",
                recordingsDir.absolutePath
            )

            activity.startActivity(startIntent)
        }

        private fun openSettings() {
            val startIntent = Intent(activity, SettingsActivity::class.java)
            activity.startActivity(startIntent)
        }

        private fun shareApp() {
            val appShareUrl = if (AppUtils.isProPackage("pro2")) {
                "http://play.google.com/store/apps/details?id=com.audioRec.pro2"
            } else {
                "http://play.google.com/store/apps/details?id=com.audioRec"
            }

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, appShareUrl)
            sendIntent.type = "text/plain"
            // Any exception from starting the chooser is logged and swallowed; the share report is
            // sent only if the chooser started without throwing.
            try {
                activity.startActivity(
                    Intent.createChooser(
                        sendIntent,
                        activity.getString(R.string.share_audiorec)
                    )
                )
                AppUtils.report(ErrorReport("promotion", "share", "share"))
            } catch (e: Exception) {
                Log.e(javaClass.name, e.message, e)
            }
        }

        private fun openShop() {
            // show can throw, for example IllegalStateException once the activity has saved its
            // state; the catch only logs, so no dialog appears.
            val shopDialog: DialogFragment = ShopDialogLauncher()
            try {
                shopDialog.show(activity.supportFragmentManager, "shop_dialog_fragment")
            } catch (e: Exception) {
                Log.e("AudioRecActPresenter", e.message, e)
            }
        }

        // Public so importRecordings can open the picker from outside the drawer;
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        fun startImportPicker() {
            val filePick = Intent(Intent.ACTION_GET_CONTENT).also {
                it.addCategory(Intent.CATEGORY_OPENABLE)
            }

            filePick.type = "audio/*"
            // EXTRA_ALLOW_MULTIPLE exists only from API 18, so on older versions one file at a
            // time can be picked.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                filePick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            activity.startActivityForResult(
                Intent.createChooser(filePick, "Choose a file"),
                3
            )
        }
    }

    inner class DrawerHeaderClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The provider is looked up at click time, so the choice reflects the current sign-in
            // state, not the state when the header was drawn.
            val provider = CloudProvidersApi.findAvailableProvider(activity)

            if (provider != null) {
                val cloudInfoIntent = Intent(activity, AutoUploadToCloudActivity::class.java)
                cloudInfoIntent.putExtra("cloud_id", provider.providerId)
                activity.startActivity(cloudInfoIntent)
            } else {
                ProviderChooserSheet().show(activity.supportFragmentManager, "cloud_dialog_fragment")
            }
        }
    }

    /**
     * Refreshes the header on each resume, so account changes made in other screens show when the
     * user returns.
     */
    override fun onResume() {
        updateDrawerHeader()

        super.onResume()
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)
        // Drawer listeners are attached here, after the base class has handled the saved state.
        setupDrawer()
    }

    @SuppressLint("CheckResult")
    fun updateDrawerHeader() {
        val provider = CloudProvidersApi.findAvailableProvider(activity)

        if (provider != null) {
            // The account name and photo are fetched on a background dispatcher and applied on
            // Main; the isDestroyed/isFinishing check keeps views and Glide untouched once the
            // activity is gone, since this coroutine is not tied to its lifecycle.
            GlobalScope.launch(Dispatchers.Default) {
                try {
                    val accountName = provider.getAccountName()
                    val accIcon = provider.getAccountPhotoUri()

                    withContext(Dispatchers.Main) {
                        if (!activity.isDestroyed && !activity.isFinishing) {
                            headerTitle.text = accountName
                            headerSubtitle.text = activity.getString(R.string.tap_to_open_settings)

                            // Uri.EMPTY means there is no photo, so the bundled person icon is
                            // loaded instead; Glide accepts either a resource id or a Uri.
                            val headerIconSource = if (accIcon == Uri.EMPTY)
                                R.drawable.person_icon else accIcon

                            Glide.with(activity)
                                .load(headerIconSource)
                                .apply(RequestOptions.circleCropTransform())
                                .into(headerIcon)
                        }
                    }

                } catch (e: Exception) {
                    // A failure in either provider call or in the UI update is only logged, and
                    // the header keeps its previous content.
                    Log.e(TAG, e.message, e)
                }
            }
        } else {
            // With no provider, the header is filled at once with the disabled text and the
            // default icon.
            headerTitle.text = activity.getString(R.string.sync_disabled)
            headerSubtitle.text = activity.getString(R.string.tap_to_enable)
            Glide.with(activity)
                .load(R.drawable.person_icon)
                .apply(RequestOptions.circleCropTransform())
                .into(headerIcon)
        }

        // Listeners are set in both branches before any background fetch finishes, so taps work at
        // once; each call replaces the previous listener.
        val clickListener = DrawerHeaderClickListener()
        headerTitle.setOnClickListener(clickListener)
        headerSubtitle.setOnClickListener(clickListener)
    }

    private fun setupDrawer() {
        drawerLayout.addDrawerListener(drawerToggle)
        // syncState aligns the toggle's indicator with the drawer's current open or closed state.
        drawerToggle.syncState()
        navigationView.setNavigationItemSelectedListener(navigationListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the same toggle instance that setupDrawer added.
        drawerLayout.removeDrawerListener(drawerToggle)
    }

    override fun onPostCreate() {
        super.onPostCreate()
        // Syncing again after post-create matches the indicator to the drawer state restored by
        // then.
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Lets the toggle refresh its indicator after a rotation or other configuration change.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * Opens the same audio picker as the drawer's import item.
     */
    fun importRecordings() {
        navigationListener.startImportPicker()
    }

    companion object {
        /**
         * Used as the log tag in updateDrawerHeader.
         */
        private val TAG = MainDrawerPresenter::class.simpleName!!
    }

    /**
     * Passes through to drawerLayout so other code can close the drawer or query its state without
     * holding the DrawerLayout; gravity is a value such as GravityCompat.START.
     */
    fun closeDrawer(gravity: Int) {
        drawerLayout.closeDrawer(gravity)
    }

    fun isDrawerOpen(gravity: Int): Boolean {
        return drawerLayout.isDrawerOpen(gravity)
    }
}
