/*
 * Variant of PcmRecorder that passes each chunk of captured 16-bit PCM to a LameWrapper and writes
 * the bytes returned in mp3Buffer through PcmRecorder.writeAudio. The LameWrapper comes from an
 * a_2 builder given the sample rate, channel count and bitrate. writeHeader writes nothing, so the
 * file gets no WAV header.
 */
package app.audio.recording;

import android.util.Log;

import app.files.RecordingUtils;
import app.recorder.RecordingData;

import com.mp3library.LameWrapper;
import com.mp3library.a_2;

public class LameRecorder extends PcmRecorder {
	private LameWrapper encoder; 
	private byte[] mp3Buffer;
	private int channels;
	
	public LameRecorder(RecordingData settings) {
		super(settings);
		setupEncoder(settings);
		
		double bytesPerFrame = bufferSize * 10; // Oversize the buffer on the read thread. If in rare occasions buffer size is more than this, the encoder buffer will be set to a bigger start.
		
		mp3Buffer = new byte[(int) (7200 + (bytesPerFrame * 1.25))];
	}

	private void setupEncoder(RecordingData config) {
		a_2 builder = new a_2();
		builder.a(config.getSampleRate());
		builder.c(RecordingUtils.getChannelCount(config.getChannelConfig()));
		builder.b(config.getBitrate());
		builder.d(config.getSampleRate());
		encoder = builder.a();
		channels = RecordingUtils.getChannelCount(config.getChannelConfig());
	}
	
	@Override
	protected void finalizeFile() {
		int encodedBytes = encoder.a(mp3Buffer);
		if(encodedBytes > 0)
			super.writeAudio(mp3Buffer, encodedBytes);
	}
	
	@Override
	public void writeAudio(byte[] buffer, int totalBytes) {
		// Samples are 16-bit, so bytes/2/channels gives frames. For example, 4096 bytes in stereo
		// is 1024 frames, which needs 1.25*1024+7200 = 8480 bytes of output room.
		int framesToEncode = (totalBytes / 2) / channels;
		
		double requiredSize = 1.25 * framesToEncode + 7200;
		
		// The out buffer only grows, to the ceiling of the requirement, and is kept for later
		// calls.
		if(mp3Buffer.length < requiredSize) {
			Log.d("PCMRecorder","Increasing the mp3 out buffer...");
			mp3Buffer = new byte[(int) Math.ceil(requiredSize)];
		}

		int encodedBytes = encoder.a(buffer, framesToEncode, mp3Buffer);
		
		// Only a positive byte count is written.
		if(encodedBytes > 0)
			super.writeAudio(mp3Buffer, encodedBytes);
	}
	
	
	@Override
	protected boolean writeHeader() {
		return true;
	}
}
