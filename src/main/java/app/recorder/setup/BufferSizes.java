package app.recorder.setup;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import app.recorder.RecordingData;

/**
 * encapsulates the buffer size computation.
 */
public class BufferSizes {

	/**
	 * calculates the optimal buffer for the specified recording config.
	 * 
	 * @param config the recording configuration for which to calculate the buffer size.
	 * @return the recommended buffer size.
	 */
	public static int getBufferSize(RecordingData config) {
		int bufferSize = -1;
		try {
			bufferSize = getMinBufferSize(config) * 2;
		} catch (Exception e) {
			try {
				bufferSize = getMinBufferSize(new RecorderConfigProvider().getConfig());
			} catch (Exception e2) {
				Log.e("PCMRecorder", e2.getMessage(), e2);
			}
		}

		return bufferSize;
	}
	
	/**
	 * returns the minimum buffer size for the specified recording config.
	 */
	public static int getMinBufferSize(RecordingData config) {
		return AudioRecord.getMinBufferSize(config.getSampleRate(),
				config.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT);
	}
	
	/**
	 * is {@code size} a valid buffer size?
	 */
	public static boolean isValidBufferSize(int size) {
		return AudioRecord.ERROR_BAD_VALUE != size && AudioRecord.ERROR != size && size > 0;
	}
}
