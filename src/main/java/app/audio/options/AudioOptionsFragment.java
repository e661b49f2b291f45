/*
 * Builds a bottom sheet of recording options and keeps each control in step with a preference in
 * PrefsStore. onCreateView loads preference keys, defaults and the parallel label and value arrays
 * into fields, inflates the sheet, then runs one setup method per control. Each setup method reads
 * the stored value into its widget and installs a listener that writes changes back. The format
 * spinner drives the rest: its listener calls applyRecordingMode, which reconfigures the gain,
 * stereo, bitrate and sample-rate controls for the chosen format. While AMR is chosen,
 * applyRecordingMode keeps the earlier stereo and sample-rate choices under side keys and restores
 * them when another format is picked.
 */
package app.audio.options;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import audiorec.com.gui.tools.BottomSheetFragmentBase;

import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.RecordingUtils;
import app.recorder.font.Fonts;

import com.audioRec.pro2.R;

import java.util.ArrayList;
import java.util.Arrays;

public class AudioOptionsFragment extends BottomSheetFragmentBase
{
  /**
   * Mono/stereo preference key, written by the stereo switch and by the AMR save and restore in
   * applyRecordingMode.
   */
  private String channelConfigKey;
  /**
   * Read from the same string resource as encodingPrefKey, so both fields name one encoding
   * preference.
   */
  private String audioFormatKey;
  private String encodingPrefKey;
  private String sampleRateKey;
  private String bitrateKey;
  private String sampleRateDefault;
  private String bitrateDefault;
  /**
   * Stored sample-rate values, matched by index to the display labels in sampleRateKeys; spinner
   * positions index straight into this array.
   */
  private String[] sampleRateValues;
  private String[] sampleRateKeys;
  /**
   * Display labels for the bitrate spinner, matched by index to bitrateValues.
   */
  private String[] bitrateEntries;
  private String[] bitrateValues;
  /**
   * Inflated sheet; it stays null until onCreateView runs, so getMainLayout returns null before
   * then.
   */
  private View rootView;

  /**
   * The audiofx effect classes used here need API level 16 (JELLY_BEAN). When NoiseSuppressor is
   * unavailable, the row is not marked selected, the switch is disabled and the note is shown, but
   * the stored flag is still displayed.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setupNoiseRemoval(View sheetView)
  {
    View noiseLayout = sheetView.findViewById(R.id.remove_noise_layout);
    Switch noiseSwitch = noiseLayout.findViewById(R.id.noise_switch);
    noiseSwitch.setChecked(PrefsStore.getInstance().getBoolean("NOISE_REMOVAL_KEY", false));
    boolean available = NoiseSuppressor.isAvailable();
    noiseLayout.setSelected(available);
    noiseSwitch.setEnabled(available);
    // The "not supported" note shows only when the effect is unavailable.
    sheetView.findViewById(R.id.noise_not_supported_text).setVisibility(available ? View.GONE : View.VISIBLE);
    noiseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        PrefsStore.getInstance().putBoolean("NOISE_REMOVAL_KEY", isChecked);
      }
    });
  }

  /**
   * Fills the sample-rate spinner from sampleRateKeys, selects the stored rate and saves the
   * matching value on each pick.
   */
  private void setupSampleRate(View sheetView)
  {
    String sampleRate = PrefsStore.getInstance(getContext()).getString(this.sampleRateKey, this.sampleRateDefault);
    int selectedIndex = AppUtils.indexOfString(this.sampleRateValues, sampleRate);
    Spinner sampleRateSpinner = sheetView.findViewById(R.id.sample_rate_spinner);
    // Copied into an ArrayList because an ArrayAdapter over a fixed-size array list cannot be
    // cleared or refilled, and both the AMR branch below and applyRecordingMode call clear and
    // addAll.
    ArrayList sampleRateLabels = new ArrayList(Arrays.asList(this.sampleRateKeys));
    ArrayAdapter sampleRateAdapter = new ArrayAdapter(getContext(), R.layout.sample_rate_spinner_textview, sampleRateLabels);
    sampleRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sampleRateSpinner.setAdapter(sampleRateAdapter);
    // The selection is set against the full list, before the AMR branch trims it.
    sampleRateSpinner.setSelection(selectedIndex);
    // AMR offers only the first three rates; positions 0 to 2 still line up with sampleRateValues
    // 0 to 2, so the listener's lookup stays correct.
    if (RecordingUtils.isEncodingAmr(getActivity()))
    {
      String[] amrSampleRateLabels = new String[3];
      amrSampleRateLabels[0] = this.sampleRateKeys[0];
      amrSampleRateLabels[1] = this.sampleRateKeys[1];
      amrSampleRateLabels[2] = this.sampleRateKeys[2];
      sampleRateAdapter.clear();
      sampleRateAdapter.addAll(amrSampleRateLabels);
    }
    sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Correct for both the full and the trimmed list because labels and values share one
        // order.
        String selectedRate = AudioOptionsFragment.this.sampleRateValues[position];
        PrefsStore.getInstance().getString(AudioOptionsFragment.this.getContext().getString(R.string.bitrate_key), AudioOptionsFragment.this.getContext().getString(R.string.bitrateDefaultValue));
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.sampleRateKey, selectedRate);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
  }

  /**
   * Ties the stereo switch to the channel-config preference and disables it while the encoding is
   * AMR.
   */
  private void setupStereo(View sheetView)
  {
    View stereoLayout = sheetView.findViewById(R.id.stereo_layout);
    // Index 0 of channelConfigValues is written for mono and index 1 for stereo.
    final String monoValue = getContext().getResources().getStringArray(R.array.channelConfigValues)[0];
    final String stereoValue = getContext().getResources().getStringArray(R.array.channelConfigValues)[1];
    final Switch stereoSwitch = sheetView.findViewById(R.id.stereo_switch);
    PrefsStore.getInstance().getString(this.encodingPrefKey, getString(R.string.encodingDefaultValue));
    stereoLayout.setSelected(!RecordingUtils.isEncodingAmr(getActivity()));
    stereoSwitch.setEnabled(!RecordingUtils.isEncodingAmr(getActivity()));
    stereoSwitch.setChecked(RecordingUtils.isStereo(getActivity()) && stereoLayout.isEnabled());
    stereoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Each toggle saves the choice and sends ACTION_SETTINGS_CHANGED locally. Programmatic
        // setChecked calls in applyRecordingMode also reach this listener.
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.channelConfigKey, isChecked ? stereoValue : monoValue);
        Intent settingsChangedIntent = new Intent("ACTION_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(AudioOptionsFragment.this.getActivity().getApplicationContext()).sendBroadcast(settingsChangedIntent);
      }
    });
  }

  @Override
  public View getMainLayout()
  {
    return this.rootView;
  }

  /**
   * Same pattern as noise removal, except that it changes no row selection; the switch is disabled
   * when AutomaticGainControl is unavailable.
   */
  private void setupAutomaticGain(View sheetView)
  {
    Switch agcSwitch = sheetView.findViewById(R.id.agc_switch);
    agcSwitch.setChecked(PrefsStore.getInstance().getBoolean("AUTOMATIC_GAIN_CONTROL_KEY", false));
    boolean available = AutomaticGainControl.isAvailable();
    agcSwitch.setEnabled(available);
    sheetView.findViewById(R.id.agc_not_supported_text).setVisibility(available ? View.GONE : View.VISIBLE);
    agcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        PrefsStore.getInstance().putBoolean("AUTOMATIC_GAIN_CONTROL_KEY", isChecked);
      }
    });
  }

  /**
   * Selects the stored format in the spinner and, on each pick, reconfigures the sheet and then
   * saves the format.
   */
  private void setupAudioFormat(final View sheetView)
  {
    View formatLayout = sheetView.findViewById(R.id.audioFormat_layout);
    final String[] formatValues = getContext().getResources().getStringArray(R.array.qualityValues);
    // Stays 0 when the stored value matches no entry, including when the empty default is
    // returned, so the first format is shown.
    int selectedIndex = 0;
    String storedFormat = PrefsStore.getInstance().getString(this.audioFormatKey, "");
    for (int j = 0; j < formatValues.length; j++)
      if (TextUtils.equals(formatValues[j], storedFormat))
      {
        selectedIndex = j;
        break;
      }
    Spinner formatSpinner = formatLayout.findViewById(R.id.audioFormat_spinner);
    ArrayAdapter formatAdapter = ArrayAdapter.createFromResource(getContext(), R.array.qualityKeys, R.layout.sample_rate_spinner_textview);
    formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    formatSpinner.setAdapter(formatAdapter);
    formatSpinner.setSelection(selectedIndex);
    formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // The format is passed directly to applyRecordingMode, so the reconfiguration does not
        // depend on the preference written on the next line.
        AudioOptionsFragment.this.applyRecordingMode(formatValues[position], sheetView);
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.audioFormatKey, formatValues[position]);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
  }

  /**
   * Same lookup-and-save pattern as the sample rate, against the bitrate label and value arrays.
   */
  private void setupBitrate(View sheetView)
  {
    String bitrate = PrefsStore.getInstance().getString(this.bitrateKey, this.bitrateDefault);
    int selectedIndex = AppUtils.indexOfString(this.bitrateValues, bitrate);
    Spinner bitrateSpinner = sheetView.findViewById(R.id.bitrate_spinner);
    ArrayList bitrateLabels = new ArrayList(Arrays.asList(this.bitrateEntries));
    ArrayAdapter bitrateAdapter = new ArrayAdapter(getContext(), R.layout.sample_rate_spinner_textview, bitrateLabels);
    bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    bitrateSpinner.setAdapter(bitrateAdapter);
    bitrateSpinner.setSelection(selectedIndex);
    bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        String selectedBitrate = AudioOptionsFragment.this.bitrateValues[position];
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.bitrateKey, selectedBitrate);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });
  }

  /**
   * Mirrors setupNoiseRemoval, using AcousticEchoCanceler availability and the ECHO_REMOVAL_KEY
   * flag.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setupEchoRemoval(View sheetView)
  {
    View echoLayout = sheetView.findViewById(R.id.remove_echo_layout);
    Switch echoSwitch = echoLayout.findViewById(R.id.echo_switch);
    echoSwitch.setChecked(PrefsStore.getInstance().getBoolean("ECHO_REMOVAL_KEY", false));
    boolean available = AcousticEchoCanceler.isAvailable();
    echoLayout.setSelected(available);
    echoSwitch.setEnabled(available);
    sheetView.findViewById(R.id.echo_not_supported_text).setVisibility(available ? View.GONE : View.VISIBLE);
    echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        PrefsStore.getInstance(AudioOptionsFragment.this.getContext()).putBoolean("ECHO_REMOVAL_KEY", isChecked);
      }
    });
  }

  /**
   * The gain row opens a dialog through a local broadcast rather than holding a switch.
   */
  private void setupGain(View sheetView)
  {
    final View gainLayout = sheetView.findViewById(R.id.gain_layout);
    // Enabled state follows RecordingUtils.isRecordedFromPcm(); clicks are further gated by the
    // row's selected state.
    gainLayout.setEnabled(RecordingUtils.isRecordedFromPcm());
    gainLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // applyRecordingMode sets this selected state to false for AMR and true otherwise, so with
        // AMR chosen the click sends nothing.
        if (!gainLayout.isSelected())
          return;
        Intent gainDialogIntent = new Intent("AUDIO_REC_DIALOG");
        // Carries the dialog_type extra to whatever handles the AUDIO_REC_DIALOG broadcast.
        gainDialogIntent.putExtra("dialog_type", 1236);
        LocalBroadcastManager.getInstance(AudioOptionsFragment.this.getContext()).sendBroadcast(gainDialogIntent);
      }
    });
  }

  /**
   * Keys, defaults and arrays must be loaded before the setup calls, because every setup method
   * and listener reads these fields.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.channelConfigKey = getString(R.string.channel_config_key);
    this.audioFormatKey = getString(R.string.encoding_key);
    this.encodingPrefKey = getString(R.string.encoding_key);
    this.sampleRateKey = getString(R.string.sample_rate_key);
    this.bitrateKey = getString(R.string.bitrate_key);
    this.sampleRateDefault = getString(R.string.sampleRateDefaultValue);
    this.bitrateDefault = getString(R.string.bitrateDefaultValue);
    this.sampleRateValues = getResources().getStringArray(R.array.sampleRateValues);
    this.sampleRateKeys = getResources().getStringArray(R.array.sampleRateKeys);
    this.bitrateEntries = getResources().getStringArray(R.array.bitrateEntries);
    this.bitrateValues = getResources().getStringArray(R.array.bitrateValues);
    this.rootView = View.inflate(getContext(), R.layout.bottom_sheet_layout, null);
    ((TextView)this.rootView.findViewById(R.id.bottom_sheet_title)).setTypeface(Fonts.blackTypeface);
    // setupAudioFormat comes after setupStereo and setupSampleRate because applyRecordingMode,
    // reached from its listener, uses the stereo switch and casts the sample-rate spinner's
    // adapter.
    setupGain(this.rootView);
    setupNoiseRemoval(this.rootView);
    setupEchoRemoval(this.rootView);
    setupStereo(this.rootView);
    setupSampleRate(this.rootView);
    setupAutomaticGain(this.rootView);
    setupAudioFormat(this.rootView);
    setupBitrate(this.rootView);
    return this.rootView;
  }

  /**
   * Switches controls between AMR and other formats, parking and restoring the channel config and
   * the sample rate through the STEREO_BEFORE_AMR and LAST_SAMPLE_BEFORE_AMR keys.
   */
  private void applyRecordingMode(String format, View sheetView)
  {
    View gainLayout = sheetView.findViewById(R.id.gain_layout);
    View stereoLayout = sheetView.findViewById(R.id.stereo_layout);
    View bitrateLayout = sheetView.findViewById(R.id.bitrate_layout);
    Switch stereoSwitch = sheetView.findViewById(R.id.stereo_switch);
    Spinner sampleRateSpinner = sheetView.findViewById(R.id.sample_rate_spinner);
    Spinner bitrateSpinner = sheetView.findViewById(R.id.bitrate_spinner);
    // Relies on setupSampleRate having installed an ArrayAdapter backed by a mutable list.
    ArrayAdapter sampleRateAdapter = (ArrayAdapter)sampleRateSpinner.getAdapter();
    String[] channelConfigValues = getResources().getStringArray(R.array.channelConfigValues);
    // Both branches below refill the list, with three labels for AMR or all labels otherwise.
    sampleRateAdapter.clear();
    if (TextUtils.equals(format, "AMR"))
    {
      gainLayout.setSelected(false);
      stereoLayout.setSelected(false);
      bitrateLayout.setSelected(false);
      bitrateSpinner.setEnabled(false);
      stereoSwitch.setEnabled(false);
      // Saved before setChecked(false), because unchecking fires the stereo listener, which writes
      // mono over channelConfigKey.
      PrefsStore.getInstance().putString("STEREO_BEFORE_AMR", PrefsStore.getInstance().getString(this.channelConfigKey, channelConfigValues[0]));
      stereoSwitch.setChecked(false);
      String[] amrSampleRateLabels = new String[3];
      amrSampleRateLabels[0] = this.sampleRateKeys[0];
      amrSampleRateLabels[1] = this.sampleRateKeys[1];
      amrSampleRateLabels[2] = this.sampleRateKeys[2];
      String[] amrSampleRateValues = new String[3];
      amrSampleRateValues[0] = this.sampleRateValues[0];
      amrSampleRateValues[1] = this.sampleRateValues[1];
      amrSampleRateValues[2] = this.sampleRateValues[2];
      String sampleRate = PrefsStore.getInstance().getString(this.sampleRateKey, this.sampleRateDefault);
      sampleRateAdapter.addAll(amrSampleRateLabels);
      // Example: a stored rate of 44100 exceeds 16000, so it is parked under
      // LAST_SAMPLE_BEFORE_AMR and replaced with sampleRateValues[2]. A rate of 16000 or less is
      // kept unchanged. A non-numeric stored rate makes Integer.valueOf throw
      // NumberFormatException.
      if (Integer.valueOf(sampleRate).intValue() > 16000)
      {
        PrefsStore.getInstance().putString("LAST_SAMPLE_BEFORE_AMR", sampleRate);
        PrefsStore.getInstance().putString(this.sampleRateKey, amrSampleRateValues[2]);
        sampleRateSpinner.setSelection(AppUtils.indexOfString(amrSampleRateLabels, amrSampleRateLabels[2]));
      }
      return;
    }
    gainLayout.setSelected(true);
    stereoLayout.setSelected(true);
    // Only MP3 makes the bitrate row active and its spinner usable.
    bitrateLayout.setSelected(TextUtils.equals(format, "MP3"));
    bitrateSpinner.setEnabled(TextUtils.equals(format, "MP3"));
    stereoSwitch.setEnabled(true);
    String lastSampleRate = PrefsStore.getInstance().getString("LAST_SAMPLE_BEFORE_AMR", "");
    sampleRateAdapter.addAll(this.sampleRateKeys);
    // Restores a rate parked by an earlier AMR selection, both in the preference and in the
    // spinner.
    if (!TextUtils.isEmpty(lastSampleRate))
    {
      PrefsStore.getInstance().putString(this.sampleRateKey, lastSampleRate);
      // Removing the key means only the first non-AMR pick after AMR restores; for example, AMR
      // then MP3 restores the rate, and a later switch to another format finds the key empty and
      // keeps the current rate.
      PrefsStore.getInstance().remove("LAST_SAMPLE_BEFORE_AMR");
      sampleRateSpinner.setSelection(AppUtils.indexOfString(this.sampleRateValues, lastSampleRate));
    }
    String lastChannelConfig = PrefsStore.getInstance().getString("STEREO_BEFORE_AMR", "");
    if (!TextUtils.isEmpty(lastChannelConfig))
    {
      PrefsStore.getInstance().putString(this.channelConfigKey, lastChannelConfig);
      PrefsStore.getInstance().remove("STEREO_BEFORE_AMR");
    }
    // The switch is re-synced from the restored preference. If this changes its state, the stereo
    // listener writes the same channel config back and broadcasts ACTION_SETTINGS_CHANGED.
    stereoSwitch.setChecked(RecordingUtils.isStereo(getActivity()));
  }
}
