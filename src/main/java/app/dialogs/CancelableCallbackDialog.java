/*
 * Adds a Cancel button to CallbackDialog that only dismisses and sends nothing to the target
 * fragment, while OK still reports through the inherited positive listener.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core.AppGlobals;

public class CancelableCallbackDialog extends CallbackDialog {

    private static String cancelText;

    public static CancelableCallbackDialog newInstance(DialogIdHolder.DialogId dialogId) {

        CancelableCallbackDialog dialog = withDialogId(new CancelableCallbackDialog(), dialogId);
        // The label is kept in a static field that createDialogBuilder reads.
        cancelText = AppGlobals.appContext.getString(android.R.string.cancel);
        return dialog;
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder() {

        AlertDialog.Builder builder = super.createDialogBuilder();

        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder;
    }
}
