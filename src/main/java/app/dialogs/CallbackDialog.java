package app.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * dialogId is static, so the latest newInstance call sets the id reported by every CallbackDialog
 * and subclass.
 */
public class CallbackDialog extends MessageDialog {

    protected static DialogIdHolder.DialogId dialogId = DialogIdHolder.DialogId.DIALOG_ID_REGULAR;

    public static CallbackDialog newInstance(DialogIdHolder.DialogId dialogId) {

        CallbackDialog.dialogId = dialogId;
        return new CallbackDialog();
    }

    @Override
    protected DialogInterface.OnClickListener createPositiveListener() {

        return (dialog, which) -> {

            dialog.dismiss();
            // The result goes only to the target fragment, when it implements
            // DialogResultListener. Otherwise OK just closes.
            Fragment targetFragment = getTargetFragment();

            if (targetFragment != null && targetFragment instanceof DialogResultListener) {
                ((DialogResultListener) targetFragment).onResult(dialog, which, dialogId);
                return;
            }
        };
    }
}
