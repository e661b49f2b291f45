package app.recorder.setup;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import app.core.AppGlobals;
import app.files.AppUtils;
import app.recorder.ErrorReport;
import app.recorder.RecordingData;
import app.recorder.settings.AudioSettingsHolder;
import app.res.ids.ArrayIds;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * creates instances of {@code AudioRecord} based on the recording configuration
 * provided by {@code RecorderConfigProvider}, and writes wav headers.
 */
public class RecorderFactory {

	/**
     * Tag for class.
     */
    private static final String TAG = "";
	
	/**
	 * instances of this class holds the result of {@link RecorderFactory#createRecorder(RecordingData, int)} 
	 */
	public static class RecorderResult {
		public int bufferSize;
		public AudioRecord recorder;
		
		RecorderResult(AudioRecord recorder, int bufferSize) {
			this.recorder = recorder;
			this.bufferSize = bufferSize;
		}
	}
	
	/**
	 * 
	 * @param config the recording settings like sample rate, channel config, etc.
	 * @param bufferSize initial buffer size.
	 * @return an instance of {@code RecorderResult}, containing the details of 
	 * created recorder.
	 */
	public static RecorderResult createRecorder(RecordingData config, int bufferSize) {
		AudioRecord recorder = newAudioRecord(config, bufferSize);
		
		//could not initialize audio recorder, try again with the configuration from the settings.
		if (!isInitialized(recorder)) {
			RecorderResult result = createBackupRecorder(bufferSize);
			recorder = result.recorder;
		}
		
		//still could not initialize audio recorder, release it and try once more.
		if (!isInitialized(recorder)) {
			RecorderResult result = createSecondBackupRecorder(recorder, bufferSize);
			recorder = result.recorder;
		}
		
		//buffer size to return instead of the initial one; 0 keeps the initial one.
		int newBufferSize = 0;
		
		//still could not initialize, check the minimum buffer size.
		if (!isInitialized(recorder)) {
			int minBufferSize = 0;
			try {
				//the minimum buffer size for the configuration.
				minBufferSize = BufferSizes.getMinBufferSize(config);
				
				if (isInitialized(recorder)) {
					AppUtils.report(new ErrorReport("success",
							"BufferSize_change_is_working"));
					newBufferSize = minBufferSize;
				}
			} catch (Exception e) {
				newBufferSize = minBufferSize;
				e.printStackTrace();
			}
		}
		
		//still could not initialize audio recorder, try one more time with different
		//sample rate or channel config.
		if (!isInitialized(recorder)) {
			RecorderResult result = createFixedRecorder();
			recorder = result.recorder;
			newBufferSize = result.bufferSize;
			
			if (!isInitialized(recorder)) {
				AppUtils.report(new ErrorReport("error",
						"normal", "recording_not_working"));
			}
		}
		
		if (!isInitialized(recorder)) {
			if (recorder != null) {
				try {
					recorder.release();
					recorder = null;
				} catch (Exception e) {
					return new RecorderResult(null, -1);
				}
			}
		}
		
		//keep the initial buffer size unless it was changed above.
		bufferSize = newBufferSize == 0 ? bufferSize : newBufferSize;
		
		return new RecorderResult(recorder, bufferSize);
	}

	/**
	 * initializes an instance of {@code AudioRecord} with the specified parameters.
	 */
	private static AudioRecord newAudioRecord(RecordingData config,
			int bufferSize) {
		AudioRecord audioRecord = null;
		try {
			audioRecord = new AudioRecord(
					config.getAudioSource(),
					config.getSampleRate(),
					config.getChannelConfig(),
					AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);
		} catch (IllegalArgumentException e) {
			Log.e("PCMRecorder", e.getMessage(), e);
			AppUtils.report(new ErrorReport("error",
					"normal", e.getMessage()));
		}
		
		return audioRecord;
	}
	
	/**
	 * tries to create an {@code AudioRecord} instance from the current settings.
	 */
	private static RecorderResult createBackupRecorder(int bufferSize) {
		RecordingData config = new RecorderConfigProvider().getConfig();
		
		AudioRecord micRecorder = newAudioRecord(config, bufferSize);
		
		if (isInitialized(micRecorder))
			AppUtils.report(new ErrorReport("success",
					"BackupIsWorking"));
		
		return new RecorderResult(micRecorder, bufferSize);
	}
	
	/**
	 * releases the specified {@code AudioRecord} and tries to create a new one
	 * from the current settings.
	 */
	private static RecorderResult createSecondBackupRecorder(
			AudioRecord recorder, int bufferSize) {
		RecordingData config;
		if (recorder != null) {
			try {
				recorder.release();
				recorder = null;
				
				config = new RecorderConfigProvider().getConfig();
				recorder = newAudioRecord(config, bufferSize);
			} catch (Exception e) {
				// ignored, the current recorder is kept
			}
			
			if (isInitialized(recorder))
				AppUtils.report(new ErrorReport("success",
						"SecondBackupIsWorking"));
		}
		
		return new RecorderResult(recorder, bufferSize);
	}
	
	/**
	 * initializes an instance of {@code AudioRecord} by changing the channel config to mono
	 * or, if that fails, by trying each of the available sample rates.
	 */
	private static RecorderResult createFixedRecorder() {
		RecordingData config = new RecorderConfigProvider().getConfig();
		
		//try to change channel config to mono.
		RecorderResult result = createMonoRecorder(config);
		if (isInitialized(result.recorder)) {
			AppUtils.report(new ErrorReport("success",
					"MonoFix"));
			return result;
		} else {
			//try to modify the sample rate and see if it works.
			String[] array = AppGlobals.appContext.getResources()
				.getStringArray(ArrayIds.sampleRateValues);

			//try all the available values for the sample rate and try to get an 
			//instance of AudioRecord to return.
			for (int i = array.length - 1 ; i > -1 ; i--) {
				config.setSampleRate(Integer.valueOf(array[i]));
				int bufferSize = BufferSizes.getBufferSize(config);
				if (bufferSize < 0)
					continue;
				
				AudioRecord recorder = newAudioRecord(config, bufferSize);
				
				if (isInitialized(recorder)){
					AudioSettingsHolder.getInstance().getSettings()
						.getChannelSetting().setValueSilently(String.valueOf(config.getChannelConfig()));
					AudioSettingsHolder.getInstance().getSettings()
						.getSampleRateSetting().setValueSilently(String.valueOf(config.getSampleRate()));
					AudioSettingsHolder.getInstance().getSettings().savePrimaryAll();
					
					AppUtils.report(new ErrorReport("success",
							"FixedAudioRecorder"));
					
					return new RecorderResult(recorder, bufferSize);
				}
			}
		}
		
		return new RecorderResult(null, -1);
	}

	/**
	 * initializes an instance of {@code AudioRecord} for mono recording.
	 */
	private static RecorderResult createMonoRecorder(RecordingData config) {
		config.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
		int bufferSize = BufferSizes.getBufferSize(config);
		if (bufferSize > 0) {
			AudioRecord recorder = newAudioRecord(config, bufferSize);
			if (isInitialized(recorder)){
				AudioSettingsHolder.getInstance().getSettings()
					.getChannelSetting().setValueSilently(String.valueOf(config.getChannelConfig()));
				AudioSettingsHolder.getInstance().getSettings()
					.getSampleRateSetting().setValueSilently(String.valueOf(config.getSampleRate()));
				AudioSettingsHolder.getInstance().getSettings().savePrimaryAll();
				
				return new RecorderResult(recorder, bufferSize);
			}
		}
		
		return new RecorderResult(null, -1);
	}

	/**
	 * indicates whether the specified {@code AudioRecord} instance was 
	 * initialized successfully.
	 */
	public static boolean isInitialized(AudioRecord micRecorder) {
		return micRecorder != null && micRecorder.getState() == AudioRecord.STATE_INITIALIZED;
	}

	/**
	 * writes a 44-byte wav header to the specified {@code FileOutputStream}.
	 * 
	 * @param out {@code FileOutputStream} to write the header to.
	 * @param channels the number of channels.
	 * @param sampleRate the sample rate.
	 * @param bitDepth the bit depth (8, 16, 32, etc.)
	 * @throws IOException
	 */
	public static void writeWavHeader(FileOutputStream out, long channels,
			long sampleRate, int bitDepth) throws IOException {

		// WAV
		byte[] header = new byte[44];

		// RIFF
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';

		// file size
		header[4] = (byte) (0 & 0xFF);
		header[5] = (byte) ((0 >> 8) & 0xFF);
		header[6] = (byte) ((0 >> 16) & 0xFF);
		header[7] = (byte) ((0 >> 24) & 0xFF);

		// WAVE
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';

		// fmt
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';

		// fmt chunk size
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;

		// format
		header[20] = 1;
		header[21] = 0;

		// channels
		header[22] = (byte) channels;
		header[23] = 0;

		// sample rate
		header[24] = (byte) (sampleRate & 0xFF);
		header[25] = (byte) ((sampleRate >> 8) & 0xFF);
		header[26] = (byte) ((sampleRate >> 16) & 0xFF);
		header[27] = (byte) ((sampleRate >> 24) & 0xFF);

		// byte rate
		long dataRate = sampleRate * bitDepth * channels / 8;
		header[28] = (byte) (dataRate & 0xFF);
		header[29] = (byte) ((dataRate >> 8) & 0xFF);
		header[30] = (byte) ((dataRate >> 16) & 0xFF);
		header[31] = (byte) ((dataRate >> 24) & 0xFF);

		// block alignment
		header[32] = (byte) (bitDepth * channels / 8);
		header[33] = 0;

		// bit depth
		header[34] = (byte) bitDepth;
		header[35] = 0;

		// data
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';

		// data size
		header[40] = (byte) (0 & 0xFF);
		header[41] = (byte) ((0 >> 8) & 0xFF);
		header[42] = (byte) ((0 >> 16) & 0xFF);
		header[43] = (byte) ((0 >> 24) & 0xFF);

		writeBytes(out, header, header.length);

		try {
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * updates the size fields of the wav header.
	 * 
	 * @param out {@code FileOutputStream} to write the header to.
	 * @param dataSize the number of bytes written.
	 */
	public static void finalizeWavHeader(FileOutputStream out, long dataSize) {
		try {
			Log.i(TAG, "finalizing wav header");
			FileChannel outChannel = out.getChannel();
			// update file size
			outChannel.position(4);
			long fileSize = dataSize + 36;
			out.write(toLittleEndian(fileSize));
			// update data size
			outChannel.position(40);
			out.write(toLittleEndian(dataSize));
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			AppUtils.report(new ErrorReport("error",
					"high", "finalizing_audio_data_writer:" + e.getMessage()));
		}
	}

	/**
	 * returns the lower 4 bytes of {@code value} in little-endian order.
	 */
	private static byte[] toLittleEndian(long value) {
		return new byte[] {
				(byte) (value & 0xFF),
				(byte) ((value >> 8) & 0xFF),
				(byte) ((value >> 16) & 0xFF),
				(byte) ((value >> 24) & 0xFF) };
	}

	/**
	 * writes the specified {@code byte} array to the specified {@code FileOutputStream};
	 * the whole array is written if {@code length} is out of range.
	 * 
	 * @throws IOException
	 */
	public static void writeBytes(FileOutputStream out, byte[] bytes, int length) throws IOException {
		if (length <= bytes.length && length > 0) {
			out.write(bytes, 0, length);
		} else {
			out.write(bytes);
		}
	}
	
	/**
	 * computes the number of frames for the specified buffer size, based on 
	 * the number of channels and the bit depth used for recording.
	 * 
	 * @param channels the number of channels (1 mono, 2 stereo).
	 * @param bufferSize the buffer size.
	 * @param bitDepth the bit depth (8, 16 or 32)
	 * @return the number of full frames in the requested buffer size for the 
	 * 			specified number of channels and bit depth
	 */
	public static int computeFrameCount(int channels, int bufferSize,
			int bitDepth) {
		int bytesPerFrame = channels * (bitDepth / 8);
		return bufferSize / bytesPerFrame;
	}
}
