/*
 * Warns about the external SD card and offers to change the recording location. Title and message
 * come from the arguments through MessageDialog's builder, and the overriding positive "change"
 * button opens ARFileExplorerActivity at the current recording directory.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.audioRec.pro2.R;

import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;

import app.core.AppGlobals;
import app.notifications.RecordingPaths;

public class SdCardWarningDialog extends MessageDialog {

    public static SdCardWarningDialog newInstance() {

        SdCardWarningDialog dialog = new SdCardWarningDialog();
        Bundle args = new Bundle();
        args.putString(MessageDialog.TITLE_KEY, AppGlobals.appContext.getString(R.string.warning));
        args.putString(MessageDialog.MESSAGE_KEY, AppGlobals.appContext.getString(R.string.ext_sd_card_warning));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reuses the base builder for the title and message, and the positive button set below
        // replaces the base OK and its listener.
        AlertDialog.Builder builder = createDialogBuilder();

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent explorerIntent = new Intent(getActivity(), ARFileExplorerActivity.class);
                // The explorer is started with startActivity, not for a result, and is told not to
                // set one for its parent. It begins in the directory RecordingPaths reports for
                // recordings.
                explorerIntent.putExtra("SET_RESULT_FOR_PARENT", false);
                explorerIntent.putExtra("StartPathKey", RecordingPaths.getInstance().getRecordingDir().getAbsolutePath());
                startActivity(explorerIntent);
            }
        });

        return builder.create();
    }
}
