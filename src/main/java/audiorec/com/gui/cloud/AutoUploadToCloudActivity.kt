/*
 * Lets the user pick a cloud provider from a toolbar spinner and shows that provider's settings
 * fragment below it. onCreate applies the saved theme, inflates the layout and calls setupViews,
 * which fills the spinner from CloudProvidersApi.providers and preselects the stored provider.
 * Each selection writes the provider id to PrefsStore under CLOUD_SELECTED_PROVIDER_KEY and swaps
 * the fragment, so the stored id and the visible fragment stay in step.
 */
package audiorec.com.gui.cloud

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.cloud.drive.DriveSettingsFragment
import app.cloud.dropbox.DropBoxSettingsFragment
import app.core.PrefsStore
import app.files.AppUtils
import audiorec.com.gui.main.PresenterActivity
import cloud.dalvetec.CloudProvider
import cloud.dalvetec.CloudProvidersApi
import com.audioRec.pro2.R

/**
 * Activity to configure an cloud provider
 */
class AutoUploadToCloudActivity : PresenterActivity() {

    /**
     * The value maps to a fragment (0 DropBoxSettingsFragment, 1 DriveSettingsFragment), and any
     * other value leaves the current fragment in place. The intent extras become the fragment's
     * arguments, and replace keeps a single settings fragment in root_layout.
     */
    private fun showFragment(position: Int) {
        var fragment: Fragment? = null

        when (position) {
            0 -> fragment = DropBoxSettingsFragment()
            1 -> fragment = DriveSettingsFragment()
        }

        if (fragment == null)
            return

        val bundle = intent.extras
        fragment.arguments = bundle

        val trans = supportFragmentManager.beginTransaction()
        trans.replace(R.id.root_layout, fragment, "cloud_fragment" + position)
        trans.commit()
    }

    /**
     * The stored id defaults to -1 when none was saved, and when no provider matches it the first
     * spinner entry, index 0, is used.
     */
    private fun selectedProviderIndex(): Int {
        val activeProvider = CloudProvidersApi.findProviderById(PrefsStore.getInstance().getInt("CLOUD_SELECTED_PROVIDER_KEY", -1)) ?: return 0

        return CloudProvidersApi.providers.indexOf(activeProvider)
    }

    private fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.acb_toolbar)
        toolbar.visibility = View.VISIBLE
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val spinner = findViewById<Spinner>(R.id.acb_spinner)
        // Drop-down rows reuse convertView when one is given and always get black text, whatever
        // theme is active.
        val spinnerArrayAdapter = object : ArrayAdapter<CloudProvider>(this@AutoUploadToCloudActivity, R.layout.spinner_drop_down, CloudProvidersApi.providers) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view: View? = convertView
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
                }

                if (view is TextView) {
                    view.text = getItem(position)!!.toString()
                    view.setTextColor(AppUtils.getColorCompat(android.R.color.black))
                }

                return view!!
            }
        }
        spinner.adapter = spinnerArrayAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // This also fires for the initial setSelection, so opening the screen stores the
                // provider and shows its fragment without any user input.
                val provider = spinnerArrayAdapter.getItem(position) ?: return

                PrefsStore.getInstance().putInt("CLOUD_SELECTED_PROVIDER_KEY", provider.providerId)
                showFragment(provider.providerId)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        spinner.setSelection(selectedProviderIndex())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A stored theme of 1 selects the dark theme and any other value selects the light one;
        // the default when nothing is stored comes from AppUtils.getProFlag.
        val appTheme = PrefsStore.getInstance().getInt("selected_theme_key", AppUtils.getProFlag("pro2"))

        if (appTheme != 1) {
            setTheme(R.style.AppTheme_NoActionBar_SolidStatusBar)
        } else {
            setTheme(R.style.AppTheme_Dark_NoActionBar_SolidStatusBar)
        }

        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // the chosen theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_config)

        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            // The toolbar's up button closes the activity.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
