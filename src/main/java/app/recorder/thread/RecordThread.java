package app.recorder.thread;

import android.media.AudioRecord;

import app.recorder.RecordState;
import app.audio.recording.PcmRecorder;
import app.recorder.buffer.AudioBuffer;

public class RecordThread implements Runnable {

	/**
	 * the buffer into which the audio source is written.
	 */
	private AudioBuffer buffer;
	/**
	 * the pcm recorder instance.
	 */
	protected PcmRecorder recorder;
	/**
	 * indicates the buffer size.
	 */
	protected int bufferSize;

	public RecordThread(PcmRecorder _recorder, AudioBuffer _buffer, int _bufferSize) {
		this.recorder = _recorder;
		buffer = _buffer;
		bufferSize = _bufferSize;
	}
	
	/**
	 * reads pcm data from an {@code AudioRecord} instance into 
	 * a {@code byte} array and then writes it into the internal buffer.
	 */
	protected void readLoop() {
		byte[] chunk = new byte[bufferSize];
		AudioRecord audioRecord = recorder.getAudioRecord();
		int bytesRead = 0;
		int expected = bufferSize / 2;
		while (RecordState.RECORDING == recorder.getState()) {
			
			bytesRead = audioRecord.read(chunk, 0, expected);
			if (bytesRead > 0) {
				buffer.write(chunk, 0, bytesRead);
			}
		}
	}
	
	@Override
	public void run() {
		readLoop();
		recorder.onReaderExited();
	}
}
