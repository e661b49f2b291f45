/*
 * Presenter for the settings screen. setupPreferences reads the current values to set summaries
 * and enabled states, wires click handlers for the folder and cloud entries, and attaches one
 * shared PreferenceChangeListener to the ten preferences it watches. That listener updates related
 * preferences before a new value is stored. It can reject a value by returning false: an invalid
 * or overlong file prefix, or turning auto play on without the purchase. The presenter also owns a
 * media browser client for MusicService, created in setupPreferences and connected and
 * disconnected in onStart and onStop, which it uses to set the player's repeat mode when auto play
 * changes.
 */
package audiorec.com.gui.settings;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.RecordingUtils;
import app.files.StorageUtils;
import app.billing.AutoPlayProduct;
import app.billing.BillingHelper;
import app.billing.ShopDialogLauncher;
import cloud.dalvetec.CloudProvider;
import cloud.dalvetec.CloudProvidersApi;
import app.player.session.MediaBrowserHelper;
import app.notifications.RecordingPaths;

import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity;
import audiorec.com.gui.cloud.ui.ProviderChooserSheet;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.main.ActivityPresenter;
import audiorec.com.gui.main.PresenterActivity;
import audiorec.com.gui.playback.service.MusicService;

import com.audioRec.pro2.R;

class SettingsViewController extends ActivityPresenter<PresenterActivity> {

        SettingsViewController(PresenterActivity activity) {
            super(activity);
        }

        /**
         * Shows the name of the provider CloudProvidersApi finds, or the tap-to-enable text when
         * it finds none; does nothing if the screen has no such preference.
         */
        void refreshCloudSummary(SettingsFragment fragment) {
            Preference cloudLocationPref = fragment.findPreference("cloud_provider_key");
            if(cloudLocationPref!=null){
                CloudProvider availableProvider = CloudProvidersApi.findAvailableProvider(this.getActivity());
                cloudLocationPref.setSummary(availableProvider != null ? availableProvider.name : fragment.getString(R.string.tap_to_enable));
            }
        }

        @Override
        public void onStart() {
            // musicClient is created in setupPreferences, which must have run before this is called.
            this.musicClient.connect();
        }

        @Override
        public void onStop() {
            // Pairs with the connect in onStart.
            this.musicClient.disconnect();
        }

        /**
         * Null until setupPreferences runs; onStart, onStop and onAutoPlayChanged all dereference
         * it.
         */
        private MediaBrowserHelper musicClient;

        void setupPreferences(SettingsFragment fragment) {
            // Only builds the client against MusicService; the connection is made in onStart.
            this.musicClient = new MediaBrowserHelper(this.getActivity(), MusicService.class);

            // One instance serves every preference registered below and branches on the preference
            // key.
            final PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener(fragment);
            final Preference browseSetting = fragment.findPreference(fragment.getString(R.string.dirs_key));
            setupFolderPreference(browseSetting, fragment);
            ListPreference encodingSetting = (ListPreference) fragment.findPreference(
                    fragment.getString(R.string.encoding_key));
            // Called with the stored value to set the first states; onEncodingChanged calls it
            // again with the incoming value.
            updateEncodingDependentPreferences(encodingSetting, fragment, encodingSetting.getValue());
            ListPreference audioSourceSetting = (ListPreference) fragment.findPreference(
                    fragment.getString(R.string.audio_source_key));
            updateMicTuningPreference(audioSourceSetting, fragment);
            Preference recordingNameSetting = fragment.findPreference(fragment.getString(R.string.recording_name_key));
            updateRecordingNameSummary(recordingNameSetting, fragment);
            final Preference cloudLocationPref = fragment.findPreference(
                    "cloud_provider_key");
            // With a provider found, its auto upload screen opens with that provider's id; with
            // none, a sheet lets the user pick one. Returning false means the click is not
            // reported as handled.
            cloudLocationPref.setOnPreferenceClickListener((preference) -> {
                CloudProvider cloudProvider = CloudProvidersApi.findAvailableProvider(getActivity());
                if (cloudProvider != null) {
                    Intent intent = new Intent(fragment.getActivity(), AutoUploadToCloudActivity.class);
                    intent.putExtra("cloud_id", cloudProvider.getProviderId());
                    fragment.getActivity().startActivity(intent);
                } else {
                    ProviderChooserSheet dialog = new ProviderChooserSheet();
                    dialog.show(((PresenterActivity)fragment.getActivity()).getSupportFragmentManager(), "cloud_dialog_fragment");
                }

                return false;
            });
            // Preferences not registered here change without any reaction from this class.
            audioSourceSetting.setOnPreferenceChangeListener(preferenceChangeListener);
            encodingSetting.setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.channel_config_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.auto_play_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.use_date_as_name_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.use_24_hours_format_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.file_prefix_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.date_format_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.forward_duration_key)).setOnPreferenceChangeListener(preferenceChangeListener);
            fragment.findPreference(fragment.getString(R.string.rewind_duration_key)).setOnPreferenceChangeListener(preferenceChangeListener);
        }

        /**
         * "PCM" in any case gives .wav, exactly "AMR" gives .3gp, "MP3" gives .mp3, anything else gives .mp4. For
         * example, stored "pcm" yields the default name plus ".wav". onNamingChanged uses the same
         * rule and must stay in step.
         */
        private void updateRecordingNameSummary(Preference recordingNameSetting, SettingsFragment fragment) {
            // PCM is assumed when no encoding is stored yet.
            String encoding = PrefsStore.getInstance().getString(fragment.getString(R.string.encoding_key), "PCM");
            String extension;
            if("PCM".equalsIgnoreCase(encoding)) {
                extension = ".wav";
            } else if("AMR".equals(encoding)) {
                extension = ".3gp";
            } else if("MP3".equals(encoding)) {
                extension = ".mp3";
            } else {
                extension = ".mp4";
            }
            // Uses the name builder's stored naming settings; onNamingChanged builds the same
            // summary with the incoming value instead.
            recordingNameSetting.setSummary(RecordingPaths.FileNameBuilder.generateName() + extension);
        }

        private void setupFolderPreference(Preference browseSetting, SettingsFragment fragment) {
            // Without mounted external storage the entry is disabled, but the current path is
            // still shown.
            if (!StorageUtils.isExternalStorageMounted()) {
                    browseSetting.setEnabled(false);
                }
            browseSetting.setSummary(RecordingPaths.getInstance().getRecordingDir().getPath());
            browseSetting.setOnPreferenceClickListener((preference) -> {
                Intent intent = new Intent(fragment.getActivity(), ARFileExplorerActivity.class);
                // Started on the fragment so the result comes back to
                // SettingsFragment.onActivityResult, which checks this same request code.
                fragment.startActivityForResult(intent, 1923);
                return false;
            });
        }

        /**
         * value is passed in because during a change the ListPreference still holds the old
         * encoding. Bitrate is enabled only for MP3; gain only where
         * RecordingUtils.isRecordedFromPcm accepts the format.
         */
        private void updateEncodingDependentPreferences(ListPreference encodingSetting, SettingsFragment fragment, String value) {
            Preference bitrateSetting = fragment.findPreference(fragment.getString(R.string.bitrate_key));
            // Exact, case-sensitive match, unlike the PCM check used for file extensions.
            bitrateSetting.setEnabled(TextUtils.equals("MP3", value));
            Preference gainSetting = fragment.findPreference(fragment.getString(R.string.gain_key));
            gainSetting.setEnabled(RecordingUtils.isRecordedFromPcm(value));
            String[] sampleRateValues = fragment.getResources().getStringArray(R.array.sampleRateValues);
            String[] sampleRateKeys = fragment.getResources().getStringArray(R.array.sampleRateKeys);
            String[] channelConfigValues = fragment.getResources().getStringArray(R.array.channelConfigValues);
            ListPreference sampleRateSetting = (ListPreference) fragment.findPreference(fragment.getString(R.string.sample_rate_key));
            ListPreference channelConfigSetting = (ListPreference) fragment.findPreference(fragment.getString(R.string.channel_config_key));
            String lastStereoValue;
            String lastSampleRateValue;
            // For AMR the rate list is cut to its first three entries and the channel choice is
            // locked. For example, a stored rate of 44100 is above 16000, so it is saved under
            // LAST_SAMPLE_BEFORE_AMR and the value becomes the third entry.
            if (TextUtils.equals(value, "AMR")) {
                String[] prefKeys = {sampleRateKeys[0], sampleRateKeys[1], sampleRateKeys[2]};
                String[] prefValues = {sampleRateValues[0], sampleRateValues[1], sampleRateValues[2]};
                sampleRateSetting.setEntryValues(prefValues);
                sampleRateSetting.setEntries(prefKeys);
                // Integer.valueOf throws if the stored rate is not a number; rates at or below
                // 16000 stay as they are.
                if (Integer.valueOf(sampleRateSetting.getValue()).intValue() > 16000) {
                    lastSampleRateValue = sampleRateSetting.getValue();
                    PrefsStore.getInstance().putString("LAST_SAMPLE_BEFORE_AMR", lastSampleRateValue);
                    sampleRateSetting.setValue(prefValues[2]);
                }

                // A layout with more than one channel is saved and replaced by the first layout
                // value.
                if (RecordingUtils.getChannelCount(Integer.parseInt(channelConfigSetting.getValue())) > 1) {
                    lastStereoValue = channelConfigSetting.getValue();
                    PrefsStore.getInstance().putString("STEREO_BEFORE_AMR", lastStereoValue);
                    channelConfigSetting.setValue(channelConfigValues[0]);
                }

                // Disabled so a multi-channel layout can't be picked again while AMR is selected.
                channelConfigSetting.setEnabled(false);
            } else {
                // Leaving AMR restores the supported rates and any saved values. The saved keys are
                // removed, so a later switch does not apply them again.
                ((SampleRatePreference) sampleRateSetting).initEntries();
                lastSampleRateValue = PrefsStore.getInstance().getString("LAST_SAMPLE_BEFORE_AMR", "");
                if (!TextUtils.isEmpty(lastSampleRateValue)) {
                    // setValue also writes the value to the stored preferences, so the restored
                    // rate is saved and not only shown.
                    sampleRateSetting.setValue(lastSampleRateValue);
                    PrefsStore.getInstance().remove("LAST_SAMPLE_BEFORE_AMR");
                }

                lastStereoValue = PrefsStore.getInstance().getString("STEREO_BEFORE_AMR", "");
                if (!TextUtils.isEmpty(lastStereoValue)) {
                    channelConfigSetting.setValue(lastStereoValue);
                    PrefsStore.getInstance().remove("STEREO_BEFORE_AMR");
                }

                channelConfigSetting.setEnabled(true);
            }

        }

        /**
         * Enabled only for audio source MIC (value 1), the same rule as onAudioSourceChanged.
         */
        private void updateMicTuningPreference(ListPreference audioSourceSetting, SettingsFragment fragment) {
            // parseInt throws if the stored audio source is not a number.
            int audioSource = Integer.parseInt(audioSourceSetting.getValue());
            Preference micTuningSetting = fragment.findPreference(fragment.getString(R.string.mic_tuning_key));
            micTuningSetting.setEnabled(MediaRecorder.AudioSource.MIC == audioSource);
        }

        /**
         * Shared by all preferences registered in setupPreferences. Returning false rejects the new
         * value, so it is not stored.
         */
        private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
            private final SettingsFragment fragment;
            private PreferenceChangeListener(SettingsFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.i(SettingsViewController.class.getSimpleName(),"onPrefChange");

                // Branches run in order. Encoding and channel layout come first. Every key except
                // the four naming keys goes to the middle branch, where audio source is handled
                // and auto play returns its own result. The four naming keys return
                // onNamingChanged's result. Anything that gets past these reaches the duration
                // checks below.
                if (TextUtils.equals(preference.getKey(), this.fragment.getString(R.string.encoding_key))) {
                    this.onEncodingChanged(preference, (String)newValue);
                } else if (TextUtils.equals(preference.getKey(), this.fragment.getString(R.string.channel_config_key))) {
                    // A ListPreference delivers its entry value as a String, parsed here; a
                    // non-numeric value throws.
                    this.onChannelConfigChanged(Integer.valueOf((String)newValue));
                } else if (!preference.getKey().equals(fragment.getString(R.string.use_date_as_name_key)) && !preference.getKey().equals(fragment.getString(R.string.use_24_hours_format_key)) && !preference.getKey().equals(fragment.getString(R.string.file_prefix_key)) && !preference.getKey().equals(fragment.getString(R.string.date_format_key))) {
                    if (TextUtils.equals(preference.getKey(), fragment.getString(R.string.audio_source_key))) {
                        this.onAudioSourceChanged(Integer.valueOf((String)newValue));
                    } else if (TextUtils.equals(preference.getKey(), fragment.getString(R.string.auto_play_key))) {
                        return this.onAutoPlayChanged((Boolean)newValue);
                    }
                } else {
                    return this.onNamingChanged(preference, newValue);
                }

                // Only the two duration keys have a handler here; everything else reaching this
                // point is accepted unchanged.
                if (TextUtils.equals(preference.getKey(), fragment.getString(R.string.forward_duration_key))) {
                    this.onForwardDurationChanged(preference, newValue);
                } else if (TextUtils.equals(preference.getKey(), fragment.getString(R.string.rewind_duration_key))) {
                    this.onRewindDurationChanged(preference, newValue);
                }

                return true;
            }

            /**
             * Builds the preview name from the incoming value of the changed preference and the
             * current values of the other three, because the changed one is not stored yet.
             */
            private boolean onNamingChanged(Preference preference, Object newValue) {
                if (preference.getKey().equals(fragment.getString(R.string.file_prefix_key))) {
                    // Both checks apply only to the prefix. A rejected prefix keeps its old value
                    // and the summary is left as it was.
                    if (!AppUtils.isValidFileName(newValue.toString())) {
                        Toast.makeText(this.fragment.getActivity(), this.fragment.getActivity().getApplicationContext().getString(R.string.wrong_filename), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    if (!AppUtils.isWithinMaxLength(newValue.toString())) {
                        Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.filename_too_long), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                Preference datePrefSetting = this.fragment.findPreference(this.fragment.getString(R.string.use_date_as_name_key));
                Preference timePrefSetting = this.fragment.findPreference(this.fragment.getString(R.string.use_24_hours_format_key));
                Preference filePrefSetting = this.fragment.findPreference(this.fragment.getString(R.string.file_prefix_key));
                DateFormatListPreference dateFormatListPreference = (DateFormatListPreference)this.fragment.findPreference(this.fragment.getString(R.string.date_format_key));
                // For example, turning the date option off while 24-hour time is checked passes
                // false, true, the current prefix and the current date format to formatName.
                boolean showDate = preference.getKey().equals(this.fragment.getString(R.string.use_date_as_name_key)) ?
                        (Boolean)newValue : ((CheckBoxPreference)datePrefSetting).isChecked();
                boolean showTime = preference.getKey().equals(this.fragment.getString(R.string.use_24_hours_format_key)) ?
                        (Boolean)newValue : ((CheckBoxPreference)timePrefSetting).isChecked();
                String filePrefix = preference.getKey().equals(this.fragment.getString(R.string.file_prefix_key)) ?
                        newValue.toString() : ((NumberingSchemePreference)filePrefSetting).getText();
                String dateFormat = preference.getKey().equals(this.fragment.getString(R.string.date_format_key)) ?
                        newValue.toString() : dateFormatListPreference.getValue();

                // Reads the stored encoding; it is a separate preference, so it is already up to
                // date when a naming key changes.
                String encoding = PrefsStore.getInstance().getString(AppGlobals.appContext.getString(R.string.encoding_key), "PCM");
                String fileExt;
                if("PCM".equalsIgnoreCase(encoding)) {
                    fileExt = ".wav";
                } else if("AMR".equals(encoding)) {
                    fileExt = ".3gp";
                } else if("MP3".equals(encoding)) {
                    fileExt = ".mp3";
                } else {
                    fileExt = ".mp4";
                }
                String fileName = RecordingPaths.FileNameBuilder.formatName(showDate, showTime, filePrefix, dateFormat);
                fileName += fileExt;

                Preference recordingNameSetting = this.fragment.findPreference(this.fragment.getString(R.string.recording_name_key));
                recordingNameSetting.setSummary(fileName);
                return true;
            }
            /**
             * Same rule as updateMicTuningPreference, applied to the incoming value before it is
             * stored.
             */
            private void onAudioSourceChanged(Integer value) {
                Preference micTuningSetting = this.fragment.findPreference(this.fragment.getString(R.string.mic_tuning_key));
                micTuningSetting.setEnabled(MediaRecorder.AudioSource.MIC == value);
            }

            private void onForwardDurationChanged(Preference preference, Object newValue) {
                // Starts from the default in resources. For example, "10" shows the step text for
                // 10, while "abc" logs the parse error and shows the default. The value is still
                // accepted and stored in both cases.
                int newTime = Integer.parseInt(this.fragment.getString(R.string.forward_step_duration_default_value));

                try {
                    newTime = Integer.parseInt((String)newValue);
                } catch (NumberFormatException e) {
                    Log.e("SettingsActivity", e.getMessage(), e);
                }

                preference.setSummary(this.fragment.getString(R.string.step_in_seconds, newTime));
            }

            private void onRewindDurationChanged(Preference preference, Object newValue) {
                // Same handling as the forward step, starting from the rewind default.
                int newTime = Integer.parseInt(this.fragment.getString(R.string.rewind_step_duration_default_value));

                try {
                    newTime = Integer.parseInt((String)newValue);
                } catch (NumberFormatException e) {
                    Log.e("SettingsActivity", e.getMessage(), e);
                }

                preference.setSummary(this.fragment.getString(R.string.step_in_seconds, newTime));
            }

            private boolean onAutoPlayChanged(Boolean newValue) {
                // Holds whether AutoPlayProduct was bought. With no purchase manager it stays
                // false, so turning auto play on leads to the shop.
                boolean restricted = false;
                BillingHelper helper = ((PresenterActivity)fragment.getActivity()).getPurchaseManager();
                if (helper != null) {
                    restricted = helper.isPurchased(AutoPlayProduct.class);
                }

                boolean isPro = restricted;
                // Turning auto play off never needs the purchase and always reaches the
                // repeat-mode branch.
                if (newValue && !isPro) {
                    // Auto play is a paid feature: offer it in the shop instead of enabling it.
                    ShopDialogLauncher launchDialog = new ShopDialogLauncher();
                    launchDialog.setProduct(AutoPlayProduct.class);
                    launchDialog.show(((PresenterActivity)fragment.getActivity()).getSupportFragmentManager(), "shop_dialog_fragment");
                    return false;
                } else {
                    MediaControllerCompat.TransportControls controls = musicClient.getTransportControls();
                    // Skipped when the media client returns no transport controls. Loop keeps
                    // repeat-one; otherwise auto play on repeats all and off repeats none.
                    if (controls != null) {
                        boolean loop = PrefsStore.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false);
                        controls.setRepeatMode(loop ? PlaybackStateCompat.REPEAT_MODE_ONE
                                : newValue ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_NONE);
                    }
                    return true;
                }
            }

            private void onChannelConfigChanged(Integer channelConfig) {
                // Only stereo (value 12) shows the message; the change is accepted either way.
                if (AudioFormat.CHANNEL_IN_STEREO == channelConfig) {
                    Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.stereo_check_message), Toast.LENGTH_SHORT).show();
                }

            }

            private void onEncodingChanged(Preference preference, String value) {
                // The two arrays are parallel: the position of the value in qualityValues picks
                // its label in qualityKeys. An unknown value leaves the summary unchanged.
                String[] encodingValues = this.fragment.getResources().getStringArray(R.array.qualityValues);
                String[] encodingKeys = this.fragment.getResources().getStringArray(R.array.qualityKeys);
                int index = -1;

                for(int currIndex = 0; currIndex < encodingValues.length; ++currIndex) {
                    if (TextUtils.equals(encodingValues[currIndex], value)) {
                        index = currIndex;
                        break;
                    }
                }

                if (index > -1) {
                    preference.setSummary(encodingKeys[index]);
                }

                // Passed the incoming value, because the preference still holds the old one at
                // this point.
                updateEncodingDependentPreferences((ListPreference)preference, this.fragment, value);
                // The AMR notice is shown after the dependent preferences have been cut down and
                // locked.
                if (TextUtils.equals("AMR", value)) {
                    Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.encoding_amr_check_message), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
