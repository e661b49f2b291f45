/*
 * Hosts the gain dialog as a fragment, handing creation of the Dialog to a GainDialog controller
 * built with this fragment.
 */
package audiorec.com.gui.gain

import android.app.Dialog
import android.os.Bundle

import app.dialogs.MessageDialog

class GainDialogFragment : MessageDialog() {

    private val controller = GainDialog(this)

    companion object {

        @JvmStatic
        fun newInstance() = GainDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = controller.onCreateDialog(savedInstanceState)

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
