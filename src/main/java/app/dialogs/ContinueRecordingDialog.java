/*
 * Asks whether to continue an existing recording, naming it without its extension in the message.
 * The recording travels as a parcelable in the arguments beside the title and message, so it
 * survives recreation, and OK hands it to the parent fragment's onAppendRecording.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;

import com.audioRec.pro2.R;

import app.core.AppGlobals;
import app.player.PlayerCallbacks;

import audiorec.com.audioreccommons.files.data.RecordingFile;

public class ContinueRecordingDialog extends MessageDialog {

    public static ContinueRecordingDialog newInstance(RecordingFile recording) {

        String message = AppGlobals.appContext.getString(R.string.continue_recording_body, recording.getNameWithoutExtension());
        ContinueRecordingDialog dialog = new ContinueRecordingDialog();
        Bundle args = new Bundle();
        args.putString(MessageDialog.TITLE_KEY, AppGlobals.appContext.getString(R.string.continue_recording));
        args.putString(MessageDialog.MESSAGE_KEY, message);
        args.putParcelable(MessageDialog.RECORDING_KEY, recording);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder() {

        // The base builder already supplies the title and message, and the OK set below replaces
        // its positive button and listener.
        AlertDialog.Builder builder = super.createDialogBuilder();

        // The callback is made only when the parent fragment implements PlayerCallbacks and the
        // recording is still in the arguments. In any other case OK just closes.
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {

            Bundle args = getArguments();

            if (args != null && getParentFragment() != null) {

                // the parent fragment needs to implement the PlayerCallbacks
                if (getParentFragment() instanceof PlayerCallbacks) {

                    // getParcelable returns null when the key is missing, for example in a dialog
                    // built without newInstance.
                    RecordingFile recording = args.getParcelable(MessageDialog.RECORDING_KEY);

                    if (recording != null) {
                        ((PlayerCallbacks) getParentFragment()).onAppendRecording(recording);
                    }
                }
            }
        });

        // A null listener still closes the dialog, since AlertDialog dismisses itself after a
        // button click.
        builder.setNegativeButton(getString(android.R.string.cancel), null);

        return builder;
    }
}
