/*
 * Shows a bottom sheet of six actions for one recording (share, rename, trim, delete, continue
 * recording, set as ringtone) and reports the tapped one to the target fragment. The caller sets
 * the recording with setRecording before showing the sheet; it is kept through saved state and
 * read again at tap time. Rows are built from the lazy actions array, and the list position
 * indexes that same array, so the id sent to the listener is actions[position].getId(). Every tap
 * ends in dismiss().
 */
package audiorec.com.gui.tools

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.files.AppUtils as DisplayUtils
import app.resource.ids.ResourceIds
import audiorec.com.audioreccommons.files.data.RecordingFile
import com.audioRec.pro2.R

class ActionsBottomSheet : BottomSheetFragmentBase() {

    /**
     * Lazy because getString and requireContext need an attached fragment; its first use is in
     * onCreateView. The ids follow array order, so tapping position 2 reports id 2 (trim).
     */
    private val actions: Array<RecordingActionDescription> by lazy {
        val context = this.requireContext()
        arrayOf(
            RecordingActionDescription(
                0, getString(R.string.share),
                AppUtils.getThemeResourceId(R.attr.shareButton, context)
            ),
            RecordingActionDescription(
                1, getString(R.string.rename),
                AppUtils.getThemeResourceId(R.attr.editButton, context)
            ),
            RecordingActionDescription(
                2, getString(R.string.trim),
                AppUtils.getThemeResourceId(R.attr.cutRecordingButton, context)
            ),
            RecordingActionDescription(
                3,
                getString(R.string.delete),
                AppUtils.getThemeResourceId(R.attr.deleteButton, context)
            ),
            RecordingActionDescription(
                4, getString(R.string.continue_recording),
                AppUtils.getThemeResourceId(R.attr.microphoneIcon, context)
            ),
            RecordingActionDescription(
                5, getString(R.string.set_as_ringtone),
                AppUtils.getThemeResourceId(R.attr.phoneRingIcon, context)
            )
        )
    }

    private lateinit var mainLayout: View
    /**
     * Set by the caller through setRecording, or restored from saved state in onCreateView.
     */
    private var recording: RecordingFile? = null

    fun setRecording(recording: RecordingFile?) {
        this.recording = recording
    }

    fun getRecording(): RecordingFile? = this.recording

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so the recording survives the fragment being recreated. It is restored in onCreateView() from
        // the same key.
        outState.putParcelable("recording_key", recording)
        super.onSaveInstanceState(outState)
    }

    override fun getMainLayout(): View = mainLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A saved value wins over one given through setRecording; with no saved bundle, the
        // current value is kept.
        recording = savedInstanceState?.getParcelable("recording_key")
            ?: recording
        mainLayout =
            inflater.inflate(R.layout.player_action_bottom_sheet, container, false)
        // The recording is read when a row is tapped, not when the view is built, so a later
        // setRecording still takes effect.
        mainLayout.findViewById<ListView>(ResourceIds.listView)!!
            .setOnItemClickListener { _, _, position, _ ->
                val currentRecording = getRecording()
                // With no recording, nothing is reported, but dismiss() still runs after the click
                // either way.
                if (currentRecording != null) {
                    val targetFragment = this.targetFragment
                    // The action is reported only if the target implements
                    // ActionSelectionListener. Otherwise the click only reaches dismiss().
                    val listener = targetFragment as? ActionSelectionListener
                    listener?.onActionSelected(
                        actions[position].getId(),
                        currentRecording
                    )
                }
                dismiss()
            }

        val listView = mainLayout.findViewById<ListView>(ResourceIds.listView)!!
        // Throws if requireContext() finds no context.
        val context: Context = requireContext()
        // Each row's text is RecordingActionDescription.toString(), which is its label; getView
        // adds the icon.
        listView.adapter = object :
            ArrayAdapter<RecordingActionDescription>(context, android.R.layout.simple_list_item_1, android.R.id.text1, actions) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The cast holds because simple_list_item_1 is a single TextView with the id
                // text1.
                val view = super.getView(position, convertView, parent) as TextView
                // The icon goes on the start side only. It is set on every call, so a recycled row
                // gets the icon of its new position.
                view.setCompoundDrawablesWithIntrinsicBounds(
                    actions[position].getIconRes(), 0, 0, 0
                )
                // Puts a 24 dp gap between the icon and the label, converted to pixels for this
                // screen's density.
                view.compoundDrawablePadding =
                    DisplayUtils.dpToPx(24f, context).toInt()
                return view
            }
        }
        return mainLayout
    }
}
