/*
 * Drives the recording screen: a mic button starts or stops a session through the
 * RecordingController singleton, and pause, resume and abort buttons sit beside it while a session
 * is open. Taps go to the controller. Its callbacks then redraw the buttons, counter text, VU
 * meter, options menu and keep-screen-on flag, so the UI follows controller state rather than the
 * tap itself. Before a start or append, the record-audio and write-storage permissions are
 * checked. Missing ones are requested, with a rationale dialog first when the platform asks for
 * one, and a denial leads to a dialog that opens app settings. A local settings broadcast
 * refreshes the menu, and a RecorderListener is told about appends and storage grants.
 */
package audiorec.com.gui.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.main.PresenterFragment;
import audiorec.com.gui.tools.AnimationUtils;
import audiorec.com.gui.tools.AppUtils;
import audiorec.com.gui.views.RecorderCounterTextView;
import audiorec.com.gui.views.VuMeterView;

import com.audioRec.pro2.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.broadcasts.SettingsReceiver;
import app.core.PrefsStore;
import app.files.RecordingUtils;
import app.files.StorageUtils;
import app.dialogs.AbortRecordingDialog;
import app.dialogs.CallbackDialog;
import app.dialogs.CancelableCallbackDialog;
import app.dialogs.MessageDialog;
import app.audio.options.AudioOptionsFragment;
import app.notifications.RecordingFileManager;
import app.recorder.listeners.RecorderUi;

import java.util.Date;
import java.util.Objects;

/**
 * Recorder screen controls. Its RecorderEvents are registered with RecordingController, so button
 * state follows controller callbacks. A start or append blocked on permissions is parked in
 * pendingAction and pendingRecording, which survive instance-state save and restore.
 */
public class RecorderFragment extends PresenterFragment<RecorderPresenter> implements RecorderUi {
    private static final String TAG = "RecorderFragment";

    /**
     * Which blocked action to replay once permissions arrive: -1 none, 0 start a new recording, 1
     * append to pendingRecording. It is set in toggleRecording and onAppendRecording.
     * onRequestPermissionsResult reads it and clears it back to -1 only when every requested
     * permission was granted.
     */
    private int pendingAction = -1;
    private RecordingFile pendingRecording = null;
    private RecorderCounterTextView counterView;
    private VuMeterView vuMeterView;
    private FloatingActionButton micButton;
    private ImageView pauseButton;
    private ImageView abortButton;
    private Button resumeButton;
    /**
     * One listener serves all four buttons and tells them apart by view id.
     */
    private RecorderClickListener clickListener;
    private SettingsReceiver settingsReceiver;
    /**
     * May be null; every call through it is null-checked. onDestroy clears it through
     * setRecordingListener(null).
     */
    private RecorderListener recordingListener;
    private final RecorderEvents recorderEvents = new RecorderEvents();

    /**
     * Set when a permission result contains a denial. onResume shows the denied dialog once and then
     * clears it.
     */
    private boolean permissionDenied;
    /**
     * True from onRecordingStarted until a pause, reset or abort callback. updateButtons reads it
     * alongside controller.isRecording() to decide whether the pause button may show.
     */
    private boolean recordingActive;

    /**
     * Stores the listener and, when a presenter already exists, hands the same listener to it, so
     * the fragment and presenter report to one receiver. Passing null clears both.
     */
    public void setRecordingListener(RecorderListener listener) {
        this.recordingListener = listener;

        RecorderPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.setRecorderCallback(recordingListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Removed again in onDestroy, together with the settings receiver registered below.
        RecordingController.getInstance().addListener(recorderEvents);

        clickListener = new RecorderClickListener();
        // Registration uses getActivity(), which is set by the time onCreate runs; the receiver
        // calls back into onSettingsChanged.
        registerSettingsReceiver();

        // Handle savedInstanceState
        if (savedInstanceState != null) {
            // Restore value of pending action
            pendingAction = savedInstanceState.getInt("SAVED_TRIGGERED_ACTION", -1);
            RecordingFile appendedRecording = savedInstanceState.getParcelable("SAVED_APPENDED_RECORDING");

            if (appendedRecording != null) {
                // The parceled copy is used only for its path; the stored value is whatever
                // RecordingFileManager returns for that path, so a later append works on the
                // manager's object. If no recording was saved, pendingRecording stays null.
                pendingRecording = RecordingFileManager.getInstance().findByPath(appendedRecording.getPath());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recorder_fragment, container, false);
        RecorderPresenter presenter = getPresenter();

        if (presenter != null) {
            // The presenter restores its own view state from the same bundle before this fragment
            // binds its buttons.
            presenter.onViewRestore(v, savedInstanceState);
        }
        // Get recording counter view instance
        counterView = v.findViewById(R.id.recorderCounterTextView1);

        vuMeterView = v.findViewById(R.id.vu_meter_view);

        // Recording buttons
        micButton = v.findViewById(R.id.mic_button);
        pauseButton = v.findViewById(R.id.pause_button);
        abortButton = v.findViewById(R.id.abort_button);
        resumeButton = v.findViewById(R.id.resume_button);

        // Click listeners
        micButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        abortButton.setOnClickListener(clickListener);
        resumeButton.setOnClickListener(clickListener);

        // Must come after every findViewById above, since updateViews and updateButtons
        // dereference these views.
        updateViews();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws from controller state each time the fragment starts again, which also resets the
        // counter text when no session is open.
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("SAVED_TRIGGERED_ACTION", pendingAction);
        // pendingRecording may be null; onCreate then reads null back and leaves it unset.
        outState.putParcelable("SAVED_APPENDED_RECORDING", pendingRecording);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The meter runs only between onResume and onPause.
        vuMeterView.resume();
        if (permissionDenied) {
            permissionDenied = false;

            CancelableCallbackDialog dialog = CancelableCallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
            dialog.setMessage(getString(R.string.user_denied_audio_perm));
            dialog.setPositiveButtonText(getString(R.string.open_settings));

            // Set self as target
            dialog.setTargetFragment(this, 2);
            dialog.show(getParentFragmentManager(), "show warning dialog");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        vuMeterView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RecordingController.getInstance().removeListener(recorderEvents);
        if (counterView != null) {
            counterView.stopUpdates();
        }
        setRecordingListener(null);  // avoid leak
        unregisterSettingsReceiver();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            MenuItem optionsItem = menu.findItem(R.id.recorder_options_menu_item);
            MenuItem sortItem = menu.findItem(R.id.player_sort_menu_item);
            MenuItem searchItem = menu.findItem(R.id.search);

            if (optionsItem != null) {
                // Hidden only while the controller reports recording; while paused or idle the
                // options stay reachable. The recording callbacks call invalidateOptionsMenu so
                // this reruns on each state change.
                optionsItem.setVisible(!RecordingController.getInstance().isRecording());
            }
            // On tablets, sort and search are left as the menu defines them; on other devices both
            // are hidden on this screen.
            if (sortItem != null && !AppUtils.isTablet(getContext())) {
                sortItem.setVisible(false);
            }
            if (searchItem != null && !AppUtils.isTablet(getContext())) {
                searchItem.setVisible(false);
            }
        }
    }

    @Override
    public RecorderPresenter createPresenter() {
        return new RecorderPresenter(this);
    }

    @Override
    public boolean onBackPressed() {
        boolean handledByPresenter = false;
        RecorderPresenter presenter = getPresenter();
        if (presenter != null) {
            // Without a presenter, the back press is reported as unhandled (false).
            handledByPresenter = presenter.handleBackPressed();

        }
        return handledByPresenter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.recorder_options_menu_item) {

            if (getFragmentManager() != null) {
                // Showing a dialog fragment after state is saved throws IllegalStateException, so
                // in that case, or when detached, the item falls through to super.
                if (!isStateSaved() && !isDetached()) {
                    final AudioOptionsFragment rOptFragment = new AudioOptionsFragment();
                    rOptFragment.show(getParentFragmentManager(), "recorder_bottom_sheet");
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateViews() {
        RecordingController controller = RecordingController.getInstance();

        // Update buttons
        updateButtons(controller.isRecording() || controller.isPaused(), controller.isPaused(), false);

        // Update counter view
        counterView.setText(controller.isRecording() || controller.isPaused() ? counterView.getText() : "00:00:00");

        // Maybe recorder is paused
        if (controller.isPaused()) {
            micButton.setImageResource(R.drawable.ic_action_stop_white_vector);
        }

        // Context.getColor exists from API 23 (M); older versions use the Resources.getColor
        // variant.
        if (app.files.AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            micButton.setRippleColor(getActivity().getColor(android.R.color.black));
        } else {
            micButton.setRippleColor(getActivity().getResources().getColor(android.R.color.black));
        }
    }

    private void requestRecordingPermissions() {
        // Request for the missing permissions
        boolean recordAudioPermission = AppUtils.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO);
        boolean writeStoragePermission = AppUtils.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!recordAudioPermission && !writeStoragePermission) {
            AppUtils.requestPermissions(this, 2,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (!recordAudioPermission) {
            AppUtils.requestPermissions(this, 2,
                    Manifest.permission.RECORD_AUDIO);
        } else if (!writeStoragePermission) {
            AppUtils.requestPermissions(this, 2,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // An interrupted request delivers empty arrays: a cancellation, so nothing runs.
            if (grantResults.length == 0) {
                return;
            }

            boolean allPermissionsGranted = true;

            // grantResults is indexed in step with permissions. Example: [RECORD_AUDIO denied,
            // WRITE_EXTERNAL_STORAGE granted] still fires onStoragePermissionGranted for the
            // second entry. It then leaves allPermissionsGranted false, so the pending action
            // stays and the denied dialog follows.
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    if (recordingListener != null) {
                        recordingListener.onStoragePermissionGranted();
                    }
                }
            }

            if (allPermissionsGranted) {
                // Replays the parked action. For 1, the recording is passed again to
                // onAppendRecording, which now finds the permissions granted and appends;
                // pendingRecording is cleared afterwards. Any other value does nothing.
                switch (pendingAction) {
                    case 0: {
                        startRecording();
                        break;
                    }
                    case 1: {
                        onAppendRecording(pendingRecording);
                        pendingRecording = null;
                        break;
                    }
                }
                pendingAction = -1;
            } else {
                // Show dialog
                permissionDenied = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void toggleRecording() {
        // Idle means neither recording nor paused; then the start runs or is parked. From either
        // recording or paused, the tap stops the session.
        if (!RecordingController.getInstance().isRecording() && !RecordingController.getInstance().isPaused()) {
            boolean hasPermissions = AppUtils.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermissions) {
                startRecording();
            } else {
                // Parks a start; onRequestPermissionsResult runs startRecording once all
                // permissions are granted.
                pendingAction = 0;

                checkPermissionsWithExplanation();
            }
        } else {
            RecordingController.getInstance().stopRecording();
        }
    }

    private void checkPermissionsWithExplanation() {
        boolean recordAudioRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
        boolean writeStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // shouldShowRequestPermissionRationale is true after an earlier denial that did not block
        // further requests. With no rationale needed, the system prompt appears right away.
        boolean showRationale = recordAudioRationale || writeStorageRationale;

        if (!showRationale) {
            requestRecordingPermissions();
        } else {
            // Explain the user why it is necessary for app to have following permissions
            String message;

            // When both need a rationale, the storage message wins; only one explanation is shown.
            if (writeStorageRationale) {
                message = getString(R.string.write_storage_perm_explain);
            } else {
                message = getString(R.string.record_audio_perm_explain);
            }

            // Sets self as target fragment
            CallbackDialog dialog = CallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION);
            dialog.setMessage(message);
            // Whatever button closes this dialog, onResult then requests the permissions.
            dialog.setTargetFragment(this, 2);
            dialog.show(getParentFragmentManager(), "permissions explanation");
        }
    }

    @Override
    public void onResult(DialogInterface dialog, int which, MessageDialog.DialogIdHolder.DialogId dialogId) {
        // The which argument is ignored: any result from the explanation dialog leads to the
        // system request.
        if (dialogId == MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION) {
            requestRecordingPermissions();
        }
        // Explicitly opened the settings for this app
        else if (dialogId == MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_DENIED) {
            // requireNonNull throws if the fragment has no activity at that moment.
            AppUtils.openAppSettings(Objects.requireNonNull(getActivity()));
        }
    }

    private boolean isKeepScreenOnEnabled() {
        String recorderKeepScreenOnKey = getString(R.string.keep_screen_on_recording_key);
        // Off unless the user turned it on. It is read at each start, so a change applies to the
        // next session.
        return PrefsStore.getInstance().getBoolean(recorderKeepScreenOnKey, false);
    }

    private void stopVuMeter() {
        // reset, not pause: the meter is cleared at session start, stop and abort.
        vuMeterView.reset();
    }

    private void unregisterSettingsReceiver() {
        settingsReceiver.clearCallback();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
    }

    private void registerSettingsReceiver() {
        settingsReceiver = new SettingsReceiver();
        settingsReceiver.setCallback(this);

        // A local broadcast, so only senders inside this app reach the receiver.
        IntentFilter intentFilter = new IntentFilter("ACTION_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, intentFilter);
    }

    private void startRecording() {
        // Also serves the resume button. If the controller is recording, this pauses; if paused,
        // it calls controller.startRecording again; if idle, it starts a new session.
        if (RecordingController.getInstance().isRecording()) {
            // Pause recording
            RecordingController.getInstance().pauseRecording();
        } else {
            System.out.println("Recording btn press: " + new Date().toString());
            if (!RecordingController.getInstance().isPaused()) {
                // Check external storage is removed
                if (StorageUtils.isExternalStorageRemoved()) {
                    Intent showDialogIntent = new Intent("AUDIO_REC_DIALOG");
                    showDialogIntent.putExtra("dialog_title", getString(R.string.error));
                    showDialogIntent.putExtra("dialog_message", getString(R.string.sdcard_not_present));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showDialogIntent);
                }

                // Start recording
                RecordingController.getInstance().startRecording();
                // The UI updates here right away, without waiting for a controller callback.
                onRecordingStarted(false);
                // Counts each start, resumes included: a stored 4 becomes 5. A missing key reads
                // as 0, so the first start stores 1.
                int numberOfRecordings = PrefsStore.getInstance().getInt("AudioRec_NrOfRecordings", 0);
                ++numberOfRecordings;

                // Store number of recordings
                PrefsStore.getInstance().putInt("AudioRec_NrOfRecordings", numberOfRecordings);

            } else {
                // Paused case: the same controller call and the same count increment as a fresh
                // start.
                RecordingController.getInstance().startRecording();
                onRecordingStarted(false);

                int numberOfRecordings = PrefsStore.getInstance().getInt("AudioRec_NrOfRecordings", 0);
                ++numberOfRecordings;

                // Store number of recordings
                PrefsStore.getInstance().putInt("AudioRec_NrOfRecordings", numberOfRecordings);
            }
        }
    }

    private void updateButtons(boolean isVisible, boolean isResumeVisible, boolean animate) {
        updateButtons(isVisible, isResumeVisible, animate, false);
    }

    /**
     * isVisible means a session is open. noAbortPauseAnim leaves the abort button untouched, so
     * only the pause button is shown or animated.
     */
    private void updateButtons(boolean isVisible, boolean isResumeVisible, boolean animate, boolean noAbortPauseAnim) {
        RecordingController controller = RecordingController.getInstance();

        if (isVisible) {
            micButton.setImageResource(R.drawable.ic_action_stop_white_vector);
            resumeButton.setVisibility(isResumeVisible ? View.VISIBLE : View.GONE);

            // The pause button needs both a live recording (controller state or recordingActive)
            // and PCM recording; otherwise it stays invisible. Example: after a pause callback,
            // recordingActive is false and the controller is not recording, so pause hides while
            // resume shows.
            boolean showPauseButton = (controller.isRecording() || recordingActive) && RecordingUtils.isRecordedFromPcm();

            if (animate) {
                if (showPauseButton) {
                    if (!noAbortPauseAnim) {
                        AnimationUtils.show(abortButton, pauseButton);
                    } else {
                        AnimationUtils.show(pauseButton);
                    }
                } else {
                    if (!noAbortPauseAnim) {
                        AnimationUtils.show(abortButton);
                    }
                    // INVISIBLE rather than GONE keeps its layout space, so the other buttons do
                    // not shift.
                    pauseButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if (!noAbortPauseAnim) {
                    abortButton.setVisibility(View.VISIBLE);
                }
                pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            // Idle state: the mic icon comes back, resume is removed from the layout, and abort
            // and pause are hidden but keep their space.
            resumeButton.setVisibility(View.GONE);
            micButton.setImageResource(R.drawable.ic_mic_white_vector);

            if (animate) {
                AnimationUtils.hide(abortButton, pauseButton);
            } else {
                abortButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onRecorderReset() {
        recordingActive = false;
        // A failed start from the controller lands here, and the buttons return to idle with
        // animation.
        updateButtons(false, false, true);
    }

    @Override
    public void onAppendRecording(RecordingFile recording) {
        // Null is ignored, so a pending append with no recording does nothing.
        if (recording == null) {
            return;
        }
        if (recordingListener != null) {
            // The listener hears of the request before the permission check, so it is told even
            // when the append gets parked.
            recordingListener.onAppendRequested();
        }
        if (AppUtils.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            RecordingController.getInstance().appendRecording(recording);
        } else {
            // Parks the append; the same recording is passed again once permissions come back.
            pendingAction = 1;
            pendingRecording = recording;
            checkPermissionsWithExplanation();
        }
    }

    @Override
    public void onRecordingPaused() {
        recordingActive = false;

        if (getActivity() != null) {
            // force to update action bar options menu (audio options)
            getActivity().invalidateOptionsMenu();

            // Shows stop, resume and abort; the pause button hides because recordingActive is now
            // false.
            updateButtons(true, true, true);
        }

        Toast.makeText(getActivity(), getString(R.string.recorder_paused), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordingStopped() {
        Activity activity = getActivity();
        if (activity != null) {
            // force to update action bar options menu (audio options)
            getActivity().invalidateOptionsMenu();
            updateButtons(false, false, true);
            stopVuMeter();

            // The keep-screen-on flag is cleared whether or not a start set it; clearing an unset
            // window flag has no effect.
            try {
                // Clear keep screen on
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onRecordingAborted() {
        Toast.makeText(getActivity(), getString(R.string.recording_aborted_toast), Toast.LENGTH_SHORT).show();
        recordingActive = false;

        if (getActivity() != null) {
            // force to update action bar options menu (audio options)
            getActivity().invalidateOptionsMenu();

            updateButtons(false, false, true);

            stopVuMeter();
        }
    }

    @Override
    public void onRecordingStarted(boolean showResumeButton) {
        // Hide resume button
        resumeButton.setVisibility(View.GONE);

        if (getActivity() != null) {
            // force to update action bar options menu (audio options)
            getActivity().invalidateOptionsMenu();
        }

        if (!recordingActive) {
            recordingActive = true;
        }

        // The argument is passed as noAbortPauseAnim. From the controller it means the start was
        // an append, and then only the pause button is animated in while the abort button is left
        // as it was. Resume is hidden regardless.
        updateButtons(true, false, true, showResumeButton);
        stopVuMeter();
        // Keep screen on
        if (isKeepScreenOnEnabled()) {
            try {
                // The flag set on the activity window lasts until onRecordingStopped clears it.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onSettingsChanged() {
        // Broadcasts can arrive while the fragment is not attached; then nothing is refreshed.
        if (!isAdded()) {
            return;
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onRecorderReleased() {

    }

    /**
     * The fragment manager that shows the append dialog. It is this fragment's own child manager,
     * so the dialog reports to this fragment as its parent.
     */
    public androidx.fragment.app.FragmentManager getAppendHandler() {
        return getChildFragmentManager();
    }

    /**
     * onAppendRequested and onStoragePermissionGranted are called from this fragment, the
     * others from the recording cards of RecordingCardsPresenter.
     */
    public interface RecorderListener {
        void onAppendRequested();
        void onStoragePermissionGranted();
        void onRecordingCreated(RecordingFile recordingFile);
        void onRecordingsReloaded();
        void onRecordingRemoved(RecordingFile recordingFile);
        void onRecordingChanged(RecordingFile recordingFile);
        /** Show the recordings page. */
        void onShowRecordings();
        /** Play the recording. */
        void onPlayRecording(RecordingFile recordingFile);
        /** Open the recording in the trimmer. */
        void onTrimRecording(RecordingFile recordingFile);
        /** Set the recording as ringtone. */
        void onSetAsRingtone(RecordingFile recordingFile);
    }

    /**
     * Registered with RecordingController. Each event goes to the fragment's handler for it.
     */
    private class RecorderEvents implements app.recorder.listeners.RecorderCallbacks {
        @Override
        public void onPaused() {
            onRecordingPaused();
        }

        @Override
        public void onStarted(boolean appended) {
            // The appended flag becomes showResumeButton, which updateButtons reads as
            // noAbortPauseAnim.
            onRecordingStarted(appended);
        }

        @Override
        public void onStopped() {
            onRecordingStopped();
        }

        @Override
        public void onStartFailed() {
            // A failed start resets the buttons to idle.
            onRecorderReset();
        }

        @Override
        public void onAborted() {
            onRecordingAborted();
        }

        @Override
        public void onError() {
            onRecorderReleased();
        }
    }

    /**
     * Routes each tap by view id; the resume button reuses startRecording, which resumes a paused
     * session.
     */
    private class RecorderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mic_button: {
                    toggleRecording();
                    break;
                }
                case R.id.pause_button: {
                    onPauseClicked();
                    break;
                }
                case R.id.abort_button: {
                    onAbortClicked();
                    break;
                }
                case R.id.resume_button: {
                    startRecording();
                    break;
                }
            }
        }

        private void onPauseClicked() {
            RecordingController.getInstance().pauseRecording();
        }

        private void onAbortClicked() {
            // Confirmation is on by default when the preference has never been set.
            String abortConfirmKeyName = RecorderFragment.this.getString(R.string.show_confirmation_dialog_abort_key);
            // whether confirm dialog is shown
            boolean showConfirmDialog = PrefsStore.getInstance().
                    getBoolean(abortConfirmKeyName, true);

            // With confirmation on and getActivity() null, nothing happens: no dialog and no abort.
            if (showConfirmDialog && getActivity() != null) {
                // Start dialog
                AbortRecordingDialog.newInstance().show(getActivity().getSupportFragmentManager(),
                        MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_ABORT.toString());
            } else if (!showConfirmDialog) {
                // With confirmation turned off, the session aborts at once with no dialog.
                RecordingController.getInstance().abortRecording();
            }
        }
    }
}
