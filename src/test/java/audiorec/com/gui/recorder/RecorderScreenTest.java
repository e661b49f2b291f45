/*
 * Exercises the recorder page through its views and dialogs, with the recorder service created by
 * Robolectric and bound in process and the microphone replaced by ToneSource so real audio reaches
 * the files. setUp fixes the format, the free space and an empty recordings list; each test then
 * calls startScreen, drives buttons, menus and dialogs, and polls with waitFor. waitFor runs the
 * main looper between checks, so posted UI work and background recording both advance.
 * RecordingController and the recordings list are shared singletons, so tearDown aborts any
 * recording and lets its last posted events run before destroying the service, keeping one test's
 * state out of the next.
 */
package audiorec.com.gui.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.audioRec.pro2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.audio.options.AudioOptionsFragment;
import app.core.PrefsReset;
import app.core.PrefsStore;
import app.core.TestHost;
import app.dialogs.AbortRecordingDialog;
import app.dialogs.CallbackDialog;
import app.dialogs.CancelableCallbackDialog;
import app.dialogs.MessageDialog;
import app.dialogs.RenameRecordingDialog;
import app.notifications.AudioFiles;
import app.notifications.RecordingFileManager;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.playback.PlaybackTestSupport.SessionRouter;
import audiorec.com.gui.services.RecorderService;
import audiorec.com.gui.services.RecorderServiceConnector;
import audiorec.com.gui.views.VuMeterView;

/**
 * The recorder page (page 0 of AudioRecActivity) with the microphone fed a tone by
 * ShadowAudioRecord and the recorder service bound in process.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderScreenTest {

    private Application app;
    /**
     * Kept so tests can pause and resume the activity, and so the permission tests can run its
     * lifecycle again after answering a request.
     */
    private ActivityController<AudioRecActivity> controller;
    private AudioRecActivity activity;
    private RecorderFragment fragment;
    private ServiceController<RecorderService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefsStore prefs = PrefsReset.reset();
        // 16-bit PCM at 44,100 Hz is the format the remaining-time label is worked out from:
        // 88,200 bytes per second.
        prefs.putString(app.getString(R.string.encoding_key), "PCM");
        prefs.putString(app.getString(R.string.sample_rate_key), "44100");
        prefs.putString(app.getString(R.string.channel_config_key), "16");
        // A million available blocks on the root give plenty of space; the storage test later
        // re-registers it with only 100.
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        // The recordings list is static: reload it from this test's empty folder.
        RecordingFileManager.getInstance().startLoading();
        waitFor(() -> RecordingFileManager.getInstance().getCount() == 0);
        // Each AudioRecord the recorder opens reads from a fresh ToneSource, so every recording's
        // tone starts at sample zero.
        ShadowAudioRecord.setSourceProvider(record -> new ToneSource());
        service = Robolectric.buildService(RecorderService.class).create();
        // Any bindService for RecorderService receives this in-process service's binder, so the
        // connector binds without starting a separate service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.get().onBind(new Intent()));
        TestHost.bindPlayerService();
    }

    @After
    public void tearDown() {
        RecordingController recorder = RecordingController.getInstance();
        // RecordingController is a singleton, so a recording left running here would carry over
        // into the next test.
        if (recorder.isRecording() || recorder.isPaused()) {
            recorder.abortRecording();
            waitFor(() -> !recorder.isRecording() && !recorder.isPaused());
        }
        // The recorder's last events are posted to the main looper: run them within this test.
        waitFor(() -> !RecorderServiceConnector.getInstance().isBound());
        // waitFor with a true condition idles the main looper once and returns, so thirty rounds
        // with 10 ms sleeps drain posted events for about 300 ms.
        for (int i = 0; i < 30; i++) {
            waitFor(() -> true);
            sleep(10);
        }
        // Unbinding before destroying the service, and clearing the source last, leaves no binding
        // or tone source behind for the next test.
        RecorderServiceConnector.getInstance().unbind();
        service.destroy();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Grants or denies both permissions before the activity starts, then waits until the recorder
     * page's fragment has a view; the permission tests pass false to reach the request path.
     */
    private void startScreen(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(AudioRecActivity.class).setup();
        activity = controller.get();
        waitFor(() -> findRecorderFragment() != null);
        fragment = findRecorderFragment();
    }

    /**
     * Returns the first RecorderFragment whose view exists; when none has one yet it idles the
     * main looper so the next poll can find it attached.
     */
    private RecorderFragment findRecorderFragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecorderFragment && f.getView() != null) {
                return (RecorderFragment) f;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return null;
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void startRecording() {
        view(R.id.mic_button).performClick();
        // The recording starts through the bound service, so the test waits for the controller's
        // state instead of assuming it after the click.
        waitFor(() -> RecordingController.getInstance().isRecording());
    }

    /** Records until the tone has reached the file, stops, and waits for the card; gives the file's path. */
    private String recordToTheCard() {
        startRecording();
        String path = RecordingController.getInstance().getCurrentFile();
        // 44 bytes is the size of a bare WAV header, so a longer file holds at least some tone
        // samples.
        waitFor(() -> new File(path).length() > 44);
        view(R.id.mic_button).performClick();
        waitFor(() -> view(R.id.newRecordingCard).getVisibility() == View.VISIBLE);
        return path;
    }

    /**
     * Opens the card's overflow menu and runs its item listener for itemId, as a tap on that item
     * would, then idles so the resulting dialog or action appears; returns the menu so a test can
     * compare it with a later popup.
     */
    private PopupMenu chooseFromTheCardMenu(int itemId) {
        view(R.id.overflowMenuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling after the click lets the dismissal and the action the button starts run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1,000 polls 10 ms apart, about ten seconds; the main looper is idled before every
     * check so work posted from background threads runs on the test thread.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("condition not reached");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordThenStopListsTheFileAndAsksForItsName() {
        PrefsStore.getInstance().putBoolean(app.getString(R.string.ask_for_filename_key), true);
        PrefsStore.getInstance().putBoolean(app.getString(R.string.keep_screen_on_recording_key), true);
        startScreen(true);
        // The page's receivers must come back after a pause.
        controller.pause().resume();

        startRecording();
        String path = RecordingController.getInstance().getCurrentFile();
        TextView remaining = (TextView) view(R.id.remainingSizeTextView);
        waitFor(() -> remaining.getText().toString().startsWith("Remaining: "));
        int flags = activity.getWindow().getAttributes().flags;
        // While recording with the keep-screen-on preference set, the window carries
        // FLAG_KEEP_SCREEN_ON; after the stop below it must be cleared.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, view(R.id.recordingNameTextView).getVisibility());
        waitFor(() -> new File(path).length() > 44); // the tone has reached the file

        view(R.id.mic_button).performClick();
        // With ask_for_filename on, stopping must list the file, show the card and open the rename
        // dialog.
        waitFor(() -> dialog(activity, "rename_dialog") != null);

        assertTrue(dialog(activity, "rename_dialog") instanceof RenameRecordingDialog);
        assertTrue(new File(path).length() > 44);
        assertNotNull(RecordingFileManager.getInstance().findByPath(path));
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, view(R.id.newRecordingCard).getVisibility());
    }

    @Test
    public void remainingLabelShowsHoursWithHundredths() {
        startScreen(true);
        TextView remaining = (TextView) view(R.id.remainingSizeTextView);
        // 1,000,000 blocks of 4096 bytes at 88,200 B/s: 46,439 s, 12 h and 53 min (0.88 h).
        waitFor(() -> "Remaining: 12.88 h".contentEquals(remaining.getText()));
    }

    @Test
    @Config(shadows = {SessionRouter.Controller.class, SessionRouter.Session.class}) // the player page lists the file
    public void widgetStopOnAColdStartAsksForTheName() {
        PrefsStore.getInstance().putBoolean(app.getString(R.string.ask_for_filename_key), true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The recording starts through the controller before any activity exists.
        RecordingController.getInstance().startRecording();
        waitFor(() -> RecordingController.getInstance().isRecording());
        String path = RecordingController.getInstance().getCurrentFile();
        waitFor(() -> new File(path).length() > 44);

        Intent stop = new Intent(app, AudioRecActivity.class).setAction("call_from_widget_to_stop_recording_and_show_rename_dialog");
        // The activity is cold-started with the widget's stop action and must stop the running
        // recording, list its file and ask for a name.
        activity = Robolectric.buildActivity(AudioRecActivity.class, stop).setup().get();

        waitFor(() -> dialog(activity, "rename_dialog") != null);
        assertNotNull(RecordingFileManager.getInstance().findByPath(path));
    }

    @Test
    public void pauseAndResumeButtonsChangeTheState() {
        startScreen(true);
        startRecording();
        // While recording, pause is shown; once paused, resume is shown; after resuming, resume is
        // gone again.
        assertEquals(View.VISIBLE, view(R.id.pause_button).getVisibility());

        view(R.id.pause_button).performClick();
        waitFor(() -> RecordingController.getInstance().isPaused());
        assertEquals(View.VISIBLE, view(R.id.resume_button).getVisibility());

        view(R.id.resume_button).performClick();
        waitFor(() -> RecordingController.getInstance().isRecording());
        assertEquals(View.GONE, view(R.id.resume_button).getVisibility());
    }

    @Test
    public void abortThroughItsDialogDeletesTheFile() {
        startScreen(true);
        startRecording();
        String path = RecordingController.getInstance().getCurrentFile();

        // The abort button opens AbortRecordingDialog under the tag DIALOG_ID_ABORT; its positive
        // button must delete the file, stop recording and drop the list entry.
        view(R.id.abort_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment abort = dialog(activity, "DIALOG_ID_ABORT");
        assertTrue(abort instanceof AbortRecordingDialog);
        click(abort, DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> !new File(path).exists());
        assertFalse(RecordingController.getInstance().isRecording());
        assertNull(RecordingFileManager.getInstance().findByPath(path));
    }

    @Test
    public void abortWithTheConfirmationTurnedOffAbortsAtOnce() {
        // With the abort confirmation preference off, the abort tap deletes the file and no dialog
        // is shown.
        PrefsStore.getInstance().putBoolean(app.getString(R.string.show_confirmation_dialog_abort_key), false);
        startScreen(true);
        startRecording();
        String path = RecordingController.getInstance().getCurrentFile();

        view(R.id.abort_button).performClick();

        waitFor(() -> !new File(path).exists());
        assertNull(dialog(activity, "DIALOG_ID_ABORT"));
    }

    @Test
    public void optionsSheetFormatIsUsedByTheNextRecording() {
        startScreen(true);
        shadowOf(activity).clickMenuItem(R.id.recorder_options_menu_item);
        waitFor(() -> dialog(activity, "recorder_bottom_sheet") != null);
        AudioOptionsFragment sheet = (AudioOptionsFragment) dialog(activity, "recorder_bottom_sheet");
        Spinner format = sheet.getMainLayout().findViewById(R.id.audioFormat_spinner);
        // Looks up MP3's position among the format values instead of hard-coding it.
        int mp3 = Arrays.asList(app.getResources().getStringArray(R.array.qualityValues)).indexOf("MP3");
        format.setSelection(mp3);
        AdapterView.OnItemSelectedListener listener = format.getOnItemSelectedListener();
        // The listener is called directly with the MP3 position as both position and id, as the
        // spinner reports a user's pick.
        listener.onItemSelected(format, null, mp3, mp3);
        sheet.dismiss();

        startRecording();
        // The new recording's extension shows that the sheet's format was taken up.
        assertTrue(RecordingController.getInstance().getCurrentFile().endsWith(".mp3"));

        // The sheet's gain row must still open gain_dialog after the sheet was dismissed and
        // recording began.
        sheet.getMainLayout().findViewById(R.id.gain_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialog(activity, "gain_dialog"));
    }

    @Test
    public void continueFromTheCardMenuAppendsToTheSameFile() {
        startScreen(true);
        String path = recordToTheCard();
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        // A 100,000 µs duration lets the extractor report a length for the recorded file, unlike
        // the track without a duration in appendToAFileWithoutRecordingInfoUsesTheSettings.
        format.setLong(MediaFormat.KEY_DURATION, 100000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);

        chooseFromTheCardMenu(R.id.item_continue_recording);
        // The append dialog lives in the page fragment's child fragment manager, not the
        // activity's.
        click((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("append_dialog"), DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> RecordingController.getInstance().isRecording());
        assertEquals(path, RecordingController.getInstance().getCurrentFile());

        // Stopped, the card shows the longer file's size.
        TextView size = (TextView) view(R.id.stoppedRecordingSizeTextView);
        // Text left on the card from the first stop, compared with the card after the append.
        String before = size.getText().toString();
        long length = new File(path).length();
        // The appended tone must grow the same file past four times its first length before
        // stopping.
        waitFor(() -> new File(path).length() > 4 * length);
        view(R.id.mic_button).performClick();
        waitFor(() -> view(R.id.newRecordingCard).getVisibility() == View.VISIBLE);
        // The card's size text must match the list entry's getSize for the longer file and differ
        // from the text before the append.
        assertEquals(RecordingFileManager.getInstance().findByPath(path).getSize(), size.getText().toString());
        assertFalse(before.contentEquals(size.getText()));
    }

    @Test
    public void appendToAFileWithoutRecordingInfoUsesTheSettings() {
        startScreen(true);
        String path = recordToTheCard();
        // A track without a duration: the file's recording info can't be read.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 44100, 1), new byte[0]);
        RecordingFile file = AudioFiles.openAudioFile(new File(path));
        assertNull(file.getRecordingInfo());

        // appendRecording is called directly, skipping the card menu and its dialog; without
        // recording info it must still record into the same path.
        RecordingController.getInstance().appendRecording(file);

        waitFor(() -> RecordingController.getInstance().isRecording());
        assertEquals(path, RecordingController.getInstance().getCurrentFile());
    }

    @Test
    public void deleteFromTheCardMenuRemovesTheFileAndTheCard() {
        startScreen(true);
        String path = recordToTheCard();

        PopupMenu menu = chooseFromTheCardMenu(R.id.item_delete);
        click(dialog(activity, "delete_dialog"), DialogInterface.BUTTON_POSITIVE);

        // Both the file on disk and its list entry must be gone.
        waitFor(() -> !new File(path).exists() && RecordingFileManager.getInstance().findByPath(path) == null);
        view(R.id.overflowMenuButton).performClick();
        // Tapping the overflow button after the delete opens no new popup, so the latest popup is
        // still the one used for the delete.
        assertEquals(menu, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void setAsRingtoneFromTheCardMenuPointsTheDefaultAtTheRecording() throws Exception {
        // WRITE_SETTINGS is needed to change the system default ringtone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        startScreen(true);
        File file = new File(recordToTheCard());

        chooseFromTheCardMenu(R.id.item_set_as_ringtone);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            // The default ringtone URI must resolve to content byte-for-byte equal to the
            // recording.
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void sdCardRemovedAndLowStorageWarningsShowDialogs() {
        startScreen(true);
        // With external storage reported removed, starting still records but shows message_dialog;
        // the mic then stops it and the card appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startRecording();
        assertNotNull(dialog(activity, "message_dialog"));
        view(R.id.mic_button).performClick();
        waitFor(() -> view(R.id.newRecordingCard).getVisibility() == View.VISIBLE);

        // Only 100 available blocks remain, 409,600 bytes at 4,096 per block and under five
        // seconds at 88,200 B/s, so the next recording must raise low_storage_dialog and then stop
        // by itself.
        ShadowStatFs.registerStats("/", 1000000, 100, 100);
        view(R.id.mic_button).performClick();
        waitFor(() -> dialog(activity, "low_storage_dialog") != null);
        waitFor(() -> !RecordingController.getInstance().isRecording());
    }

    @Test
    public void deniedPermissionShowsTheExplanationThenTheDeniedDialog() {
        // With the rationale flag set for RECORD_AUDIO, the mic tap shows the explanation dialog
        // before any permission request is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        startScreen(false);

        view(R.id.mic_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment explanation = dialog(activity, "permissions explanation");
        assertTrue(explanation instanceof CallbackDialog);
        click(explanation, DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // Answers the request with PERMISSION_DENIED for every permission asked, in the same
        // order.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The denied dialog is looked for only after a pause, a resume and an idle.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog(activity, "show warning dialog") instanceof CancelableCallbackDialog);
        assertFalse(RecordingController.getInstance().isRecording());
    }

    @Test
    public void anInterruptedPermissionRequestStartsNothing() {
        startScreen(false);
        view(R.id.mic_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);

        // Empty permission and result arrays are what Android passes when a request is
        // interrupted; the page must then not bind the recorder service.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(RecorderServiceConnector.getInstance().isBound());
    }

    @Test
    public void eachCallbackDialogReportsItsOwnId() {
        startScreen(false);
        CallbackDialog explanation = CallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION);
        // A second dialog is built with the denied id and never shown; the shown explanation must
        // keep its own id instead of taking the later one.
        CancelableCallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
        // Request code 2 on the recorder page lets the dialog's button report back to that
        // fragment.
        explanation.setTargetFragment(fragment, 2);
        explanation.show(fragment.getParentFragmentManager(), "permissions explanation");
        shadowOf(Looper.getMainLooper()).idle();

        click(explanation, DialogInterface.BUTTON_POSITIVE);

        // The explanation's OK requests the permissions; the denied dialog's would open the settings.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void levelMeterBuiltInCodeLaysOut() {
        VuMeterView meter = new VuMeterView(app);
        // Built from code rather than inflated, the meter must take the width it is laid out with.
        meter.layout(0, 0, 300, 100);
        assertEquals(300, meter.getWidth());
    }

    /** A 440 Hz tone at 44.1 kHz, about as fast as a microphone delivers it. */
    public static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Shared by both read methods, so a recording's wave stays continuous across reads and
         * across the two methods.
         */
        private long sample;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                // An amplitude of 8,000 keeps every sample well within a short.
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100.0));
            }
            pace(size);
            return size;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Writes each sample low byte first; with an odd size the last byte is left untouched,
            // yet the whole size is reported as read.
            for (int i = 0; i + 1 < size; i += 2) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100.0));
                data[offset + i] = (byte) s;
                data[offset + i + 1] = (byte) (s >> 8);
            }
            // Two bytes make one sample, so pacing uses half the byte count.
            pace(size / 2);
            return size;
        }

        private static void pace(int samples) {
            try {
                // Sleeps as long as the samples last at 44.1 kHz, at least 1 ms: 4,410 samples
                // take 100 ms, so files grow at about real speed.
                Thread.sleep(Math.max(1, samples * 1000L / 44100));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the reading thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
