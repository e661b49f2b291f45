/*
 * Tests the player page: PlayerFragment's recordings list, playback through MusicService,
 * notification actions, row actions, multi-select sharing and a few of the page's widgets.
 * openPage writes two WAVs, loads them through RecordingFileManager, creates MusicService and
 * makes bindService hand back its binder, and routes session controller calls to the service's
 * callback. It then adds the fragment to a plain AppCompatActivity and waits for two rows. The
 * configured shadows replace the framework media controller and session so transport controls
 * reach the service. Tests read private state with field and wait with waitFor.
 */
package audiorec.com.gui.playback;

import static audiorec.com.gui.playback.PlaybackTestSupport.field;
import static audiorec.com.gui.playback.PlaybackTestSupport.waitFor;
import static audiorec.com.gui.playback.PlaybackTestSupport.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.PrefsReset;
import app.core.PrefsStore;
import app.notifications.RecordingFileManager;
import app.player.session.MediaBrowserHelper;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.playback.service.MusicService;
import audiorec.com.gui.playback.ui.CustomSeekBarLayout;
import audiorec.com.gui.playback.ui.PlayerNotificationManager;
import audiorec.com.gui.playback.ui.PlayerSeekBar;
import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.playback.ui.fragment.SelectionActionCallback;
import audiorec.com.gui.recorder.RecorderScreenTest;
import audiorec.com.gui.recorder.RecordingController;
import audiorec.com.gui.services.RecorderService;
import audiorec.com.gui.tools.ActionsBottomSheet;
import audiorec.com.gui.tools.playbackVuMeter.PlaybackVuMeter;

import com.audioRec.pro2.R;

/** Page 1: the recordings list, playback through MusicService, the notification and the row actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackTestSupport.SessionRouter.Controls.class, PlaybackTestSupport.SessionRouter.Controller.class,
        PlaybackTestSupport.SessionRouter.Session.class})
public class PlayerPageTest {

    private Application app;
    private File dir;
    private ServiceController<MusicService> service;
    // host and list may be replaced by a test, as the continue-recording test does; rows and
    // chooseAction always read the current ones.
    private AppCompatActivity host;
    private PlayerFragment fragment;
    private RecyclerView list;

    @Before
    public void openPage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dir = new File(app.getFilesDir(), "recs");
        assertTrue(dir.mkdirs());
        PrefsReset.reset().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        // "beta" is the newer and longer one, so name and date orders differ.
        wav(new File(dir, "alpha.wav"), 8000, new short[8000]).setLastModified(1_000_000_000_000L);
        wav(new File(dir, "beta.wav"), 8000, new short[16000]).setLastModified(1_100_000_000_000L);
        // These registrations replace the one- and two-second lengths wav gave the player for the
        // same paths.
        for (String name : new String[]{"alpha.wav", "beta.wav"}) {
            // The player plays them for a minute, so none ends while the test looks at it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        // Recordings are loaded before the fragment exists, so its first list already holds them.
        loadRecordings();

        // Only created, not started; the fragment's media browser reaches it through the bind
        // below.
        service = Robolectric.buildService(MusicService.class).create();
        // A bindService for MusicService gets the binder onBind returns for the media browser
        // interface, so the browser connects in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Needs the session that create made, so it must follow create.
        PlaybackTestSupport.SessionRouter.routeTo(field(service.get(), "mediaSession"));

        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new PlayerFragment();
        // commitNow makes the fragment's view exist before the recycler view is looked up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = host.findViewById(R.id.recyclerView);
        waitFor(() -> rows().size() == 2);
    }

    private void loadRecordings() throws InterruptedException {
        // The counter is registered before startLoading, so the broadcast is not missed.
        AtomicInteger loads = count("ACTION_FILES_LOADED");
        RecordingFileManager.getInstance().startLoading();
        waitFor(() -> loads.get() > 0);
    }

    /** Counts the local broadcasts of the action from now on. */
    private AtomicInteger count(String action) {
        AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }

    private List<String> rows() {
        // The list is measured and laid out on each call because RecyclerView attaches rows only
        // during layout; names come back in on-screen order, without the file extension.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameTextView)).getText().toString());
        }
        return names;
    }

    private PlaybackStateCompat state() {
        // A new controller on each call reads the session's current state through the service's
        // token.
        MediaSessionCompat.Token token = service.get().getSessionToken();
        return new MediaControllerCompat(app, token).getPlaybackState();
    }

    private String notificationTitle() {
        // Null until the service has shown a foreground notification.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private void waitForConnection() throws Exception {
        // The presenter's browser helper has transport controls only once it is connected to the
        // service.
        MediaBrowserHelper helper = field(field(fragment, "presenter"), "mediaBrowserHelper");
        waitFor(() -> helper.getTransportControls() != null);
        // Animations end at once, so the seek bar's animation does not move the clock to the end
        // of the track while the test waits.
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
    }

    @Test
    public void listsTheRecordingsInTheChosenSortOrder() throws Exception {
        // Sort values 1 and 4 both list alpha first; 3 lists beta first, because beta differs from
        // alpha in both date and length.
        fragment.applySort(1);
        waitFor(() -> rows().equals(List.of("alpha", "beta")));
        fragment.applySort(4);
        waitFor(() -> rows().equals(List.of("alpha", "beta")));
        fragment.applySort(3);
        waitFor(() -> rows().equals(List.of("beta", "alpha")));

        // The stored key is the one the recordings' own order reads.
        assertEquals(3, PrefsStore.getInstance().getInt("player_fragment_sort_by_key", -1));
        // Sorting the manager's files by their natural order also puts beta first, since that
        // order reads the stored key 3.
        List<RecordingFile> files = new ArrayList<>(RecordingFileManager.getInstance().getFileList());
        Collections.sort(files);
        assertEquals("beta", files.get(0).getNameWithoutExtension());
    }

    @Test
    public void tapPlaysNextPlaysTheOtherAndTheNotificationPauses() throws Exception {
        fragment.applySort(1);
        waitFor(() -> rows().equals(List.of("alpha", "beta")));
        waitForConnection();

        // Clicking alpha's row starts MusicService and playback, and the notification shows
        // alpha's title.
        list.getChildAt(0).performClick();
        waitFor(() -> state() != null && state().getState() == PlaybackStateCompat.STATE_PLAYING);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        assertEquals("alpha", notificationTitle());

        // The next button moves playback to beta, which keeps playing.
        host.findViewById(R.id.next_button).performClick();
        waitFor(() -> "beta".equals(notificationTitle()));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());

        Notification.Action pause = null;
        // The pause action is found by its title among the last foreground notification's actions.
        for (Notification.Action a : shadowOf(service.get()).getLastForegroundNotification().actions) {
            if (app.getString(R.string.pause).contentEquals(a.title)) pause = a;
        }
        assertNotNull(pause);
        // Drains the recorded starts so the next one seen comes from the pause intent.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops the service starts seen so far
        }
        // Sending the PendingIntent only records a service start; the test hands that intent to
        // startCommand itself, with flags 0 and start id 2, to make the service act on it.
        pause.actionIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent button = shadowOf(app).getNextStartedService();
        service.withIntent(button).startCommand(0, 2);
        waitFor(() -> state().getState() == PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void renameAndDeleteChangeTheListAndTheFiles() throws Exception {
        fragment.applySort(1);
        waitFor(() -> rows().equals(List.of("alpha", "beta")));

        // Action position 1 opens the rename dialog for alpha; after the rename, gamma lists after
        // beta.
        chooseAction(0, 1);
        DialogFragment rename = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("rename_dialog");
        // The dialog's root view is reached through its edit text so the positive button can be
        // found next to it.
        View dialogView = rename.getDialog().findViewById(R.id.rename_editText).getRootView();
        ((EditText) dialogView.findViewById(R.id.rename_editText)).setText("gamma");
        dialogView.findViewById(R.id.positive_button).performClick();
        waitFor(() -> rows().equals(List.of("beta", "gamma")));
        assertTrue(new File(dir, "gamma.wav").exists());
        assertFalse(new File(dir, "alpha.wav").exists());

        // Action position 3 on row 0, now beta, opens the delete dialog; confirming removes the
        // file and the row.
        chooseAction(0, 3);
        DialogFragment delete = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("delete_dialog");
        ((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows().equals(List.of("gamma")));
        assertFalse(new File(dir, "beta.wav").exists());
    }

    @Test
    public void continueRecordingFromThePlayerPageAppendsToTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers file-system stats for "/" and feeds the shadow AudioRecord a tone, so the
        // recorder has space and audio to work with.
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        ShadowAudioRecord.setSourceProvider(record -> new RecorderScreenTest.ToneSource());
        ServiceController<RecorderService> recorder = Robolectric.buildService(RecorderService.class).create();
        // RecorderService is bound the same way as MusicService, so the recorder page can connect
        // to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), recorder.get().onBind(new Intent()));
        AudioRecActivity main = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        // The full main activity takes over as host, and list is read from its player page.
        host = main;
        list = main.getPlayerFragment().requireView().findViewById(R.id.recyclerView);
        waitFor(() -> rows().contains("alpha"));
        File alpha = new File(dir, "alpha.wav");
        long before = alpha.length();

        // The row index is looked up because this activity's list order is not set by the test.
        chooseAction(rows().indexOf("alpha"), 4);
        // The append dialog lives in the recorder fragment's append handler, not in the host's
        // fragment manager.
        DialogFragment append = (DialogFragment) main.getRecorderFragment().getAppendHandler().findFragmentByTag("append_dialog");
        ((AlertDialog) append.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RecordingController controller = RecordingController.getInstance();
        waitFor(controller::isRecording);
        assertEquals(alpha.getAbsolutePath(), controller.getCurrentFile());
        // Recording switches the pager to page 0, the recorder page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // Waits until new audio has been written past the file's old length.
        waitFor(() -> alpha.length() > before);
        // Counted from before the stop, so the broadcast stopRecording causes is not missed.
        AtomicInteger modified = count("ACTION_FILE_MODIFIED");
        controller.stopRecording();
        // The file list hears of the longer file within this test, not in the next one.
        waitFor(() -> modified.get() > 0);
    }

    /** Opens the row's actions sheet and picks the action at the given position. */
    private void chooseAction(int row, int action) throws Exception {
        // Opens the row's overflow sheet, waits for it under "action_bottom_sheet", and clicks the
        // list item with both position and id set to action; idling runs what the click posted.
        list.getChildAt(row).findViewById(R.id.overflowButton).performClick();
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("action_bottom_sheet") != null);
        ActionsBottomSheet sheet = (ActionsBottomSheet) host.getSupportFragmentManager().findFragmentByTag("action_bottom_sheet");
        android.widget.ListView actions = sheet.getMainLayout().findViewById(R.id.listView);
        actions.performItemClick(null, action, action);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void multiSelectShareSendsBothUris() throws Exception {
        fragment.applySort(1);
        waitFor(() -> rows().equals(List.of("alpha", "beta")));
        // The presenter's action-mode proxy handles the contextual bar's items, so its clicks are
        // called directly.
        SelectionActionCallback actions = field(field(fragment, "presenter"), "actionModeProxy");

        // The long press starts the action mode; select all then share covers both rows.
        longPress(list.getChildAt(0));
        ActionMode mode = field(actions, "actionMode");
        assertNotNull(mode);
        actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.item_select_all_acb));
        actions.onActionItemClicked(mode, mode.getMenu().findItem(R.id.item_share_acb));

        // The share goes out as a chooser wrapping ACTION_SEND_MULTIPLE; the Uris follow list
        // order and carry the read-grant flag.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().endsWith("alpha.wav"));
        assertTrue(uris.get(1).toString().endsWith("beta.wav"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // Same touch sequence as a long press in FileSelectionActivityTest: down, hold past the
    // long-press timeout plus 100 ms, then up.
    private void longPress(View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                android.view.ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void seekBarTakesAPositionPastItsEndAndKeepsOneCallbackPerHelper() throws Exception {
        MediaBrowserHelper helper = new MediaBrowserHelper(app, MusicService.class);
        CustomSeekBarLayout layout = host.findViewById(R.id.playerSeekbar);
        layout.setMediaBrowserHelper(helper);
        // Setting the same helper twice must leave two callbacks registered, so a repeated set
        // does not add more.
        layout.setMediaBrowserHelper(helper);
        List<?> callbacks = field(helper, "callbacks");
        assertEquals(2, callbacks.size());

        // Playing 5 s past the bar's max, as before the duration is known.
        PlayerSeekBar bar = host.findViewById(R.id.seekBar1);
        MediaControllerCompat.Callback barCallback = field(bar, "callback");
        // A playing position 5000 ms past the bar's max is passed straight to the bar's callback;
        // the test passes if this throws nothing.
        barCallback.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, bar.getMax() + 5000, 1f).build());
    }

    @Test
    public void notificationWithoutSkipActionsShowsOnlyItsOwnActions() {
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "alpha").build();
        PlaybackStateCompat paused = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f).build();
        // Paused, with no skip actions in the state, the notification holds one action, and that
        // one is also its only compact action.
        Notification n = new PlayerNotificationManager(app)
                .buildNotification(metadata, paused, service.get().getSessionToken());
        int[] compact = n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS);
        assertEquals(1, n.actions.length);
        assertEquals(1, compact.length);
    }

    @Test
    public void levelMeterMadeInCodeTakesAPause() throws Exception {
        // A meter built in code rather than from a layout; after a 100 by 40 layout and a paused
        // state it must still hold three bars.
        PlaybackVuMeter meter = new PlaybackVuMeter(app);
        meter.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        meter.layout(0, 0, 100, 40);
        meter.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f).build());
        List<?> bars = java.util.Arrays.asList((Object[]) field(meter, "bars"));
        assertEquals(3, bars.size());
    }
}
