/*
 * Reads PCM from the recorder's AudioRecord and hands each read straight to writeAudio, skipping
 * the shared buffer, until the state leaves RECORDING; the inherited run() then calls
 * onReaderExited.
 */
package app.recorder.thread;

import android.media.AudioRecord;

import app.recorder.RecordState;
import app.audio.recording.AacRecorder;

public class DirectRecordThread extends RecordThread {

	public DirectRecordThread(AacRecorder _recorder, int size) {
		// No buffer is needed because the overridden readLoop never touches it.
		super(_recorder, null, size);
	}

	@Override
	protected void readLoop() {
		byte[] chunk = new byte[bufferSize];
		AudioRecord audioRecord = recorder.getAudioRecord();
		int bytesRead = 0;
		int expected = bufferSize / 2;
		while (RecordState.RECORDING == recorder.getState()) {
			
			bytesRead = audioRecord.read(chunk, 0, expected);
			if (bytesRead > 0) {
				// The slice holds exactly the bytes read, so the writer gets an array of that
				// length.
				byte[] slice = new byte[bytesRead];
				System.arraycopy(chunk, 0, slice, 0, bytesRead);
				recorder.writeAudio(slice, bytesRead);
			}
		}
	}
}
