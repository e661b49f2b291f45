/*
 * Confirms and runs a move of recordings from one folder to another, then shows progress, success
 * or error in one non-cancelable dialog. Both folder paths come from the fragment arguments, and
 * the confirm button hands them to RecordingFileManager together with a MoveProgressListener. That
 * listener turns each callback into a numbered Message on MoveProgressHandler, which updates the
 * views on the main looper. The success flag, the error flag and the last progress time are saved
 * across recreation, and setupViews picks the view state from them. onDestroy unhooks both the
 * listener and the handler.
 */
package audiorec.com.gui.fileExplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;

import com.audioRec.pro2.R;

import app.core.PrefsStore;
import app.dialogs.MessageDialog;
import app.files.AppUtils;
import app.notifications.RecordingFileManager;
import audiorec.com.gui.tools.ProgressCallback;

public class MoveRecordingsDialog extends MessageDialog {

    private LayoutInflater inflater;
    private Button negativeButton;
    private Button positiveButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private TextView messageText;
    private TextView titleText;

    private MoveProgressHandler progressHandler;

    private CheckBox checkBox;

    private String newFolderPath;
    private String oldFolderPath;
    /**
     * Wall-clock time in milliseconds of the last progress message sent; it is saved and restored
     * so throttling carries on across recreation.
     */
    private long lastProgressUpdate;

    /**
     * Remembered so a recreated dialog shows the final result again instead of the confirm screen;
     * showSuccess sets the success flag itself, while the handler sets the error flag before
     * calling showError.
     */
    private boolean isSuccessShown;
    private boolean isErrorShown;

    /**
     * Used by both the cancel button and the cancel message; the target fragment is told to finish
     * only when the activity is still present and the target is a FolderBrowserFragment.
     */
    private void dismissAndRefresh(){
        dismiss();
        if(getActivity() != null && getTargetFragment() instanceof FolderBrowserFragment){
            FolderBrowserFragment targetFragment = (FolderBrowserFragment) getTargetFragment();
            targetFragment.finishWithResult();
        }
    }

    /**
     * Forces the bar to full because throttled progress may have stopped short of 100, then swaps
     * the progress views for the success message and leaves the negative button, relabelled OK, as
     * the only way out.
     */
    private void showSuccess(){
        isSuccessShown = true;
        progressBar.setProgress(100);
        progressText.setText("100/100");
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(R.string.move_successful);
        titleText.setText(R.string.congratulations);
        negativeButton.setText(android.R.string.ok);
        positiveButton.setVisibility(View.GONE);
    }

    private void showError(){
        progressBar.setProgress(0);
        progressText.setText("0" + "%");
        statusText.setText((R.string.moving_files_error));

        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_advanced);
        // setTint exists only from Lollipop, so older versions keep the drawable's own colour.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            icon.setTint(ContextCompat.getColor(getContext(), R.color.accent));
        }

        statusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The negative button stays as the way to close; it requests a cancel and dismisses.
        negativeButton.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    private void setupViews(){
        // Checking the box stores false under the show_move_recordings_dialog key and unchecking
        // stores true, so the stored value is always the inverse of the box.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> PrefsStore.getInstance().putBoolean(getString(R.string.show_move_recordings_dialog), !isChecked));
        negativeButton.setOnClickListener(v -> {
            // Cancel is requested whether or not a move is running, and the dialog closes at once
            // without waiting for an onCancel callback.
            RecordingFileManager.getInstance().cancelMove();
            dismissAndRefresh();
        });
        positiveButton.setOnClickListener(v -> {
            // Hiding the confirm button first stops a second tap from starting another move.
            positiveButton.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            RecordingFileManager.getInstance().moveFiles(new File(oldFolderPath), new File(newFolderPath), new MoveProgressListener());
        });

        // Order matters: a running move wins over the saved flags, so a dialog recreated mid-move
        // only hides the confirm button and leaves the other views as the layout sets them;
        // otherwise a saved result is replayed, and with no state the confirm screen is shown.
        if (RecordingFileManager.getInstance().isMoving()){
            positiveButton.setVisibility(View.GONE);
        } else if (isSuccessShown){
            showSuccess();
        } else if (isErrorShown){
            showError();
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the listener cleared and the handler detached, messages already queued are dropped
        // in handleMessage instead of touching views of a destroyed dialog.
        RecordingFileManager.getInstance().setMoveListener(null);
        progressHandler.detach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The inflater is set in onCreate, which must have run before this.
        View view = inflater.inflate(R.layout.dialog_move_recordings, null, false);
        builder.setView(view);
        negativeButton = (Button) view.findViewById(R.id.negative_button);
        positiveButton = (Button) view.findViewById(R.id.positive_button);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressText = (TextView) view.findViewById(R.id.progress_textView);
        statusText = (TextView) view.findViewById(R.id.status_textView);
        messageText = (TextView) view.findViewById(R.id.message_textView);
        titleText = (TextView) view.findViewById(R.id.title_textView);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // setupViews needs every view above already looked up.
        setupViews();
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the dialog closes only through the negative button or the cancel
        // message, both of which go through dismissAndRefresh.
        setCancelable(false);
        inflater = LayoutInflater.from(getContext());
        progressHandler = new MoveProgressHandler(Looper.getMainLooper(), this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            newFolderPath = arguments.getString("new_folder_path");
            oldFolderPath = arguments.getString("old_folder_path");
        }
        if (savedInstanceState != null) {
            lastProgressUpdate = savedInstanceState.getLong("last_prorgess_update");
            isSuccessShown = savedInstanceState.getBoolean("is_success_dialog_shown");
            isErrorShown = savedInstanceState.getBoolean("is_error_dialog_shown");
            // A recreated dialog registers a fresh listener so events from a move still running
            // reach this instance and its new handler; the old instance's handler was detached in
            // onDestroy.
            if (RecordingFileManager.getInstance().isMoving()) {
                RecordingFileManager.getInstance().setMoveListener(new MoveProgressListener());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // These keys must match the ones read in onCreate exactly, spelling included.
        outState.putLong("last_prorgess_update", lastProgressUpdate);
        outState.putBoolean("is_success_dialog_shown", isSuccessShown);
        outState.putBoolean("is_error_dialog_shown", isErrorShown);

        super.onSaveInstanceState(outState);
    }

    /**
     * Static with a nullable dialog reference, so detach can cut the link to a destroyed dialog;
     * it runs on the looper passed in, the main one here. Message codes: 1 progress, 2 cancelled,
     * 3 error, 4 finished.
     */
    private static class MoveProgressHandler extends Handler {
        private MoveRecordingsDialog dialog;

        public MoveProgressHandler(Looper looper, MoveRecordingsDialog dialog) {
            super(looper);
            this.dialog = dialog;
        }

        public void detach(){
            this.dialog = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (dialog == null) return;
            switch (msg.what) {
                case 1: {
                    // The progress arrives boxed as a Double and is truncated, so 57.9 shows as
                    // 57%.
                    double doubleValue = (double) msg.obj;
                    int progress = (int)doubleValue;
                    dialog.progressBar.setProgress(progress);
                    dialog.progressText.setText(progress + "%");
                    break;
                } case 2:
                    dialog.dismissAndRefresh();
                    break;
                case 3: // on error
                    // showError does not set this flag itself, so it is set here for setupViews to
                    // replay after recreation.
                    dialog.isErrorShown = true;
                    dialog.showError();
                    break;
                case 4: // on finish
                    dialog.showSuccess();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * An inner class, so it reads and writes the dialog's own lastProgressUpdate and handler; each
     * callback only posts a message and leaves all view work to the handler.
     */
    private class MoveProgressListener implements ProgressCallback {
        @Override
        public void onProgress(double progress) {
            // Events are dropped unless the dialog is added and not detached.
            if (!isAdded() || isDetached()) return;
            long currentTimeMillis = System.currentTimeMillis();
            // Allows at most one update per second: with the last update at 5000 ms, a call at
            // 5800 is dropped and one at 6001 is sent and becomes the new mark. Dropped values are
            // lost, not queued.
            if (currentTimeMillis - lastProgressUpdate > 1000) {
                lastProgressUpdate = currentTimeMillis;
                progressHandler.obtainMessage(1, progress).sendToTarget();
            }
        }

        @Override
        public void onCancel() {
            if (!isAdded() || isDetached()) return;
            progressHandler.obtainMessage(2).sendToTarget();
        }

        @Override
        public void onFinish() {
            if (!isAdded() || isDetached()) return;
            progressHandler.obtainMessage(4).sendToTarget();
        }

        @Override
        public void onError() {
            if (!isAdded() || isDetached()) return;
            progressHandler.obtainMessage(3).sendToTarget();
        }
    }
}
