/*
 * Shows the preference screens from the preferences XML and hands their setup to the host
 * activity's SettingsViewController. It also reacts to three inputs: a folder chosen in the file
 * explorer and returned through onActivityResult, changes to stored audio format keys heard
 * through the shared preferences listener, and a launch intent that may name a sub-screen to open.
 * A warning about the SD card, decided in onActivityResult, is kept in a flag and shown in
 * onResume once the fragment is in front again. setLaunchIntent has to be called before onCreate
 * for the page jump to work.
 */
package audiorec.com.gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recorder.settings.AudioSettingsHolder;
import app.dialogs.SdCardWarningDialog;
import app.recorder2.RecordingValidator;
import app.notifications.RecordingFileManager;
import app.notifications.RecordingPaths;

import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.gui.recorder.RecordingController;

import com.audioRec.pro2.R;

import java.io.File;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set when the chosen folder is the second external files directory; onResume clears it and
     * shows the warning.
     */
    private boolean sdWarningPending;
    private Intent launchIntent;
    private SettingsViewController controller;
    public void setLaunchIntent(Intent intent) {
        this.launchIntent = intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled or failed results are dropped before the request code is checked.
        if (resultCode != Activity.RESULT_OK)
            return;
        // Same request code the folder preference passes when it starts the file explorer.
        if (requestCode == 1923) {

            String newRecFolder = result.getStringExtra("RESULT_PATH");
            Log.d(SettingsFragment.class.getName(), "Changed Recordings folder to: " + newRecFolder);
            Toast.makeText(getActivity().getApplicationContext(), newRecFolder, Toast.LENGTH_SHORT).show();
            RecordingPaths recordingPaths = RecordingPaths.getInstance();
            // Read before the new folder is stored, so the broadcast can carry both the old path
            // and the new one.
            String oldRepoPath = recordingPaths.getRecordingDir().getAbsolutePath();
            Preference browsePref = this.findPreference(this.getString(R.string.dirs_key));
            // commit writes synchronously, so the new value is stored before loading starts and
            // before the broadcast goes out.
            SharedPreferences.Editor editor = browsePref.getEditor();
            editor.putString(browsePref.getKey(), newRecFolder);
            editor.commit();
            browsePref.setSummary(newRecFolder);
            RecordingFileManager.getInstance().startLoading();
            Intent intent = new Intent("ACTION_FILES_FOLDER_CHANGED");
            intent.putExtra("new_files_folder_path", newRecFolder);
            intent.putExtra("old_files_folder_path", oldRepoPath);
            Context context = getActivity();
            // getActivity is null once the fragment is detached; then neither the broadcast nor
            // the storage check happens.
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // getExternalFilesDirs needs API 19. Entry 0 is primary storage and later entries
                // are secondary storage, so choosing exactly the path of entry 1 raises the
                // warning.
                if (Build.VERSION.SDK_INT >= 19) {
                    File[] dirs = context.getExternalFilesDirs(null);
                    if (dirs != null && dirs.length > 1 && (dirs[1] != null && dirs[1].getAbsolutePath().equals(newRecFolder))) {
                        this.sdWarningPending = true;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Paired with the unregister call in onDestroy, so the listener lives as long as the
        // fragment.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The cast holds only while this fragment is hosted by SettingsActivity.
        controller = ((SettingsActivity)getActivity()).getSettingsController();
        if (controller != null) {
            controller.setupPreferences(this);
        }

        // A sub-screen opens only for a VIEW intent with a non-empty "page" extra; any other
        // intent leaves the root screen.
        if(launchIntent!=null) {
            if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
                if (launchIntent.getExtras() != null) {
                    String openPage = launchIntent.getExtras().getString("page");
                    if (!TextUtils.isEmpty(openPage)) {
                        openPreferenceScreen(openPage);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.sdWarningPending) {
            this.sdWarningPending = false;
            // Shown here and not in onActivityResult, which runs before the fragment has resumed.
            SdCardWarningDialog.newInstance().show(((SettingsActivity)getActivity()).getSupportFragmentManager(), "warningDialogSd");
        }
        if (controller != null) {
            // Refreshed on every resume so the summary follows a provider enabled on another
            // screen.
            controller.refreshCloudSummary(this);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Any exception is logged here instead of being thrown back into the preferences
        // framework.
        try {
            // Keys are compared without regard to case; only sample rate, encoding and channel
            // layout trigger the reaction.
            if (key.equalsIgnoreCase(getString(R.string.sample_rate_key)) ||
                    key.equalsIgnoreCase(getString(R.string.encoding_key)) ||
                    key.equalsIgnoreCase(getString(R.string.channel_config_key))) {
                // While recording, the settings are neither reinitialised nor validated, but the
                // change broadcast is still sent.
                if (!RecordingController.getInstance().isRecording()) {
                    AudioSettingsHolder.getInstance().getSettings().initSettings();
                    RecordingValidator.create(getActivity().getApplicationContext()).validate(
                            true,
                            RecordingError.ErrorSource.SourceScreenSettings);
                }
                Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            }
        }catch(Exception ex){
            Log.e(SettingsFragment.class.getName(), ex.getMessage(), ex);
        }

    }

    /**
     * Only a key that names a PreferenceScreen is opened, replacing the root and the activity
     * title. A plain preference or an unknown key does nothing.
     */
    private void openPreferenceScreen(String openPage) {
        Preference preference = findPreference(openPage);
        if (preference instanceof PreferenceScreen) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
            getActivity().setTitle(preferenceScreen.getTitle());
            setPreferenceScreen(preferenceScreen);
        }
    }
}
