/*
 * Asks whether to abort the running recording, with a "don't ask again" checkbox below the
 * message. Title and message come through the arguments that MessageDialog's builder reads, and
 * this class adds the checkbox and Yes/No buttons on top of that builder. The checkbox writes the
 * show-confirmation preference each time it changes, so the choice is stored even when the user
 * then answers No. Only the Yes button calls the RecordingController to abort.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.audioRec.pro2.R;

import app.core.AppGlobals;
import app.core.PrefsStore;

import audiorec.com.gui.recorder.RecordingController;

import java.lang.ref.WeakReference;

public class AbortRecordingDialog extends MessageDialog {

    private AbortClickListener abortClickListener;
    private DontAskAgainListener dontAskAgainListener;

    public AbortRecordingDialog() {
        // Both listeners are built once per dialog instance, and the click listener serves Yes and
        // No alike.
        dontAskAgainListener = new DontAskAgainListener(this);
        abortClickListener = new AbortClickListener(this);
    }

    public static AbortRecordingDialog newInstance() {

        AbortRecordingDialog dialog = new AbortRecordingDialog();
        Bundle args = new Bundle();
        Resources resources = AppGlobals.appContext.getResources();
        args.putString(MessageDialog.TITLE_KEY, resources.getString(R.string.warning));
        args.putString(MessageDialog.MESSAGE_KEY, resources.getString(R.string.abort_recording_dialog));
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder() {

        AlertDialog.Builder builder = super.createDialogBuilder();
        CheckBox checkBox = new CheckBox(getActivity());

        checkBox.setText(getString(R.string.dont_ask_again));
        checkBox.setOnCheckedChangeListener(dontAskAgainListener);
        PrefsStore prefs = PrefsStore.getInstance(requireContext());
        boolean showDialog = prefs.getBoolean(getString(R.string.show_confirmation_dialog_abort_key), true);
        // The preference says whether to show the dialog, while the box means the opposite: with
        // the default true the box starts unchecked, and a stored false shows it checked. The
        // listener is already attached, so that initial check writes the same false back.
        checkBox.setChecked(!showDialog);
        builder.setView(checkBox);

        builder.setPositiveButton(getString(android.R.string.yes), abortClickListener);
        builder.setNegativeButton(getString(android.R.string.no), abortClickListener);

        return builder;
    }

    private static class AbortClickListener implements DialogInterface.OnClickListener {

        WeakReference<AbortRecordingDialog> hostRef;

        public AbortClickListener(AbortRecordingDialog host) {
            hostRef = new WeakReference<>(host);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
            // No only dismisses, and the dialog is closed before the abort runs.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                RecordingController.getInstance().abortRecording();
            }
        }
    }

    private static class DontAskAgainListener implements CompoundButton.OnCheckedChangeListener {

        WeakReference<AbortRecordingDialog> hostRef;
        final  AbortRecordingDialog host;

        public DontAskAgainListener(AbortRecordingDialog host) {
            hostRef = new WeakReference<AbortRecordingDialog>(host);
            this.host = hostRef.get();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PrefsStore prefs = PrefsStore.getInstance();
            // Checking the box writes false under the key read in createDialogBuilder, and
            // unchecking writes true.
            prefs.putBoolean(host.getString(R.string.show_confirmation_dialog_abort_key), !isChecked);
        }
    }
}
