/*
 * Base class for the app's alert dialogs. createDialogBuilder makes an AlertDialog.Builder with a
 * title, a message and an OK button whose listener comes from createPositiveListener, and
 * onCreateDialog just builds it. Subclasses change a dialog by overriding one of those two hooks.
 * Title and message come from the setters if set, otherwise from the arguments under TITLE_KEY and
 * MESSAGE_KEY. DialogIdHolder and DialogResultListener let a dialog tell a listening fragment
 * which dialog produced a click.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.core.AppGlobals;

public class MessageDialog extends DialogFragment {

    public final static String TITLE_KEY = "title_key";
    public final static String MESSAGE_KEY = "message_key";
    protected final static String RECORDING_KEY = "recording_key";

    /**
     * Values set through the setters live only in these fields, not in the arguments, so a
     * recreated fragment falls back to the arguments.
     */
    protected String title, message;
    protected String positiveButtonText;

    public static class DialogIdHolder {

        public enum DialogId {

            DIALOG_ID_REGULAR, DIALOG_ID_ERROR, DIALOG_ID_WHATS_NEW, DIALOG_ID_ABORT,
            DIALOG_ID_RATING, DIALOG_ID_PERMISSIONS_EXPLANATION, DIALOG_ID_PERMISSIONS_DENIED
        }

        private DialogId dialogId;

        public DialogIdHolder(DialogId dialogId) {
            this.dialogId = dialogId;
        }

        @NonNull
        @Override
        public String toString() {
            // Concatenation turns a null id into the text "null" rather than throwing.
            return "" + dialogId;
        }
    }

    public interface DialogResultListener {
        void onResult(DialogInterface dialog, int which, DialogIdHolder.DialogId dialogId);
    }

    public MessageDialog() {
        // Read from the application context at construction, before any setter can change it.
        positiveButtonText = AppGlobals.appContext.getString(android.R.string.ok);
    }

    public static MessageDialog newInstance(String title, String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(MessageDialog.TITLE_KEY, title);
        args.putString(MessageDialog.MESSAGE_KEY, message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        return createDialogBuilder().create();
    }

    protected DialogInterface.OnClickListener createPositiveListener() {

        return (dialog, which) -> dialog.dismiss();
    }

    protected AlertDialog.Builder createDialogBuilder() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();

        // A null or empty field gives way to the argument, and once read the field keeps that
        // value for later builds.
        if (TextUtils.isEmpty(title) && args != null) {
            title = args.getString(MessageDialog.TITLE_KEY);
        }

        if (TextUtils.isEmpty(message) && args != null) {
            message = args.getString(MessageDialog.MESSAGE_KEY);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(positiveButtonText, createPositiveListener());

        return builder;
    }
}
