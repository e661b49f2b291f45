package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.core.AppGlobals;

/**
 * Adds a Cancel button that only closes the dialog; DialogResultListener is not told.
 */
public class CancelableCallbackDialog extends CallbackDialog {

    private static String cancelText;

    public static CancelableCallbackDialog newInstance(DialogIdHolder.DialogId dialogId) {

        CancelableCallbackDialog dialog = new CancelableCallbackDialog();
        // The id goes in this dialog's arguments, where CallbackDialog reads it.
        Bundle args = new Bundle();
        args.putSerializable(DIALOG_ID_KEY, dialogId);
        dialog.setArguments(args);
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
