package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The dialog id travels in each dialog's own arguments, so every CallbackDialog and subclass
 * reports the id it was created with, also after it is recreated.
 */
public class CallbackDialog extends MessageDialog {

    private final static String DIALOG_ID_KEY = "dialog_id_key";

    public static CallbackDialog newInstance(DialogIdHolder.DialogId dialogId) {

        return withDialogId(new CallbackDialog(), dialogId);
    }

    /**
     * Puts the dialog id in the dialog's arguments, where the positive listener reads it.
     */
    protected static <T extends CallbackDialog> T withDialogId(T dialog, DialogIdHolder.DialogId dialogId) {
        Bundle args = new Bundle();
        args.putSerializable(DIALOG_ID_KEY, dialogId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected DialogInterface.OnClickListener createPositiveListener() {

        return (dialog, which) -> {

            dialog.dismiss();
            // The result goes only to the target fragment, when it implements
            // DialogResultListener. Otherwise OK just closes.
            Fragment targetFragment = getTargetFragment();

            if (targetFragment != null && targetFragment instanceof DialogResultListener) {
                DialogIdHolder.DialogId dialogId = (DialogIdHolder.DialogId) requireArguments().getSerializable(DIALOG_ID_KEY);
                ((DialogResultListener) targetFragment).onResult(dialog, which, dialogId);
                return;
            }
        };
    }
}
