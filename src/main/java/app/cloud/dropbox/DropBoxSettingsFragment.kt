/*
 * Runs the Dropbox settings screen: it links the account, mirrors the client's upload options into
 * three checkboxes and writes the user's changes back to PrefsStore. connectionStatus carries the
 * login flow across the lifecycle. It is saved in onSaveInstanceState and restored in
 * onCreateView, so a fragment recreated while waiting for the login (2) still reads the token in
 * onResume. onResume finishes that login, shows an already linked account, or starts a new link
 * attempt through setupListeners and checkConnection.
 */
package app.cloud.dropbox

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.dropbox.core.android.Auth
import app.core.PrefsStore
import app.resource.ids.ResourceIds
import cloud.dalvetec.CloudProvidersApi
import audiorec.com.gui.cloud.ui.UploadHistoryDialog
import app.dialogs.CallbackDialog
import app.dialogs.MessageDialog
import com.audioRec.pro2.R

class DropBoxSettingsFragment : Fragment() {

    /**
     * Provider id 0 must resolve to a DropBoxClient, otherwise this cast fails when the fragment
     * is constructed.
     */
    private var dropBoxClient : DropBoxClient = CloudProvidersApi.findProviderById(0) as DropBoxClient
    // -1: not checked yet, 0: connected, 1: not available, 2: waiting for the Dropbox login result
    private var connectionStatus = -1

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("conn_status", connectionStatus)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        inflater!!.inflate(R.menu.menu_google_drive, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item!!.itemId == R.id.disconnect_from_drive) {
            dropBoxClient.signOut()
            disconnect()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The disconnect item is shown only while the client reports an available account, and
        // showConnected invalidates the menu so this runs again after linking.
        menu?.findItem(R.id.disconnect_from_drive)?.isVisible = dropBoxClient.isAvailable(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        connectionStatus = savedInstanceState?.getInt("conn_status", connectionStatus) ?: connectionStatus
        return inflater.inflate(R.layout.fragment_dropbox, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onStart() {
        super.onStart()
        // The preference defaults to true, so an upload is queued here only after the user has
        // turned Wi-Fi-only off.
        if (!PrefsStore.getInstance(context).getBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", true)) {
            CloudProvidersApi.enqueueUpload(activity!!, null)
        }
    }

    override fun onResume() {
        super.onResume()
        if (connectionStatus == 2) {
            // A null token means the login did not complete, so the activity is closed. Otherwise
            // the token is stored under DROP_BOX_AUTH_TOKEN2 and the account is shown as connected
            // with a toast.
            Auth.getOAuth2Token()?.let {
                PrefsStore.getInstance(context).putString("DROP_BOX_AUTH_TOKEN2", it)
                showConnected(true)
            } ?: activity?.finish()
        } else if (dropBoxClient.isAvailable(context!!)) {
            showConnected(false)
        }
        setupListeners()
    }

    private fun checkConnection() {
        connectionStatus = dropBoxClient.connectAccount(context!!)
        // Any other result, such as 2 for a started login, is only stored, so the next onResume
        // picks up the login result.
        when (connectionStatus) {
            0 -> showConnected(true)
            1 -> activity?.finish()
        }
    }

    private fun showConnected(showToast: Boolean) {
        activity!!.invalidateOptionsMenu()
        // Setting 0 also ends the waiting state, so a later onResume does not read the OAuth token
        // again.
        connectionStatus = 0
        // On the first resume the checkboxes are set here before setupListeners attaches their
        // listeners, so these assignments neither write preferences nor show the warning dialog.
        requireView().findViewById<CheckBox>(ResourceIds.uploadOverWiFiCheckBox).isChecked = dropBoxClient.requiresWifi()
        requireView().findViewById<CheckBox>(ResourceIds.deleteLocalFileAfterUploadCheckBox).isChecked = dropBoxClient.shouldDeleteLocalAfterUpload()
        requireView().findViewById<CheckBox>(ResourceIds.deleteOnCloudTooCheckBox).isChecked = dropBoxClient.shouldDeleteOnCloudToo()
        if (showToast) {
            Toast.makeText(activity, getString(R.string.upload_to_cloud_message, getString(R.string.dropbox)), Toast.LENGTH_LONG).show()
        }
    }

    private fun setupListeners() {
        // The link attempt starts only while no account is available and the status is still
        // unchecked (-1).
        if (!dropBoxClient.isAvailable(context!!) && connectionStatus == -1) {
            checkConnection()
        }
        requireView().findViewById<TextView>(ResourceIds.advancedTextView)!!.setOnClickListener {
            requireView().findViewById<TextView>(ResourceIds.advancedTextView).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.deleteLocalFileAfterUploadTitleView).visibility = View.VISIBLE
            requireView().findViewById<CheckBox>(ResourceIds.deleteLocalFileAfterUploadCheckBox).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.deleteOnCloudTooTitleView).visibility = View.VISIBLE
            requireView().findViewById<CheckBox>(ResourceIds.deleteOnCloudTooCheckBox).visibility = View.VISIBLE
        }
        requireView().findViewById<CheckBox>(ResourceIds.uploadOverWiFiCheckBox).setOnCheckedChangeListener { _, isChecked ->
            PrefsStore.getInstance(context).putBoolean("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY", isChecked)
            // Turning Wi-Fi-only off shows a warning dialog. Turning it on cancels all queued work
            // tagged with provider id 0 as a string, if the active network is missing or is not
            // Wi-Fi.
            if (!isChecked) {
                val dialog = CallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_REGULAR).also {
                    it.setTitle(getString(R.string.warning))
                    it.setMessage(getString(R.string.upload_over_wifi_only_warning))
                }
                dialog.show(activity!!.supportFragmentManager, "warning")
            } else {
                val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val activeNetwork = cm?.activeNetworkInfo
                val onWifi = (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI)
                // not connected over Wi-Fi
                if (!onWifi) {
                    WorkManager.getInstance(requireContext()).cancelAllWorkByTag(0.toString())
                }
            }
        }
        requireView().findViewById<CheckBox>(ResourceIds.deleteLocalFileAfterUploadCheckBox).setOnCheckedChangeListener { _, isChecked ->
            PrefsStore.getInstance(context).putBoolean("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", isChecked)
        }
        requireView().findViewById<CheckBox>(ResourceIds.deleteOnCloudTooCheckBox).setOnCheckedChangeListener { _, isChecked ->
            PrefsStore.getInstance(context).putBoolean("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY", isChecked)
        }
        requireView().findViewById<Button>(ResourceIds.dropBoxHistoryButton).setOnClickListener {
            UploadHistoryDialog().also { dialog ->
                Bundle().also {  bundle ->
                    bundle.putInt("provider_id_key", 0)
                    // The history dialog reads provider id 0 from the provider_id_key argument.
                    dialog.arguments = bundle
                    dialog.show(parentFragmentManager, "upload_history_dialog")
                }
            }
        }
    }

    private fun disconnect() {
        activity?.invalidateOptionsMenu()
        activity?.finish()
        // Only the three option keys are removed here, since the sign-out happens in
        // onOptionsItemSelected before this call.
        PrefsStore.getInstance(context).remove("DROP_BOX_UPLOAD_ONLY_ON_WIFI_KEY")
        PrefsStore.getInstance(context).remove("DROP_BOX_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY")
        PrefsStore.getInstance(context).remove("DROP_BOX_DELETE_ON_CLOUD_TOO_KEY")
    }
}
