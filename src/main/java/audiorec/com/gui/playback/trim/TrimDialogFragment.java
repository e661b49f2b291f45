/*
 * Runs a trim through the TrimManager singleton and shows its progress and outcome in a
 * non-cancelable dialog. TrimManager calls the TrimProgressListener callbacks on its own worker
 * thread. Each callback posts a Message to TrimHandler, which is bound to the main looper, and
 * TrimHandler changes the views. onCreate must run before onCreateDialog, because it sets the
 * handler, inflater and trimInfo that onCreateDialog uses. shownOutcome, lastProgressUpdate and
 * the status text are saved in the instance state, so a recreated dialog reattaches to a running
 * trim or shows an ended one again instead of starting another.
 */
package audiorec.com.gui.playback.trim;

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
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialogs.MessageDialog;
import app.files.AppUtils;
import app.core.PrefsStore;
import app.notifications.RecordingFileManager;
import app.notifications.RecordingPaths;
import app.recorder.ErrorReport;
import audiorec.com.gui.tools.ProgressCallback;
import audiorec.com.gui.tools.SendLogTask;

import com.audioRec.pro2.R;

public class TrimDialogFragment extends MessageDialog {

    /**
     * Posts to the main looper. onDestroy clears its fragment reference, so messages still queued
     * after that are ignored.
     */
    private TrimHandler handler;
    /**
     * Read from the "trim_info" argument in onCreate.
     */
    private TrimInfo trimInfo;
    private LayoutInflater layoutInflater;
    private TextView negativeButton, positiveButton, statusText, progressText, overwriteText, titleText;
    private ProgressBar progressBar;
    /**
     * Wall-clock time in milliseconds of the last progress value forwarded. It is saved across
     * recreation so the throttle keeps its timing.
     */
    private long lastProgressUpdate;
    // The last outcome shown (ON_ERROR for a failure, ON_FINISH for success), or 0 for none.
    private int shownOutcome;

    /**
     * Detaches this fragment from the manager so a trim that is still running stops calling into
     * it, and drops the handler's reference so pending messages do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TrimManager.getInstance().setListener(null);
        handler.clearFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = layoutInflater.inflate(R.layout.dialog_trim_view, null, false);
        builder.setView(view);

        negativeButton = view.findViewById(R.id.negative_button);
        positiveButton = view.findViewById(R.id.positive_button);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_textView);
        statusText = view.findViewById(R.id.status_textView);
        overwriteText = view.findViewById(R.id.overwrite_textView);
        titleText = view.findViewById(R.id.title_textView);
        ViewGroup buttonLayout = view.findViewById(R.id.buttons_layout);

        // cancel() only raises a flag, so the dialog closes at once. The manager's later onCancel
        // is dropped by the isAdded check in the listener.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrimManager.getInstance().cancel();
                dismiss();
            }
        });

        // On recreation a trim still running or already ended is not started again. onCreate has
        // already reattached a listener if the manager is still running, so the status text is
        // restored here and an ended trim shows its outcome again. A dialog recreated while it
        // asked to overwrite asks again.
        shownOutcome = savedInstanceState == null ? 0 : savedInstanceState.getInt("shown_outcome");
        if (savedInstanceState != null && (TrimManager.getInstance().isRunning() || shownOutcome != 0)) {
            statusText.setText(savedInstanceState.getString("status_text", getString(R.string.trimming_file)));
            if (shownOutcome != 0) {
                // Replays ON_ERROR or ON_FINISH through the handler, which rebuilds the error or
                // success views on the new view hierarchy.
                handler.obtainMessage(shownOutcome).sendToTarget();
            }
        } else {
            // When the output file already exists, the trim waits for the user to confirm the
            // overwrite with the positive button.
            if (RecordingPaths.getInstance().existsInRecordingDir(trimInfo.outputPath)) {
                positiveButton.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                overwriteText.setVisibility(View.VISIBLE);
                overwriteText.setText(getString(R.string.file_overwrite, RecordingPaths.getInstance().getFileName(trimInfo.outputPath)));

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveButton.setVisibility(View.GONE);
                        overwriteText.setVisibility(View.GONE);
                        statusText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);

                        TrimManager.getInstance().trim(trimInfo, new TrimProgressListener());
                    }
                });
            } else {
                // Each call passes a new listener, and TrimManager keeps only the most recent one.
                TrimManager.getInstance().trim(trimInfo, new TrimProgressListener());
            }
        }

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches cannot close the dialog, so it closes only through its buttons,
        // and the negative button cancels the trim first.
        setCancelable(false);
        handler = new TrimHandler(Looper.getMainLooper(), this);
        layoutInflater = LayoutInflater.from(getContext());
        Bundle args = getArguments();
        if(args != null){
            trimInfo = args.getParcelable("trim_info");
        }

        if(savedInstanceState != null){
            //is trimming?
            if(TrimManager.getInstance().isRunning()){
                // Reattaches only while a trim is still running. The previous fragment instance
                // removed its listener in onDestroy.
                TrimManager.getInstance().setListener(new TrimProgressListener());
            }

            // The key must match the one written in onSaveInstanceState, spelling included.
            lastProgressUpdate = savedInstanceState.getLong("last_prorgess_update");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState == null){
            outState = new Bundle();
        }
        outState.putLong("last_prorgess_update", lastProgressUpdate);
        outState.putInt("shown_outcome", shownOutcome);
        // Reads statusText, so this relies on onCreateDialog having already set up the views.
        outState.putString("status_text", statusText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the main thread from the handler. It forces the bar to 100% because throttled
     * progress can stop short of it, registers the new file, and changes the single button to OK,
     * which also finishes the host activity.
     */
    private void showTrimSuccess(){
        progressBar.setProgress(100);
        progressText.setText(100 + "%");

        RecordingFileManager.getInstance().loadNewRecording(trimInfo.outputPath, true, false);

        negativeButton.setText(android.R.string.ok);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        overwriteText.setVisibility(View.VISIBLE);
        overwriteText.setText(R.string.trim_succesful);

        negativeButton.setText(android.R.string.ok);
        titleText.setText(R.string.congratulations);

        // The preference works as a once-only latch: the first success sets IS_USING_TRIM and
        // sends the feature report, and later successes skip both.
        if (!PrefsStore.getInstance().getBoolean("IS_USING_TRIM", false)) {
            PrefsStore.getInstance().putBoolean("IS_USING_TRIM", true);

            AppUtils.report(new ErrorReport("feature", "trim"));
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. The explicit reference can be
     * nulled by clearFragment, and then every message is ignored.
     */
    private static class TrimHandler extends Handler {
        private TrimDialogFragment fragment;

        public TrimHandler(Looper looper, TrimDialogFragment fragment) {
            super(looper);
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            if(fragment == null){
                return;
            }

            // The outcome is recorded before the switch, so a save that happens after this message
            // replays it.
            if (inputMessage.what == TrimDialogFragment.TrimProgressListener.ON_ERROR
                    || inputMessage.what == TrimDialogFragment.TrimProgressListener.ON_FINISH) {
                fragment.shownOutcome = inputMessage.what;
            }
            switch (inputMessage.what){
                case TrimDialogFragment.TrimProgressListener.ON_PROGRESS:
                    // obj is the boxed double passed by onProgress. The cast truncates it, so 57.9
                    // shows as 57%.
                    int value = (int) ((double)inputMessage.obj);
                    fragment.progressBar.setProgress(value);
                    fragment.progressText.setText(value + "%");
                    break;
                case TrimDialogFragment.TrimProgressListener.ON_FINISH:
                    fragment.showTrimSuccess();
                    break;
                // TrimManager calls onError on its failure paths, so this branch builds the error
                // state: progress hidden, and a report button that sends the log.
                case TrimDialogFragment.TrimProgressListener.ON_ERROR:
                    fragment.progressBar.setProgress(0);
                    fragment.progressText.setText(0 + "%");

                    fragment.statusText.setText(R.string.trimming_file_error);

                    Drawable icon = ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_advanced);

                    // setTint exists only from API 21, so older devices show the icon untinted.
                    if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                        icon.setTint(ContextCompat.getColor(fragment.getContext(), R.color.accent));
                    }

                    fragment.statusText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                    fragment.negativeButton.setVisibility(View.VISIBLE);
                    fragment.positiveButton.setVisibility(View.VISIBLE);
                    fragment.positiveButton.setText(R.string.report);

                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.progressText.setVisibility(View.GONE);

                    fragment.positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.dismiss();

                            // Dismisses first, then sends the log using the host activity.
                            SendLogTask sendLogTask = new SendLogTask("trim problem report", fragment.getActivity());
                            sendLogTask.execute();
                        }
                    });

                    AppUtils.report(new ErrorReport("error", "normal", "error_trimming"));

                    break;
                // Needs no view change, because the negative button that starts a cancel has
                // already dismissed the dialog.
                case TrimDialogFragment.TrimProgressListener.ON_STOP:
                    break;
                default:
                    super.handleMessage(inputMessage);
            }
        }

        public void clearFragment() {
            fragment = null;
        }
    }

    /**
     * An inner class, so it shares the fragment's handler and lastProgressUpdate. Its methods run
     * on the trim thread and drop events once the fragment is detached or being removed.
     */
    private class TrimProgressListener implements ProgressCallback {
        /**
         * Handler message codes. They are all nonzero, so shownOutcome can use 0 to mean that no
         * outcome has been shown.
         */
        public static final int ON_ERROR = 3, ON_PROGRESS = 1, ON_FINISH = 4, ON_STOP = 2;

        @Override
        public void onProgress(double progress) {
            if(!isAdded() || isRemoving()){
                return;
            }

            // throttle progress updates to one per second
            long time = System.currentTimeMillis();
            // Forwards a value only when more than 1000 ms have passed since the last one. For
            // example, a call 400 ms after the last update is dropped, and one 1200 ms after it is
            // posted and moves the timestamp forward.
            if (time - lastProgressUpdate > 1000) {
                lastProgressUpdate = time;
                handler.obtainMessage(ON_PROGRESS, progress).sendToTarget();
            }
        }

        @Override
        public void onCancel() {
            if(!isAdded() || isRemoving()){
                return;
            }

            handler.obtainMessage(ON_STOP).sendToTarget();
        }

        @Override
        public void onFinish() {
            if(!isAdded() || isRemoving()){
                return;
            }

            handler.obtainMessage(ON_FINISH).sendToTarget();
        }

        @Override
        public void onError() {
            if(!isAdded() || isRemoving()){
                return;
            }

            handler.obtainMessage(ON_ERROR).sendToTarget();
        }
    }
}
