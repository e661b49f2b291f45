package app.player

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.DialogInterface
import app.dialogs.MessageDialog

/**
 * A [MessageDialog] with a confirm button and a cancel button.
 * Confirming notifies the target (else the parent) fragment if it implements [ConfirmCallback].
 */
@TargetApi(23)
class ConfirmDialog : MessageDialog() {

    /**
     * Creates the positive button listener, which dismisses the dialog and calls
     * [ConfirmCallback.onConfirm] on the target (else the parent) fragment if it implements [ConfirmCallback].
     * @see [MessageDialog.createPositiveListener]
     */
    override fun createPositiveListener(): DialogInterface.OnClickListener {
        // The dialog closes first; without a target or parent fragment implementing ConfirmCallback,
        // confirming only closes it.
        return DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            ((targetFragment ?: parentFragment) as? ConfirmCallback)?.onConfirm()
        }
    }

    /**
     * Just adds a [DismissListener] that dismisses the dialog.
     * @see [MessageDialog.createDialogBuilder]
     */
    override fun createDialogBuilder(): AlertDialog.Builder {
        val builder = super.createDialogBuilder()
        // The shared listener object holds no state, so one instance serves every dialog.
        builder.setNegativeButton(android.R.string.cancel, DismissListener)
        return builder
    }

    /**
     * Only the target or parent fragment is checked; an activity implementing this is never called.
     */
    interface ConfirmCallback {
        //Called when the positive button has been clicked.
        fun onConfirm()
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) = dialog!!.dismiss()
    }
}
