/*
 * Shows the settings screen for a single cloud provider, chosen by the "cloud_id" intent extra.
 * onCreate applies the stored light or dark theme before super.onCreate, sets the layout, and then
 * calls initCloudConfig. That method looks up the provider and closes the activity if none is
 * found. Otherwise it titles the action bar and adds the provider's settings fragment, unless a
 * fragment with the same tag is already there. The home button also closes the activity.
 */
package audiorec.com.gui.cloud.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import audiorec.com.gui.main.PresenterActivity
import com.audioRec.pro2.R
import app.core.PrefsStore
import app.files.AppUtils
import cloud.dalvetec.CloudProvidersApi
import app.cloud.drive.DriveSettingsFragment
import app.cloud.dropbox.DropBoxSettingsFragment

class AutoUploadToCloudActivity : PresenterActivity() {

    /**
     * Id 0 maps to the Dropbox settings fragment and id 1 to the Drive one, and any other id adds
     * nothing. The fragment gets the activity's intent extras as its arguments. Its tag,
     * "cloud_fragment" plus the id, is what initCloudConfig searches for before calling this.
     */
    private fun showFragment(providerId: Int) {
        val fragment: Fragment
        when (providerId) {
            0 -> fragment = DropBoxSettingsFragment()
            1 -> fragment = DriveSettingsFragment()
            else -> return
        }

        fragment.arguments = intent.extras

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.root_layout, fragment, "cloud_fragment" + providerId)
        fragmentTransaction.commit()
    }


    private fun initCloudConfig() {
        // A missing extra yields -1. When findProviderById gives null, the activity finishes
        // before touching the action bar or adding a fragment.
        val id = intent.getIntExtra("cloud_id", -1)
        val provider = CloudProvidersApi.findProviderById(id)
        if (provider == null) {
            finish()
            return
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = CloudProvidersApi.findProviderById(provider.providerId)?.name
        // After a recreation the restored fragment is already there.
        if (supportFragmentManager.findFragmentByTag("cloud_fragment" + provider.providerId) == null) {
            showFragment(provider.providerId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so the views created afterwards use it. A
        // value of 1 selects the dark theme and any other value the default one, and
        // AppUtils.getProFlag supplies the value when no preference is stored.
        val theme = PrefsStore.getInstance().getInt("selected_theme_key", AppUtils.getProFlag("pro2"))
        when (theme) {
            1 -> setTheme(R.style.AppTheme_Dark)
            else -> setTheme(R.style.AppTheme)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_config)
        initCloudConfig()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    companion object {

    }
}
