/*
 * Settings screen for Google Drive uploads. When its view is created, it either starts Google
 * sign-in or shows the stored options, and each checkbox writes its option straight to PrefsStore
 * under the GoogleDriveClient keys. Sign-in results go through onActivityResult into
 * handleSignInResult, which gives the account to the drive client and connects it. Disconnecting
 * from the menu signs out, clears the three option keys and closes the activity.
 */
package app.cloud.drive

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import app.core.PrefsStore
import app.dialogs.CallbackDialog
import app.dialogs.MessageDialog
import audiorec.com.gui.cloud.ui.UploadHistoryDialog
import cloud.dalvetec.CloudProvidersApi
import com.audioRec.pro2.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

class DriveSettingsFragment : Fragment() {

    /**
     * Looked up once per fragment instance. The cast throws if that entry is not a
     * GoogleDriveClient.
     */
    private val driveClient = CloudProvidersApi[1] as GoogleDriveClient

    /**
     * Each getter calls requireView and looks the view up again on every access, so these can only
     * be used while the fragment has a view.
     */
    private val uploadOverWiFiCheckBox get() = requireView().findViewById<CheckBox>(R.id.uploadOverWiFiCheckBox)
    private val advancedTextView get() = requireView().findViewById<TextView>(R.id.advancedTextView)
    private val deleteLocalFileAfterUploadTitleView get() = requireView().findViewById<TextView>(R.id.deleteLocalFileAfterUploadTitleView)
    private val deleteLocalFileAfterUploadCheckBox get() = requireView().findViewById<CheckBox>(R.id.deleteLocalFileAfterUploadCheckBox)
    private val deleteOnCloudTooTitleView get() = requireView().findViewById<TextView>(R.id.deleteOnCloudTooTitleView)
    private val deleteOnCloudTooCheckBox get() = requireView().findViewById<CheckBox>(R.id.deleteOnCloudTooCheckBox)
    private val driveHistoryButton get() = requireView().findViewById<Button>(R.id.driveHistoryButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the
        // disconnect item never appears.
        setHasOptionsMenu(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_SIGN_IN -> {
                // A cancelled or failed sign-in leaves the screen without a connected account, so
                // an error toast is shown and the activity is closed.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                    activity?.finish()
                    return
                }

                handleSignInResult(data)
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    @SuppressLint("LongLogTag")
    private fun handleSignInResult(data: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
            .addOnSuccessListener { googleSignInAccount ->
                val context = context ?: return@addOnSuccessListener
                driveClient.account = googleSignInAccount
                // connectAccount builds the Drive service; 0 means it is ready, so the saved options
                // are shown with a confirmation toast.
                if (driveClient.connectAccount(context) == 0) {
                    updateCheckBoxes(true)
                }
            }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The disconnect item shows only while the client holds a Drive service. updateCheckBoxes
        // and resetPreferences call invalidateOptionsMenu so that this check runs again after
        // connecting or disconnecting.
        menu?.findItem(R.id.disconnect_from_drive)?.isVisible = driveClient.isAvailable(context!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item!!.itemId) {
            R.id.disconnect_from_drive -> {
                driveClient.signOut()
                // After sign-out the client has no Drive service, so the next time this screen
                // opens, setupViews starts sign-in again.
                resetPreferences()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_google_drive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupViews() {

        val context = context!!
        // Without a Drive service, the user is sent to sign-in and the checkboxes keep their
        // layout state until handleSignInResult fills them. Otherwise they are filled now, without
        // a toast.
        if (!driveClient.isAvailable(context)) {
            startSignIn()
        } else {
            updateCheckBoxes(false)
        }

        // Tapping the link reveals the two delete options and hides the link itself.
        advancedTextView.setOnClickListener {
            advancedTextView.visibility = View.GONE
            deleteLocalFileAfterUploadTitleView.visibility = View.VISIBLE
            deleteLocalFileAfterUploadCheckBox.visibility = View.VISIBLE
            deleteOnCloudTooTitleView.visibility = View.VISIBLE
            deleteOnCloudTooCheckBox.visibility = View.VISIBLE
        }

        // Listeners are attached after the first updateCheckBoxes call here, so that first fill
        // writes nothing. Changes made by later calls from handleSignInResult do pass through
        // them.
        uploadOverWiFiCheckBox.setOnCheckedChangeListener { _, checked ->
            PrefsStore.getInstance().putBoolean(GoogleDriveClient.UPLOAD_ONLY_ON_WIFI_KEY, checked)
            // Turning Wi-Fi-only off just shows a warning dialog. Turning it on while the active
            // network is missing or is not Wi-Fi cancels all WorkManager work tagged "1".
            if (!checked) {
                val dialog = CallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_REGULAR).apply {
                    setTitle(this@DriveSettingsFragment.getString(R.string.warning))
                    setMessage(this@DriveSettingsFragment.getString(R.string.upload_over_wifi_only_warning))
                }
                dialog.show(activity!!.supportFragmentManager, "warning")
            } else {
                val connectivityManager = this@DriveSettingsFragment.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val networkInfo = connectivityManager?.activeNetworkInfo
                // activeNetworkInfo is null when there is no active network, and that case is
                // treated the same as a non-Wi-Fi connection.
                if (networkInfo == null || networkInfo.type != ConnectivityManager.TYPE_WIFI) {
                    WorkManager.getInstance(requireContext()).cancelAllWorkByTag(1.toString())
                }
            }
        }

        // These listeners are stateless objects that only write the checked state to PrefsStore,
        // so they hold no reference to the fragment.
        deleteLocalFileAfterUploadCheckBox.setOnCheckedChangeListener(DeleteLocalFileAfterUploadListener)
        deleteOnCloudTooCheckBox.setOnCheckedChangeListener(DeleteOnCloudTooListener)
        driveHistoryButton.setOnClickListener {
            val frag = UploadHistoryDialog()
            val bundle = Bundle()
            // UploadHistoryDialog reads this key. The value 1 is the same id that
            // GoogleDriveClient passes to CloudProvider.
            bundle.putInt("provider_id_key", 1)
            frag.arguments = bundle
            frag.show(parentFragmentManager, "upload_history_dialog")
        }
    }

    private fun startSignIn() {
        val activity = activity ?: return
        // recreate builds the sign-in helper for this activity. If the intent is null, nothing is
        // started and the screen stays unconfigured.
        val intent = GoogleSignInHelper.recreate(activity).client.signInIntent
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_SIGN_IN)
        }
    }

    private fun updateCheckBoxes(showToast: Boolean) {
        activity?.invalidateOptionsMenu()
        // Reads the three options back from PrefsStore through the client. Unset options show the
        // defaults: Wi-Fi only on, both delete options off.
        uploadOverWiFiCheckBox.isChecked = driveClient.requiresWifi()
        deleteLocalFileAfterUploadCheckBox.isChecked = driveClient.shouldDeleteLocalFileAfterUpload
        deleteOnCloudTooCheckBox.isChecked = driveClient.shouldDeleteOnCloudToo()

        if (showToast) {
            Toast.makeText(activity, getString(R.string.upload_to_cloud_message, getString(R.string.google_drive)), Toast.LENGTH_LONG).show()
        }
    }

    private fun resetPreferences() {
        activity?.invalidateOptionsMenu()
        // finish only requests closing, so the preference removals below still run.
        activity?.finish()
        PrefsStore.getInstance().remove(GoogleDriveClient.UPLOAD_ONLY_ON_WIFI_KEY)
        PrefsStore.getInstance().remove(GoogleDriveClient.DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY)
        PrefsStore.getInstance().remove(GoogleDriveClient.DELETE_ON_CLOUD_TOO_KEY)
    }

    private object DeleteLocalFileAfterUploadListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Writes on every change, including changes made by updateCheckBoxes after the
            // listener is attached.
            PrefsStore.getInstance().putBoolean(GoogleDriveClient.DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY, isChecked)
        }
    }

    private object DeleteOnCloudTooListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            PrefsStore.getInstance().putBoolean(GoogleDriveClient.DELETE_ON_CLOUD_TOO_KEY, isChecked)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item already in the menu, including any the host added, before inflating
        // the Drive menu, so items are not duplicated.
        menu?.clear()
        inflater!!.inflate(R.menu.menu_google_drive, menu)
    }

    companion object {
        /**
         * onActivityResult matches this code to recognise the sign-in result.
         */
        private const val REQUEST_CODE_SIGN_IN = 1
    }

}
