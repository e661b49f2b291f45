package app.player

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.DialogInterface
import app.dialogs.MessageDialog

/**
 * A [MessageDialog] with a confirm button and a cancel button.
 * Confirming notifies the parent fragment if it implements [ConfirmCallback].
 */
@TargetApi(23)
class ConfirmDialog : MessageDialog() {

    /**
     * Creates the positive button listener, which dismisses the dialog and calls
     * [ConfirmCallback.onConfirm] on the parent fragment if it implements [ConfirmCallback].
     * @see [MessageDialog.createPositiveListener]
     */
    override fun createPositiveListener(): DialogInterface.OnClickListener {
        // The dialog closes first; without a parent fragment implementing ConfirmCallback,
        // confirming only closes it.
        return DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            (parentFragment as? ConfirmCallback)?.onConfirm()
        }
    }

    /**
     * Just adds a [DismissListener] that dismisses the dialog.
     * @see [MessageDialog.prepareAlertDialog]
     */
    override fun prepareAlertDialog(): AlertDialog.Builder {
        val builder = super.prepareAlertDialog()
        // The shared listener object holds no state, so one instance serves every dialog.
        builder.setNegativeButton(android.R.string.cancel, DismissListener)
        return builder
    }

    /**
     * Only the parent fragment is checked; an activity implementing this is never called.
     */
    interface ConfirmCallback {
        //Called when the positive button has been clicked.
        fun onConfirm()
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) = di!!.dismiss()
    }
}
