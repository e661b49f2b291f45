package app.recorder.setup;

import app.recorder.RecordingData;
import app.recorder.settings.AudioSettings;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.EncodingSetting;

/**
 * instances of this class provides a {@code RecordingData} based on the current settings contained
 * by {@code AudioSettings}
 */
public class RecorderConfigProvider {

	/**
	 * Creates a new instance of {@code RecorderConfigProvider}
	 */
	public RecorderConfigProvider() {
		AudioSettingsHolder.getInstance().getSettings().loadAllBackups();
	}

	/**
	 * retrieves the required configuration based on the current settings.
	 */
	public RecordingData getConfig() {
		AudioSettings settings = AudioSettingsHolder.getInstance().getSettings();
		int channelConfig = settings.getChannelSetting().getIntValue();
		int audioSource = settings.getAudioSourceSetting().getIntValue();
		int sampleRate = settings.getSampleRateSetting().getIntValue();
		int bitrate = settings.getBitrateSetting().getIntValue();
		
		RecordingData.Builder configBuilder = new RecordingData.Builder();
		configBuilder.withAudioSource(audioSource);
		configBuilder.withChannelConfig(channelConfig);
		configBuilder.withSampleRate(sampleRate);
		configBuilder.withEncoding(EncodingSetting.Encoding.PCM);
		configBuilder.withBitrate(bitrate);
		return configBuilder.build();
	}
}
