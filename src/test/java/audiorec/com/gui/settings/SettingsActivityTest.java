/*
 * Drives the settings screen under Robolectric as a user would, and checks what each choice stores
 * in PrefsStore, what the screen then shows and which local broadcasts it sends. Each test seeds
 * preferences first and then calls open(), so the screen reads them when it is built. tap() and
 * choose() click a row and run the main looper, so click handling, dialogs and broadcasts happen
 * before the asserts. Nested shadows replace AudioRecord.getMinBufferSize to act as devices that
 * reject one rate or stereo. The last helper rebuilds a screen from saved state after clearing a
 * dialog class's statics.
 */
package audiorec.com.gui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.PrefsReset;
import app.core.PrefsStore;

import com.audioRec.pro2.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The settings screen driven the way a user does: a tap on a row, a choice in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The store from setUp: tests write into it before open() and read it after the clicks.
     */
    private PrefsStore prefs;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        prefs = PrefsReset.reset();
        // No playback service answers here: the player connection fails as on a device without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService");
    }

    private void open() {
        // setup() runs create, start, resume and makes the window visible, so the preference
        // fragment is attached and its list view exists before any tap().
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment comes from the platform fragment manager, matching the android.preference
        // classes it uses; a null here fails at once rather than in a later step.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment);
    }

    /**
     * Preference keys are string resources, so this resolves the key name that both the fragment
     * and PrefsStore use.
     */
    private String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Preference pref(int keyId) {
        return fragment.findPreference(key(keyId));
    }

    /** Taps the preference's row in the fragment's list and returns the dialog it opens, if any. */
    private AlertDialog tap(Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the fragment's own Preference object, so the list
            // position found, headers included, is the one clicked.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                // Idling runs what the click posted to the main looper, such as showing the
                // preference's dialog.
                shadowOf(Looper.getMainLooper()).idle();
                // This is the latest dialog shown anywhere in the test, so for a row that opens
                // none it may be an older dialog or null.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        // A preference with no row in the list ends the test here; the return below only satisfies
        // the compiler.
        fail("no row for " + preference.getKey());
        return null;
    }

    private void choose(ListPreference preference, String value) {
        AlertDialog dialog = tap(preference);
        // The dialog lists the entry values in order, so the value's index is its row.
        int index = preference.findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        // Runs what the selection posted to the main looper, so later asserts see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void amrLimitsTheRatesAndForcesMono() {
        // Seeds 44100 Hz and channel value 12, which MonoOnlyRecord below ties to
        // AudioFormat.CHANNEL_IN_STEREO; choosing AMR must replace both.
        prefs.putString(key(R.string.sample_rate_key), "44100");
        prefs.putString(key(R.string.channel_config_key), "12");
        open();

        choose((ListPreference) pref(R.string.encoding_key), "AMR");

        ListPreference rate = (ListPreference) pref(R.string.sample_rate_key);
        // AMR leaves three rates. 44100 is not among them, so 16000 is stored, and 16
        // (CHANNEL_IN_MONO) is stored with the channel row disabled.
        assertArrayEquals(new CharSequence[]{"8000", "11025", "16000"}, rate.getEntryValues());
        assertEquals("16000", prefs.getString(key(R.string.sample_rate_key), ""));
        assertEquals("16", prefs.getString(key(R.string.channel_config_key), ""));
        assertFalse(pref(R.string.channel_config_key).isEnabled());
        assertEquals("AMR", prefs.getString(key(R.string.encoding_key), ""));
        // The rate in force before AMR is kept under this key so that leaving AMR can restore it.
        assertEquals("44100", prefs.getString("LAST_SAMPLE_BEFORE_AMR", ""));
    }

    /** A device that cannot record at 11025 Hz. */
    @Implements(AudioRecord.class)
    public static class No11kRecord {
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
            // ERROR_BAD_VALUE marks the rate as unsupported; any positive size, here 4096, marks
            // it usable.
            return sampleRate == 11025 ? AudioRecord.ERROR_BAD_VALUE : 4096;
        }
    }

    @Test
    @Config(shadows = No11kRecord.class)
    public void leavingAmrOffersOnlySupportedRatesAndRestoresTheSavedValues() {
        // Seeds the state AMR leaves behind: 16000 stored, with the earlier rate and the stereo
        // channel saved under the BEFORE_AMR keys.
        prefs.putString(key(R.string.encoding_key), "AMR");
        prefs.putString(key(R.string.sample_rate_key), "16000");
        prefs.putString("LAST_SAMPLE_BEFORE_AMR", "44100");
        prefs.putString("STEREO_BEFORE_AMR", "12");
        open();

        choose((ListPreference) pref(R.string.encoding_key), "PCM");

        ListPreference rate = (ListPreference) pref(R.string.sample_rate_key);
        // 11025 is missing because No11kRecord rejects it; every other rate passes with a size of
        // 4096.
        assertArrayEquals(new CharSequence[]{"8000", "16000", "22050", "32000", "44100", "48000"}, rate.getEntryValues());
        assertEquals("44100", prefs.getString(key(R.string.sample_rate_key), ""));
        assertEquals("12", prefs.getString(key(R.string.channel_config_key), ""));
        // Once restored, the saved rate no longer holds a value.
        assertEquals("", prefs.getString("LAST_SAMPLE_BEFORE_AMR", ""));
    }

    /** The local broadcasts of the action from now on. */
    private List<Intent> listen(String action) {
        // The receiver is never unregistered, so the list keeps collecting for the rest of the
        // test. LocalBroadcastManager delivers through the main looper, so entries appear only
        // after it is idled.
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    /** A microphone that records in mono only. */
    @Implements(AudioRecord.class)
    public static class MonoOnlyRecord {
        @Implementation
        protected static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
            // Only CHANNEL_IN_STEREO is rejected, so every sample rate stays usable and only the
            // channel choice can fail.
            return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? AudioRecord.ERROR_BAD_VALUE : 4096;
        }
    }

    @Test
    @Config(shadows = MonoOnlyRecord.class)
    public void stereoOnAMonoMicrophoneIsRefusedAndAnnounced() {
        open();
        // Listening starts after open(), so broadcasts sent while the screen was being built are
        // not counted.
        List<Intent> heard = listen("ACTION_SETTINGS_CHANGED");

        choose((ListPreference) pref(R.string.channel_config_key), "12");

        // The latest dialog is now the error dialog, not the channel list dialog that choose()
        // clicked in.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.invalid_recording_settings), shadowOf(error).getMessage().toString());
        // The refused choice is still followed by exactly one settings-changed broadcast.
        assertEquals(1, heard.size());
    }

    @Test
    public void bitrateOf320IsRefusedAt8000Hz() {
        // MP3 at 8000 Hz is the combination under which 320 must be refused.
        prefs.putString(key(R.string.encoding_key), "MP3");
        prefs.putString(key(R.string.sample_rate_key), "8000");
        open();

        AlertDialog dialog = tap(pref(R.string.bitrate_key));
        // The bitrate dialog has its own list, R.id.listView, rather than the list of a
        // ListPreference dialog.
        ListView rows = dialog.findViewById(R.id.listView);
        String[] values = activity.getResources().getStringArray(R.array.bitrateValues);
        int index = java.util.Arrays.asList(values).indexOf("320");
        // A row view for the 320 entry is built from the adapter and clicked directly, not through
        // the list's item click.
        rows.getAdapter().getView(index, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The "none" default shows that nothing was stored, and the dialog is closed even though
        // the choice was refused.
        assertEquals("none", prefs.getString(key(R.string.bitrate_key), "none"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void invalidPrefixIsRefused() {
        open();
        EditTextPreference prefix = (EditTextPreference) pref(R.string.file_prefix_key);
        // The text before the edit; a refused prefix must leave the stored value equal to it.
        String before = prefix.getText();

        AlertDialog dialog = tap(prefix);
        // The slash is a path separator, so the name cannot be used as a plain file name.
        prefix.getEditText().setText("rec/ording");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, prefs.getString(key(R.string.file_prefix_key), null));
        assertEquals(activity.getString(R.string.wrong_filename), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderChosenInTheBrowserIsStoredAndAnnounced() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        open();
        List<Intent> heard = listen("ACTION_FILES_FOLDER_CHANGED");
        java.io.File chosen = new java.io.File(activity.getFilesDir(), "chosen");
        // Creates the folder so that the returned path names a real directory.
        chosen.mkdirs();

        tap(pref(R.string.dirs_key));
        // Tapping the folder row starts the file browser for a result. The request is taken from
        // the shadow and answered below with RESULT_OK and the path under RESULT_PATH.
        android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(audiorec.com.gui.fileExplorer.ARFileExplorerActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("RESULT_PATH", chosen.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(chosen.getAbsolutePath(), prefs.getString(key(R.string.dirs_key), ""));
        assertEquals(chosen.getAbsolutePath(), pref(R.string.dirs_key).getSummary().toString());
        // One folder-changed broadcast carries the new path under new_files_folder_path.
        assertEquals(1, heard.size());
        assertEquals(chosen.getAbsolutePath(), heard.get(0).getStringExtra("new_files_folder_path"));
    }

    @Test
    public void namePreviewCarriesTheExtensionOfTheChosenEncoding() {
        prefs.putString(key(R.string.encoding_key), "MP3");
        open();
        // With MP3 stored, the recording-name preview in the summary ends in its extension.
        String preview = pref(R.string.recording_name_key).getSummary().toString();
        assertTrue(preview, preview.endsWith(".mp3"));

        CheckBoxPreference dateAsName = (CheckBoxPreference) pref(R.string.use_date_as_name_key);
        // Tapping the checkbox row toggles it, which must switch the preview to a date-based name
        // while keeping the extension.
        tap(dateAsName);
        preview = pref(R.string.recording_name_key).getSummary().toString();
        assertTrue(preview, preview.endsWith(".mp3"));
        // Four, two and two digits joined by dashes, then a space, at the start of the preview.
        assertTrue(preview, preview.matches("\\d{4}-\\d{2}-\\d{2} .*"));
    }

    @Test
    public void autoPlayUnpaidIsRefusedAndOpensTheShop() {
        open();
        CheckBoxPreference autoPlay = (CheckBoxPreference) pref(R.string.auto_play_key);

        // The tap is refused: the box and the stored value stay false, and the shop dialog
        // fragment is added to the support manager instead.
        tap(autoPlay);

        assertFalse(autoPlay.isChecked());
        assertFalse(prefs.getBoolean(key(R.string.auto_play_key), false));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_fragment"));
    }

    /**
     * The recorder's error broadcast reaches the screen, which shows it in a dialog; then the
     * process dies (static fields of the dialog class back at null) and the system restores the
     * screen with the dialog. Returns the restored dialog's message.
     */
    private <T extends FragmentActivity> String errorMessageRestoredInANewProcess(Class<T> screen, Class<?> dialogClass) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Bundle error = new Bundle();
        error.putString("userMessage", key(R.string.invalid_recording_settings));
        // The screen receives the recorder's error as ERROR_CODE plus a bundle whose userMessage
        // here is the invalid_recording_settings text.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("AUDIO_REC_ERRORS")
                .putExtra("ERROR_CODE", 2).putExtra("ERROR_CODE_BUNDLE", error));
        // Both the delivery and the showing of the dialog happen on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // State is saved after pause, as the platform does before stopping, so the bundle holds
        // the dialog fragment's state for the new screen.
        controller.pause().saveInstanceState(saved).stop().destroy();
        // Every static, non-final field is set to null, as a new process would leave it. Finals
        // are skipped because reflection cannot set static finals.
        for (Field field : dialogClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }

        // setup(saved) passes the bundle to onCreate, so the fragment manager restores the dialog
        // without any new broadcast.
        T restored = Robolectric.buildActivity(screen).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored dialog is found by its tag "dialog". Its message cannot come from the
        // now-null statics.
        DialogFragment dialog = (DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("dialog");
        return shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    @Test
    public void errorDialogRestoredInANewProcessKeepsItsMessage() throws Exception {
        String message = key(R.string.invalid_recording_settings);
        // The older and the newer settings screen, each with its own dialog class, must both
        // restore the message.
        assertEquals(message, errorMessageRestoredInANewProcess(SettingsActivity.class, SettingsActivity.MessageDialog.class));
        assertEquals(message, errorMessageRestoredInANewProcess(SettingsActivityNew.class, SettingsActivityNew.MessageDialogFragment.class));
    }
}
