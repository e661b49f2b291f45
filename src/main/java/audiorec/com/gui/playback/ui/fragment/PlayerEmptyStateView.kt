/*
 * Switches the player screen between the recording-list controls and an empty-state panel,
 * choosing the panel's text and buttons from two facts: whether any recordings exist and whether
 * storage read permission is granted. The constructor looks up every view once and wires the
 * buttons to the presenter's fragment, that fragment's recording listener and the app settings
 * screen. updateEmptyState is the full refresh and rewrites every visibility it manages.
 * showPermissionRationale only adjusts the panel already shown, so a later updateEmptyState call
 * undoes its changes.
 */
package audiorec.com.gui.playback.ui.fragment

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.resource.ids.ResourceIds
import audiorec.com.gui.tools.AppUtils
import com.audioRec.pro2.R

class PlayerEmptyStateView(
    private val playerFragmentPresenter: PlayerFragmentPresenter,
    contentView: View
) {
    /**
     * The non-null assertions make construction throw at once if the layout lacks any of these
     * views, rather than failing later on first use.
     */
    private val noDataIcon = contentView.findViewById<ImageView>(ResourceIds.noRecordingsIcon)!!
    private val noDataTitleView = contentView.findViewById<TextView>(ResourceIds.noDataTitleTextView)!!
    private val descriptionView: TextView = contentView.findViewById(ResourceIds.noDataDescriptionTextView)!!
    private val grantAccessActionButton = contentView.findViewById<Button>(ResourceIds.grantPermissionsActionButton)!!
    private val importRecordingsActionButton = contentView.findViewById<Button>(ResourceIds.importRecordingsActionButton)!!
    private val recordActionButton = contentView.findViewById<Button>(ResourceIds.recordActionButton)!!
    private val openSettingsActionButton = contentView.findViewById<Button>(ResourceIds.openSettingsActionButton)!!
    private val playerUiController = contentView.findViewById<Group>(ResourceIds.playerUiController)!!

    init {
        // Runtime permissions only exist from API 23, so below that the grant and settings buttons
        // get no click handlers at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grantAccessActionButton.setOnClickListener {
                playerFragmentPresenter.filesPresenter.requestStoragePermission(playerFragmentPresenter.fragment)
            }
            openSettingsActionButton.setOnClickListener {
                playerFragmentPresenter.fragment.activity?.let {
                    AppUtils.openAppSettings(it)
                }
            }
        }

        recordActionButton.setOnClickListener {
            // A null recording listener makes the record and import buttons do nothing.
            playerFragmentPresenter.fragment.recordingListener?.openRecorder()
        }

        importRecordingsActionButton.setOnClickListener {
            playerFragmentPresenter.fragment.recordingListener?.importRecordings()
        }
    }

    fun updateEmptyState() {
        // With no recordings the empty panel is shown; otherwise the else branch hides the whole
        // panel and shows the player controls.
        val noRecordings = playerFragmentPresenter.filesPresenter.hasNoRecordings()

        if (noRecordings) {
            // The single permission is spread from an array into the vararg parameter.
            val hasFilePermissions = AppUtils.hasPermissions(
                playerFragmentPresenter.fragment.activity,
                *arrayOf("android.permission.READ_EXTERNAL_STORAGE")
            )

            if (hasFilePermissions) {
                descriptionView.text =
                        playerFragmentPresenter.fragment.getString(R.string.no_recordings_description)
                noDataTitleView.text = playerFragmentPresenter.fragment.getString(R.string.no_recordings)
            } else {
                descriptionView.text =
                        playerFragmentPresenter.fragment.getString(R.string.read_external_storage_permission_explanation)
                noDataTitleView.text = playerFragmentPresenter.fragment.getString(R.string.disk_permission_required)
            }

            noDataIcon.visibility = View.VISIBLE
            noDataTitleView.visibility = View.VISIBLE
            descriptionView.visibility = View.VISIBLE

            // Example: no recordings with permission granted shows record and import and hides
            // grant; no recordings without permission shows only the grant button.
            recordActionButton.visibility = if (hasFilePermissions) View.VISIBLE else View.GONE
            importRecordingsActionButton.visibility = if (hasFilePermissions) View.VISIBLE else View.GONE
            grantAccessActionButton.visibility = if (hasFilePermissions) View.GONE else View.VISIBLE
            // The settings button is hidden on every refresh; only showPermissionRationale reveals
            // it.
            openSettingsActionButton.visibility = View.GONE

            // Hiding the player controls group while the panel is visible keeps the two states
            // from ever showing together.
            playerUiController.visibility = View.GONE
        } else {
            noDataIcon.visibility = View.GONE
            noDataTitleView.visibility = View.GONE
            descriptionView.visibility = View.GONE
            recordActionButton.visibility = View.GONE
            importRecordingsActionButton.visibility = View.GONE
            grantAccessActionButton.visibility = View.GONE
            openSettingsActionButton.visibility = View.GONE

            playerUiController.visibility = View.VISIBLE
        }
    }

    /**
     * Leaves the icon, title and record/import buttons as they are and only swaps the grant button
     * for the settings button and the description for the rationale text.
     */
    fun showPermissionRationale() {
        grantAccessActionButton.visibility = View.GONE
        openSettingsActionButton.visibility = View.VISIBLE

        descriptionView.text =
                playerFragmentPresenter.fragment.getString(R.string.read_external_storage_permission_rationale)
    }
}
