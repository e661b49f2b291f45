package app.recorder.thread;

import android.util.Log;

import app.recorder.RecordState;
import app.audio.recording.PcmRecorder;
import app.recorder.buffer.AudioBuffer;

public class BufferWriterThread implements Runnable {

	/**
	 * buffer to read the audio from.
	 */
	private AudioBuffer buffer;
	/**
	 * the instance of pcm recorder.
	 */
	private PcmRecorder recorder;
	/**
	 * the size of chunk, in bytes, to be read at once 
	 * from {@code buffer}.
	 */
	private int chunkSize;
	/**
	 * the lock used to synchronize the pausing and resuming of this thread.
	 */
	private Object lock;

	public BufferWriterThread(PcmRecorder _recorder, AudioBuffer _buf,
			int chunkSize, Object lock) {
		this.recorder = _recorder;
		this.buffer = _buf;
		this.chunkSize = chunkSize;
		this.lock = lock;
	}

	/**
	 * main loop which reads the audio from {@code buffer} into a {@code byte} array,
	 * computes the audio levels and then passes the data to the recorder.
	 */
	private void writeLoop() {
		byte[] chunk = new byte[chunkSize];
		int bytesRead = 0;
        while (RecordState.RECORDING == recorder.getState() 
        		|| recorder.getState() == RecordState.PAUSED) {

			if (!buffer.hasAvailable(chunkSize)) {
				try {
					Thread.sleep(50);
					continue;
				} catch (InterruptedException e) {
					Log.e("PCMRecorder", e.getMessage(), e);
				}
			}

			bytesRead = buffer.read(chunk);
			recorder.addRecordedBytes(bytesRead);
			recorder.computeLevels(chunk);
			recorder.writeAudio(chunk, bytesRead);
			
			awaitResume();
		}
		// A normal stop keeps the audio still buffered, including a last partial chunk.
		while (recorder.getState() == RecordState.STOPPED && (bytesRead = buffer.read(chunk)) > 0) {
			recorder.addRecordedBytes(bytesRead);
			recorder.computeLevels(chunk);
			recorder.writeAudio(chunk, bytesRead);
		}
	}
	
	/**
	 * awaits for this thread to get resumed.
	 */
	private void awaitResume() {
		// The state is checked under the lock that wakeWriter takes after changing it, so a resume
		// or stop between the check and the wait is not lost.
		synchronized (lock) {
			while (recorder.getState() == RecordState.PAUSED) {
				try {
					Log.i("PCMRecorder", "pausing writer thread...");
					lock.wait();
					Log.i("PCMRecorder", "resuming writer thread...");
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	/**
	 * wakes up the paused writer thread.
	 */
	public void wakeWriter() {
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void run() {
		
		writeLoop();
		
		Log.d("PCMRecorder", "Exiting writer thread. "
						+ "The buffer was enlarged for: "
						+ buffer.getResizeCount() + " times");
		
		recorder.finish();
	}
}
