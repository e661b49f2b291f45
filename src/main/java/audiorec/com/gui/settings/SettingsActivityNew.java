/*
 * Hosts the recorder settings screen: the activity listens for local error broadcasts and places a
 * PreferenceFragment that loads the preference tree, enables entries that depend on the encoding
 * and audio source, and keeps summaries and the file name example current. Changes pass first
 * through SettingsChangeListener, which can reject them, and once saved through
 * onSharedPreferenceChanged, which reloads audio settings and broadcasts ACTION_SETTINGS_CHANGED.
 * The recordings folder is picked in ARFileExplorerActivity and stored from onActivityResult.
 * Every message dialog goes through showDialog, which posts a message that DialogMessageHandler
 * turns into a MessageDialogFragment.
 */
package audiorec.com.gui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import app.broadcasts.ErrorsBroadcastReceiver;
import app.broadcasts.IErrorsBroadcastReceiver;
import app.core.AppGlobals;
import app.core.PrefsStore;
import app.dialogs.SdCardWarningDialog;
import app.files.AppUtils;
import app.files.RecordingUtils;
import app.files.StorageUtils;
import app.notifications.RecordingPaths;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder2.RecordingValidator;
import audiorec.com.audioreccommons.data.errors.RecordingError;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.recorder.RecordingController;

import com.audioRec.pro2.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class SettingsActivityNew extends AppCompatActivity implements IErrorsBroadcastReceiver {

	private ErrorsBroadcastReceiver errorReceiver;
	/**
	 * Created as the activity is constructed, so it is bound to the main thread's looper and
	 * dialogs are shown from there.
	 */
	private Handler messageHandler = new DialogMessageHandler(this);

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.settings_layout);
		errorReceiver = new ErrorsBroadcastReceiver();
		errorReceiver.setCallback(this);
		// The action must match the one used by whoever sends recording errors; matching intents
		// reach onError through the callback.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(errorReceiver, new IntentFilter("AUDIO_REC_ERRORS"));
		Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
		// A SettingsFragment already in the container, such as one restored after a configuration
		// change, is kept. It has no launch intent, because only setLaunchIntent sets one, so a
		// requested page opens only on first creation.
		if (fragment == null || !fragment.getClass().equals(SettingsFragment.class)) {
			SettingsFragment settingsFragment = new SettingsFragment();
			settingsFragment.setLaunchIntent(getIntent());
			getFragmentManager().beginTransaction().replace(R.id.container, settingsFragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the callback is cleared, so no broadcast is delivered once the
		// callback is gone.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorReceiver);
		errorReceiver.clearCallback();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.logEvent("SettingsActivityNew");
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Set in onActivityResult and consumed in onResume, which runs after it, so the warning
		 * dialog's fragment transaction is made while the fragment is resumed.
		 */
		private boolean showSdWarning;
		private Intent launchIntent;
		private SettingsChangeListener changeListener;

		public SettingsFragment() {
			super();
			// One listener instance handles the change events of every preference wired below and
			// branches on the preference key.
			changeListener = new SettingsChangeListener(this);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// Paired with the unregister in onDestroy. This listener sees values after they are
			// saved, unlike SettingsChangeListener, which sees them before.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			Preference dirs = findPreference(getString(R.string.dirs_key));
			// Without mounted external storage the folder picker is disabled, but its summary
			// still shows the current recording folder.
			if(!StorageUtils.isExternalStorageMounted()){
				dirs.setEnabled(false);
			}
			dirs.setSummary(RecordingPaths.getInstance().getRecordingDir().getPath());
			if (dirs != null)
				dirs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent myIntent = new Intent(getActivity(), ARFileExplorerActivity.class);
						// The request code 1923 is the one onActivityResult checks before reading
						// RESULT_PATH.
						startActivityForResult(myIntent, 1923);
						return false;
					}
				});
			Preference channelConf = findPreference(getString(R.string.channel_config_key));
			channelConf.setOnPreferenceChangeListener(changeListener);

			ListPreference qualityList = (ListPreference) findPreference(getString(R.string.encoding_key));
			qualityList.setOnPreferenceChangeListener(changeListener);
			Preference gain = findPreference(getString(R.string.gain_key));
			Preference sampleRate = findPreference(getString(R.string.sample_rate_key));
			// Gain and sample rate apply only to PCM, compared without regard to case; the
			// listener repeats this rule when the encoding changes.
			if ("PCM".equalsIgnoreCase(qualityList.getValue())) {
				gain.setEnabled(true);
				sampleRate.setEnabled(true);
			} else {
				gain.setEnabled(false);
				sampleRate.setEnabled(false);
			}

			ListPreference audioSource = (ListPreference) findPreference(getString(R.string.audio_source_key));
			audioSource.setOnPreferenceChangeListener(changeListener);
			// -1 marks an unparsable or missing value, and in that case mic tuning keeps the
			// enabled state its XML gives it; otherwise only the MIC source enables it.
			int audioSourceValue = -1;
			try {
				audioSourceValue = Integer.parseInt(audioSource.getValue());
			} catch (Exception e) {
			}
			if (audioSourceValue > -1) {
				Preference micTuning = findPreference(getString(R.string.mic_tuning_key));
				if (MediaRecorder.AudioSource.MIC == audioSourceValue)
					micTuning.setEnabled(true);
				else
					micTuning.setEnabled(false);
			}

			Preference useDateAsName = findPreference(getString(R.string.use_date_as_name_key));
			useDateAsName.setOnPreferenceChangeListener(changeListener);

			Preference use24Hours = findPreference(getString(R.string.use_24_hours_format_key));
			use24Hours.setOnPreferenceChangeListener(changeListener);

			Preference filePrefix = findPreference(getString(R.string.file_prefix_key));
			filePrefix.setOnPreferenceChangeListener(changeListener);

			Preference dateFormat = findPreference(getString(R.string.date_format_key));
			dateFormat.setOnPreferenceChangeListener(changeListener);

			String quality = PrefsStore.getInstance().getString(AppGlobals.appContext.getString(R.string.encoding_key), "PCM");
			// "PCM" in any case gives .wav, exactly "AMR" gives .3gp, "MP3" gives .mp3 and anything
			// else gives .mp4. The same mapping appears in SettingsChangeListener.
			String extension = "PCM".equalsIgnoreCase(quality) ? ".wav" : "AMR".equals(quality) ? ".3gp" : "MP3".equals(quality) ? ".mp3" : ".mp4";

			Preference recordingName = findPreference(getString(R.string.recording_name_key));
			// The example name is built from the saved naming settings; the listener rebuilds it
			// from pending values when one of them changes.
			recordingName.setSummary(RecordingPaths.FileNameBuilder.generateName() + extension);

			// init step duration
			String forward = getString(R.string.forward_duration_key);
			String rewind = getString(R.string.rewind_duration_key);

			Preference forwardPreference = findPreference(forward);
			Preference rewindPreference = findPreference(rewind);

			forwardPreference.setOnPreferenceChangeListener(changeListener);
			rewindPreference.setOnPreferenceChangeListener(changeListener);

			// put number in summary
			forwardPreference.setSummary(getString(R.string.step_in_seconds, RecordingUtils.getForwardStep(getActivity())));
			rewindPreference.setSummary(getString(R.string.step_in_seconds, RecordingUtils.getRewindStep(getActivity())));

			// An ACTION_VIEW launch with a non-empty page extra jumps straight into the nested
			// screen with that key.
			boolean isIntentView = launchIntent != null && Intent.ACTION_VIEW.equals(launchIntent.getAction()) && launchIntent.getExtras() != null;
			if (isIntentView) {
				String page = launchIntent.getExtras().getString("page");
				if (!TextUtils.isEmpty(page))
					openScreen(page);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		public void setLaunchIntent(Intent launchIntent) {
			this.launchIntent = launchIntent;
		}

		/**
		 * Keys that are not found or are not a PreferenceScreen are ignored; a found screen
		 * replaces the root, and its title becomes the activity title.
		 */
		private void openScreen(String key) {
			Preference preference = findPreference(key);
			if (preference instanceof PreferenceScreen) {
				PreferenceScreen screen = (PreferenceScreen) preference;
				getActivity().setTitle(screen.getTitle());
				setPreferenceScreen(screen);
			}
		}

		/**
		 * Runs before a change is saved: returning false discards the change, and returning true
		 * lets the preference store newValue.
		 */
		private static class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

			WeakReference<SettingsFragment> fragmentRef;
			/**
			 * Resolved once in the constructor and used for every key comparison and lookup below.
			 */
			SettingsFragment fragment;

			public SettingsChangeListener(SettingsFragment settingsFragment) {
				this.fragmentRef = new WeakReference<SettingsFragment>(settingsFragment);
				this.fragment = fragmentRef.get();
			}

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference.getKey().equals(fragment.getString(R.string.channel_config_key))) {
					// Channel values are stored as strings of AudioFormat constants. Choosing
					// stereo only shows a warning and does not block the change.
					int value = Integer.parseInt((String) newValue);
					if (value == AudioFormat.CHANNEL_IN_STEREO) {
						((SettingsActivityNew) fragment.getActivity()).showDialog(MessageDialogFragment.DialogType.DIALOG_ID_INFO, fragment.getString(R.string.stereo_check_message));
					}
					// The summary shows the raw stored number.
					preference.setSummary((String) newValue);
				}
				// encoding
				else if (preference.getKey().equals(fragment.getString(R.string.encoding_key))) {
					String value = (String) newValue;
					// AAC and AMR get an information dialog, but every encoding is accepted.
					if ("AAC".equalsIgnoreCase(value)) {
						((SettingsActivityNew) fragment.getActivity()).showDialog(MessageDialogFragment.DialogType.DIALOG_ID_INFO, fragment.getString(R.string.encoding_aac_check_message));
					} else if ("AMR".equalsIgnoreCase(value)) {
						((SettingsActivityNew) fragment.getActivity()).showDialog(MessageDialogFragment.DialogType.DIALOG_ID_INFO, fragment.getString(R.string.encoding_amr_check_message));
					}
					Preference gain = fragment.findPreference(fragment.getString(R.string.gain_key));
					Preference sampleRate = fragment.findPreference(fragment.getString(R.string.sample_rate_key));
					// Applies the same PCM rule as onCreate, but to the new value, because the
					// stored value is still the old one here.
					if ("PCM".equalsIgnoreCase(value)) {
						gain.setEnabled(true);
						sampleRate.setEnabled(true);
					} else {
						gain.setEnabled(false);
						sampleRate.setEnabled(false);
					}
				} else if (preference.getKey().equals(fragment.getString(R.string.audio_source_key))) {
					// Parsed without the -1 fallback used in onCreate; only MIC enables mic
					// tuning.
					int value = Integer.parseInt(newValue.toString());
					Preference mic = fragment.findPreference(fragment.getString(R.string.mic_tuning_key));
					if (value == MediaRecorder.AudioSource.MIC)
						mic.setEnabled(true);
					else
						mic.setEnabled(false);
				}
				// file naming settings
				else if (preference.getKey().equals(fragment.getString(R.string.use_date_as_name_key))
						|| preference.getKey().equals(fragment.getString(R.string.use_24_hours_format_key)) || preference.getKey().equals(fragment.getString(R.string.file_prefix_key))
						|| preference.getKey().equals(fragment.getString(R.string.date_format_key))) {
					// file prefix validation
					if (preference.getKey().equals(fragment.getString(R.string.file_prefix_key))) {
						// Only the prefix is validated. An invalid name, or one over the maximum
						// length, shows a toast and returns false, so the old prefix stays saved.
						if (!AppUtils.isValidFileName(newValue.toString())) {
							Toast.makeText(fragment.getActivity(), fragment.getActivity().getApplicationContext().getString(R.string.wrong_filename), Toast.LENGTH_LONG).show();
							return false;
						}
						else if (!AppUtils.isWithinMaxLength(newValue.toString())) {
							Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.filename_too_long), Toast.LENGTH_LONG).show();
							return false;
						}
					}

					// examples
					Preference useDateAsName = fragment.findPreference(fragment.getString(R.string.use_date_as_name_key));
					Preference use24format = fragment.findPreference(fragment.getString(R.string.use_24_hours_format_key));
					Preference filePrefix = fragment.findPreference(fragment.getString(R.string.file_prefix_key));
					DateFormatListPreference dateFormat = (DateFormatListPreference) fragment.findPreference(fragment.getString(R.string.date_format_key));

					// The changed preference still holds its old value here, so its value comes
					// from newValue and the other three come from their preferences. For example,
					// unchecking the 24-hour box gives use24Hours false while dateAsName is read
					// from its checkbox.
					boolean dateAsName = preference.getKey().equals(fragment.getString(R.string.use_date_as_name_key)) ? (Boolean) newValue : ((CheckBoxPreference) useDateAsName).isChecked();
					boolean use24Hours = preference.getKey().equals(fragment.getString(R.string.use_24_hours_format_key)) ? (Boolean) newValue : ((CheckBoxPreference) use24format).isChecked();

					String filePrefixVal = preference.getKey().equals(fragment.getString(R.string.file_prefix_key)) ? newValue.toString() : ((NumberingSchemePreference) filePrefix)
							.getText();
					String dateFormatVal = preference.getKey().equals(fragment.getString(R.string.date_format_key)) ? newValue.toString() : dateFormat.getValue();

					// The encoding is read from storage; it is not the key being changed in this
					// branch, so the stored value is current.
					String qualityName = PrefsStore.getInstance().getString(AppGlobals.appContext.getString(R.string.encoding_key), "PCM");
					String extension = "PCM".equalsIgnoreCase(qualityName) ? ".wav" : "AMR".equals(qualityName) ? ".3gp" : "MP3".equals(qualityName) ? ".mp3" : ".mp4";
					Preference recordingName = fragment.findPreference(fragment.getString(R.string.recording_name_key));
					recordingName.setSummary(RecordingPaths.FileNameBuilder.formatName(dateAsName, use24Hours, filePrefixVal, dateFormatVal) + extension);
				} else if (preference.getKey().equals(fragment.getString(R.string.forward_duration_key))) {
					// Starts at the resource default so a non-numeric entry shows the default in
					// the summary; the return below still accepts the entry itself.
					int value = Integer.parseInt(fragment.getString(R.string.forward_step_duration_default_value));
					try {
						value = Integer.parseInt((String) newValue);
					} catch (NumberFormatException e) {
						Log.e(SettingsActivityNew.class.getSimpleName(), e.getMessage(), e);
					}
					preference.setSummary(fragment.getString(R.string.step_in_seconds, value));
				}

				else if (preference.getKey().equals(fragment.getString(R.string.rewind_duration_key))) {
					// Same fallback as the forward step, using the rewind default.
					int value = Integer.parseInt(fragment.getString(R.string.rewind_step_duration_default_value));
					try {
						value = Integer.parseInt((String) newValue);
					} catch (NumberFormatException e) {
						Log.e(SettingsActivityNew.class.getSimpleName(), e.getMessage(), e);
					}
					preference.setSummary(fragment.getString(R.string.step_in_seconds, value));
				}
				// Reached by every accepted change and by any key not matched above.
				return true;
			}

		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try {
				// audio format changed: reset recording data when not recording and notify listeners
				if (key.equalsIgnoreCase(getString(R.string.sample_rate_key)) || key.equalsIgnoreCase(getString(R.string.encoding_key))
						|| key.equalsIgnoreCase(getString(R.string.channel_config_key))) {
					// A format change while recording skips the reload and validation; the
					// broadcast below is sent in both cases.
					if (!RecordingController.getInstance().isRecording()) {
						AudioSettingsHolder.getInstance().getSettings().reloadAll();
						RecordingValidator.create(getActivity().getApplicationContext()).validate(true, RecordingError.ErrorSource.SourceScreenSettings);
					}
					Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
				} else if (key.equalsIgnoreCase(getString(R.string.show_notifications_key))) {
					// The checkbox is already saved when this runs, so an unchecked state means
					// notifications were just turned off; only then is the information dialog
					// shown.
					CheckBoxPreference notificationCheckBox = (CheckBoxPreference) findPreference(key);
					if (!notificationCheckBox.isChecked()) {
						((SettingsActivityNew) getActivity()).showDialog(MessageDialogFragment.DialogType.DIALOG_ID_INFO, getString(R.string.notifications_uncheck));
					}
				}
			} catch (Exception e) {
				// Any failure in the handling above, such as no activity being attached, is logged
				// and does not propagate to the preferences.
				Log.e(getClass().getName(), e.getMessage(), e);
			}

		}

		@Override
		public void onResume() {
			super.onResume();
			if (showSdWarning) {
				showSdWarning = false;
				SdCardWarningDialog warningDialog = SdCardWarningDialog.newInstance();
				warningDialog.show(((SettingsActivityNew) getActivity()).getSupportFragmentManager(), "warningDialogSd");
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only results from the folder picker started in onCreate are handled; a cancelled
			// pick leaves everything unchanged.
			if (resultCode == Activity.RESULT_OK && requestCode == 1923) {
				String absolutePath = data.getStringExtra("RESULT_PATH");
				Log.d(getClass().getName(), "Changed Recordings folder to: " + absolutePath);
				Context context = getActivity().getApplicationContext();
				Toast.makeText(context, absolutePath, Toast.LENGTH_SHORT).show();
				// Read before the new path is saved, so the broadcast can carry both folders.
				String oldPath = RecordingPaths.getInstance().getRecordingDir().getAbsolutePath();

				/* save folder to prefs */
				Preference preference = findPreference(getString(R.string.dirs_key));
				SharedPreferences.Editor editor = preference.getEditor();
				editor.putString(preference.getKey(), absolutePath);
				// commit writes synchronously, so the new folder is stored before the broadcast
				// below goes out.
				editor.commit();
				preference.setSummary(absolutePath);
				Intent intent = new Intent("ACTION_FILES_FOLDER_CHANGED");
				intent.putExtra("new_files_folder_path", absolutePath);
				intent.putExtra("old_files_folder_path", oldPath);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
				// getExternalFilesDirs needs API 19. Entry 0 is primary storage and later entries
				// are removable volumes; the warning is flagged only when the chosen path equals
				// the app's own folder on the second one.
				if (android.os.Build.VERSION.SDK_INT >= 19) {
					File[] externalFilesDirs = getActivity().getExternalFilesDirs(null);
					if (externalFilesDirs != null && externalFilesDirs.length > 1 && externalFilesDirs[1] != null) {
						String secondaryPath = externalFilesDirs[1].getAbsolutePath();
						if (secondaryPath.equals(absolutePath))
							showSdWarning = true;
					}
				}
			}
		}
	}

	@Override
	public void onError(RecordingError error) {
		// Recording errors broadcast to this activity are shown as error dialogs.
		showDialog(MessageDialogFragment.DialogType.DIALOG_INFO_ERROR, error.getUserMessage());
	}

	/**
	 * Type and message travel in the arguments, so a dialog restored by the system, also in a new
	 * process, shows its own.
	 */
	public static class MessageDialogFragment extends DialogFragment {
		/**
		 * The constant's name travels as a string through the handler bundle and is turned back
		 * into the constant with valueOf.
		 */
		enum DialogType {
			DIALOG_ID_INFO, DIALOG_INFO_ERROR
		}

		private DialogType dialogType;
		private String message;

		static MessageDialogFragment newInstance(DialogType type, String msg) {
			MessageDialogFragment dialogFragment = new MessageDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("type", type);
			args.putString("message", msg);
			dialogFragment.setArguments(args);
			return dialogFragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialogType = (DialogType) getArguments().getSerializable("type");
			message = getArguments().getString("message");
			Dialog dialog = null;
			switch (dialogType) {
			case DIALOG_ID_INFO:
				dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.warning)).setMessage(message)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				break;
			case DIALOG_INFO_ERROR:
				dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error)).setMessage(message).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(savedInstanceState);
				break;
			}
			return dialog;

		}
	}

	/**
	 * Turns message 1235 into a MessageDialogFragment shown on the activity's support fragment
	 * manager; other message codes are ignored.
	 */
	private static class DialogMessageHandler extends Handler {
		WeakReference<SettingsActivityNew> activityRef;
		/**
		 * Resolved once in the constructor; every dialog is shown through this activity instance.
		 */
		final SettingsActivityNew activity;

		public DialogMessageHandler(SettingsActivityNew settingsActivity) {
			activityRef = new WeakReference<SettingsActivityNew>(settingsActivity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1235:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					String type = bundle.getString("DialogMODE");
					String message = bundle.getString("DialogMEssage");
					DialogFragment dialogFragment = MessageDialogFragment.newInstance(MessageDialogFragment.DialogType.valueOf(type), message);
					try {
						// show can throw, for example when the activity's state is already saved;
						// the exception is printed and no dialog appears.
						dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Used by the fragment, its change listener and onError. The dialog appears on a later pass of
	 * the message loop, not inside the caller.
	 */
	public void showDialog(MessageDialogFragment.DialogType type, String msg){
		Bundle bundle = new Bundle();
		// These key strings must match the ones read in handleMessage, including their case.
		bundle.putString("DialogMODE", String.valueOf(type));
		bundle.putString("DialogMEssage", msg);
		
		Message message = new Message();
		message.what = 1235;
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}
}
