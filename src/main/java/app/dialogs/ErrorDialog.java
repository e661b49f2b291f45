/*
 * Shows an error title with an optional message and two buttons: Cancel just closes, and Report
 * closes and starts a SendLogTask labelled "problem report" from the hosting activity. newInstance
 * stores the message in a static field that onCreateDialog reads, and a null or empty message
 * leaves the dialog without body text.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.audioRec.pro2.R;

import audiorec.com.gui.tools.SendLogTask;

public class ErrorDialog extends MessageDialog {

    private static String errorMessage;

    public static ErrorDialog newInstance(String message) {

        ErrorDialog fragment = new ErrorDialog();
        errorMessage = message;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));

        if (errorMessage != null && !"".equals(errorMessage)) {
            builder.setMessage(errorMessage);
        }

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SendLogTask("problem report", getActivity()).execute();
            }
        });

        return builder.create();
    }
}
