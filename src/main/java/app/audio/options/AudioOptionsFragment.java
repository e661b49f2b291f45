package app.audio.options;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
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

/**
 * Bottom sheet for recording options. Each control is loaded from PrefsStore when the view is
 * built and writes back to PrefsStore as soon as the user changes it.
 */
public class AudioOptionsFragment extends BottomSheetFragmentBase
{
  private String channelConfigKey;
  private String audioFormatKey;
  private String encodingPrefKey;
  private String sampleRateKey;
  private String bitrateKey;
  private String sampleRateDefault;
  private String bitrateDefault;
  private String[] sampleRateValues;
  private String[] sampleRateKeys;
  private String[] bitrateEntries;
  private String[] bitrateValues;
  private View rootView;

  /**
   * The android.media.audiofx effect classes need API 16.
   */
  @TargetApi(16)
  private void setupNoiseRemoval(View paramView)
  {
    View localView = paramView.findViewById(R.id.remove_noise_layout);
    Switch localSwitch = (Switch)localView.findViewById(R.id.noise_switch);
    localSwitch.setChecked(PrefsStore.getInstance().getBoolean("NOISE_REMOVAL_KEY", false));
    // The switch still shows the stored value even when the device lacks the effect. It is then
    // only disabled.
    boolean bool = NoiseSuppressor.isAvailable();
    localView.setSelected(bool);
    localSwitch.setEnabled(bool);
    // 8 and 0 are View.GONE and View.VISIBLE. The "not supported" note shows only when the effect
    // is unavailable.
    paramView.findViewById(R.id.noise_not_supported_text).setVisibility(bool ? 8 : 0);
    localSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean)
      {
        PrefsStore.getInstance().putBoolean("NOISE_REMOVAL_KEY", paramAnonymousBoolean);
      }
    });
  }

  private void setupSampleRate(View paramView)
  {
    String str1 = PrefsStore.getInstance(getContext()).getString(this.sampleRateKey, this.sampleRateDefault);
    int i = AppUtils.indexOfString(this.sampleRateValues, str1);
    Spinner localSpinner = (Spinner)paramView.findViewById(R.id.sample_rate_spinner);
    // The keys are copied into an ArrayList because the adapter is later cleared and refilled. A
    // fixed-size list from Arrays.asList would reject clear().
    ArrayList localArrayList = new ArrayList(Arrays.asList(this.sampleRateKeys));
    ArrayAdapter localArrayAdapter = new ArrayAdapter(getContext(), R.layout.sample_rate_spinner_textview, localArrayList);
    localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    localSpinner.setAdapter(localArrayAdapter);
    // The index comes from sampleRateValues but selects within sampleRateKeys, so both arrays must
    // line up entry for entry.
    localSpinner.setSelection(i);
    // If AMR is already the encoding, trim the list to the three rates AMR allows, as
    // applyRecordingMode does.
    if (RecordingUtils.isEncodingAmr(getActivity()))
    {
      String[] arrayOfString2 = new String[3];
      arrayOfString2[0] = this.sampleRateKeys[0].toString();
      arrayOfString2[1] = this.sampleRateKeys[1].toString();
      arrayOfString2[2] = this.sampleRateKeys[2].toString();
      localArrayAdapter.clear();
      localArrayAdapter.addAll(arrayOfString2);
    }
    localSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        String str1 = AudioOptionsFragment.this.sampleRateValues[paramAnonymousInt];
        PrefsStore.getInstance().getString(AudioOptionsFragment.this.getContext().getString(R.string.bitrate_key), AudioOptionsFragment.this.getContext().getString(R.string.bitrateDefaultValue));
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.sampleRateKey, str1);
      }

      @Override
      public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView)
      {
      }
    });
  }

  private void setupStereo(View paramView)
  {
    View localView = paramView.findViewById(R.id.stereo_layout);
    // Index 0 of channelConfigValues is stored when the switch is off and index 1 when it is on.
    final String str1 = getContext().getResources().getStringArray(R.array.channelConfigValues)[0];
    final String str2 = getContext().getResources().getStringArray(R.array.channelConfigValues)[1];
    final Switch localSwitch = (Switch)paramView.findViewById(R.id.stereo_switch);
    PrefsStore.getInstance().getString(this.encodingPrefKey, getString(R.string.encodingDefaultValue));
    localView.setSelected(!RecordingUtils.isEncodingAmr(getActivity()));
    localSwitch.setEnabled(!RecordingUtils.isEncodingAmr(getActivity()));
    localSwitch.setChecked(RecordingUtils.isStereo(getActivity()) && localView.isEnabled());
    localSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean)
      {
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.channelConfigKey, paramAnonymousBoolean ? str2 : str1);
        // Sent after the preference is written, so receivers read the new channel config.
        Intent localIntent = new Intent("ACTION_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(AudioOptionsFragment.this.getActivity().getApplicationContext()).sendBroadcast(localIntent);
      }
    });
  }

  @Override
  public View getMainLayout()
  {
    // Null until onCreateView has run.
    return this.rootView;
  }

  private void setupAutomaticGain(View paramView)
  {
    Switch localSwitch = (Switch)paramView.findViewById(R.id.agc_switch);
    localSwitch.setChecked(PrefsStore.getInstance().getBoolean("AUTOMATIC_GAIN_CONTROL_KEY", false));
    boolean bool = AutomaticGainControl.isAvailable();
    localSwitch.setEnabled(bool);
    paramView.findViewById(R.id.agc_not_supported_text).setVisibility(bool ? 8 : 0);
    localSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean)
      {
        PrefsStore.getInstance().putBoolean("AUTOMATIC_GAIN_CONTROL_KEY", paramAnonymousBoolean);
      }
    });
  }

  private void setupAudioFormat(final View paramView)
  {
    View localView = paramView.findViewById(R.id.audioFormat_layout);
    // qualityValues holds the stored values and qualityKeys the shown labels. Both are matched by
    // index.
    final String[] arrayOfString = getContext().getResources().getStringArray(R.array.qualityValues);
    // Falls back to the first format when the stored value matches no entry, including an empty
    // one.
    int i = 0;
    String str = PrefsStore.getInstance().getString(this.audioFormatKey, "");
    for (int j = 0; j < arrayOfString.length; j++)
      if (TextUtils.equals(arrayOfString[j], str))
      {
        i = j;
        break;
      }
    Spinner localSpinner = (Spinner)localView.findViewById(R.id.audioFormat_spinner);
    ArrayAdapter localArrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.qualityKeys, R.layout.sample_rate_spinner_textview);
    localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    localSpinner.setAdapter(localArrayAdapter);
    localSpinner.setSelection(i);
    localSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        // Spinner reports its initial selection once laid out, so this also runs when the sheet
        // opens. It reshapes the other controls before the format is stored.
        AudioOptionsFragment.this.applyRecordingMode(arrayOfString[paramAnonymousInt], paramView);
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.audioFormatKey, arrayOfString[paramAnonymousInt]);
      }

      @Override
      public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView)
      {
      }
    });
  }

  private void setupBitrate(View paramView)
  {
    String str = PrefsStore.getInstance().getString(this.bitrateKey, this.bitrateDefault);
    int i = AppUtils.indexOfString(this.bitrateValues, str);
    Spinner localSpinner = (Spinner)paramView.findViewById(R.id.bitrate_spinner);
    // bitrateEntries are shown and bitrateValues are stored. Both are matched by index.
    ArrayList localArrayList = new ArrayList(Arrays.asList(this.bitrateEntries));
    ArrayAdapter localArrayAdapter = new ArrayAdapter(getContext(), R.layout.sample_rate_spinner_textview, localArrayList);
    localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    localSpinner.setAdapter(localArrayAdapter);
    localSpinner.setSelection(i);
    localSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        String str = AudioOptionsFragment.this.bitrateValues[paramAnonymousInt];
        PrefsStore.getInstance().putString(AudioOptionsFragment.this.bitrateKey, str);
      }

      @Override
      public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView)
      {
      }
    });
  }

  @TargetApi(16)
  private void setupEchoRemoval(View paramView)
  {
    View localView = paramView.findViewById(R.id.remove_echo_layout);
    Switch localSwitch = (Switch)localView.findViewById(R.id.echo_switch);
    localSwitch.setChecked(PrefsStore.getInstance().getBoolean("ECHO_REMOVAL_KEY", false));
    boolean bool = AcousticEchoCanceler.isAvailable();
    localView.setSelected(bool);
    localSwitch.setEnabled(bool);
    paramView.findViewById(R.id.echo_not_supported_text).setVisibility(bool ? 8 : 0);
    localSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean)
      {
        PrefsStore.getInstance(AudioOptionsFragment.this.getContext()).putBoolean("ECHO_REMOVAL_KEY", paramAnonymousBoolean);
      }
    });
  }

  private void setupGain(View paramView)
  {
    final View localView = paramView.findViewById(R.id.gain_layout);
    localView.setEnabled(RecordingUtils.isRecordedFromPcm());
    localView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // The gain layout is selected only for non-AMR formats, as set by applyRecordingMode.
        // Otherwise the click does nothing.
        if (!localView.isSelected())
          return;
        Intent localIntent = new Intent("AUDIO_REC_DIALOG");
        localIntent.putExtra("dialog_type", 1236);
        LocalBroadcastManager.getInstance(AudioOptionsFragment.this.getContext()).sendBroadcast(localIntent);
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // Keys, defaults and arrays must be loaded before any setup method runs, because the setup
    // methods and their listeners read them.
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
    setupGain(this.rootView);
    setupNoiseRemoval(this.rootView);
    setupEchoRemoval(this.rootView);
    setupStereo(this.rootView);
    setupSampleRate(this.rootView);
    setupAutomaticGain(this.rootView);
    // Runs after setupStereo, setupSampleRate and setupBitrate have found their views.
    // applyRecordingMode reuses the sample rate spinner's adapter, which setupSampleRate created.
    setupAudioFormat(this.rootView);
    setupBitrate(this.rootView);
    return this.rootView;
  }

  private void applyRecordingMode(String paramString, View paramView)
  {
    View localView1 = paramView.findViewById(R.id.gain_layout);
    View localView2 = paramView.findViewById(R.id.stereo_layout);
    View localView3 = paramView.findViewById(R.id.bitrate_layout);
    Switch localSwitch = (Switch)paramView.findViewById(R.id.stereo_switch);
    Spinner localSpinner1 = (Spinner)paramView.findViewById(R.id.sample_rate_spinner);
    Spinner localSpinner2 = (Spinner)paramView.findViewById(R.id.bitrate_spinner);
    ArrayAdapter localArrayAdapter = (ArrayAdapter)localSpinner1.getAdapter();
    String[] arrayOfString1 = getResources().getStringArray(R.array.channelConfigValues);
    // The adapter is cleared for both branches. Each branch refills it with the sample rates
    // allowed for the chosen format.
    localArrayAdapter.clear();
    if (TextUtils.equals(paramString, "AMR"))
    {
      localView1.setSelected(false);
      localView2.setSelected(false);
      localView3.setSelected(false);
      localSpinner2.setEnabled(false);
      localSwitch.setEnabled(false);
      // Save the current channel config before the switch is unchecked. setChecked(false) runs the
      // stereo listener, which writes mono into channelConfigKey, so reading after it would always
      // save mono.
      PrefsStore.getInstance().putString("STEREO_BEFORE_AMR", PrefsStore.getInstance().getString(this.channelConfigKey, arrayOfString1[0].toString()));
      localSwitch.setChecked(false);
      // AMR offers only the first three sample rates. sampleRateKeys and sampleRateValues must
      // have at least three entries, in the same order.
      String[] arrayOfString2 = new String[3];
      arrayOfString2[0] = this.sampleRateKeys[0].toString();
      arrayOfString2[1] = this.sampleRateKeys[1].toString();
      arrayOfString2[2] = this.sampleRateKeys[2].toString();
      String[] arrayOfString3 = new String[3];
      arrayOfString3[0] = this.sampleRateValues[0].toString();
      arrayOfString3[1] = this.sampleRateValues[1].toString();
      arrayOfString3[2] = this.sampleRateValues[2].toString();
      String str1 = PrefsStore.getInstance().getString(this.sampleRateKey, this.sampleRateDefault);
      localArrayAdapter.addAll(arrayOfString2);
      // Integer.valueOf throws NumberFormatException if the stored rate is not numeric. For
      // example, a stored 44100 is kept under LAST_SAMPLE_BEFORE_AMR and replaced by the third
      // value, and the spinner moves to index 2.
      if (Integer.valueOf(str1).intValue() > 16000)
      {
        PrefsStore.getInstance().putString("LAST_SAMPLE_BEFORE_AMR", str1);
        PrefsStore.getInstance().putString(this.sampleRateKey, arrayOfString3[2]);
        localSpinner1.setSelection(AppUtils.indexOfString(arrayOfString2, arrayOfString2[2]));
      }
      return;
    }
    localView1.setSelected(true);
    localView2.setSelected(true);
    localView3.setSelected(TextUtils.equals(paramString, "MP3"));
    localSpinner2.setEnabled(TextUtils.equals(paramString, "MP3"));
    localSwitch.setEnabled(true);
    // Restore the sample rate and channel config saved when AMR was chosen. Each key is removed
    // after use, so a restore happens once per AMR round trip.
    String str2 = PrefsStore.getInstance().getString("LAST_SAMPLE_BEFORE_AMR", "");
    localArrayAdapter.addAll(this.sampleRateKeys);
    if (!TextUtils.isEmpty(str2))
    {
      PrefsStore.getInstance().putString(this.sampleRateKey, str2);
      PrefsStore.getInstance().remove("LAST_SAMPLE_BEFORE_AMR");
      localSpinner1.setSelection(AppUtils.indexOfString(this.sampleRateValues, str2));
    }
    String str3 = PrefsStore.getInstance().getString("STEREO_BEFORE_AMR", "");
    if (!TextUtils.isEmpty(str3))
    {
      PrefsStore.getInstance().putString(this.channelConfigKey, str3);
      PrefsStore.getInstance().remove("STEREO_BEFORE_AMR");
    }
    // The channel config has already been restored, so the listener this may fire writes back the
    // same value.
    localSwitch.setChecked(RecordingUtils.isStereo(getActivity()));
  }
}
