/*
 * A bottom sheet that lists the two cloud providers. Tapping one opens AutoUploadToCloudActivity
 * with that provider's id and then dismisses the sheet. The ids used here, 1 for Drive and 0 for
 * Dropbox, must match the ids that the activity's showFragment maps to settings fragments.
 */
package audiorec.com.gui.cloud.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import audiorec.com.gui.tools.BottomSheetFragmentBase
import com.audioRec.pro2.R

class ProviderChooserSheet: BottomSheetFragmentBase() {

    private lateinit var mainLayout: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.cloud_provider_chooser_sheet, container, false)

        mainLayout.findViewById<TextView>(R.id.driveTextView)
            .setOnClickListener { startUploadActivity(1) }

        mainLayout.findViewById<TextView>(R.id.dropBoxTextView)
            .setOnClickListener { startUploadActivity(0) }

        return mainLayout
    }

    /**
     * Returns the view inflated in onCreateView, so calling it earlier throws because the lateinit
     * field is still unset.
     */
    override fun getMainLayout(): View = mainLayout

    private fun startUploadActivity(providerId: Int) {
        val intent = Intent(activity, AutoUploadToCloudActivity::class.java)
        intent.putExtra("cloud_id", providerId)
        startActivity(intent)
        dismiss()
    }

}
