/*
 * Records 16-bit PCM from an Android AudioRecord into a WAV file. prepare must run first, from
 * UNINITIALIZED: it settles the buffer size, creates the AudioRecord, opens the output, writes a
 * header or counts the existing audio when appending, and enables optional effects before reaching
 * READY. startRecording starts capture and gives this recorder, a ring buffer and the buffer size
 * to a RecordThread and a BufferWriterThread. pause, stop and abort only change state and wake a
 * waiting writer. finish finalizes the header when stopped, closes the output and reports through
 * finishStop.
 */
package app.audio.recording;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.util.Log;

import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.RecordingUtils;
import app.recorder.AudioSamples;
import app.recorder.ErrorReport;
import app.recorder.RecordingData;
import app.recorder.RecordState;
import app.recorder.error.EnabledFlag;
import app.recorder.error.MessageError;
import app.recorder.error.RecorderError;
import com.audioRec.pro2.R;
import app.recorder.buffer.AudioBuffer;
import app.recorder.buffer.RingBuffer;
import app.recorder.thread.BufferWriterThread;
import app.recorder.thread.RecordThread;
import app.recorder.setup.BufferSizes;
import app.recorder.setup.RecorderConfigProvider;
import app.recorder.setup.RecorderFactory;
import audiorec.com.audioreccommons.data.errors.RecordingError;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class PcmRecorder extends BaseRecorder {
  /**
   * Handed only to the writer thread; this class never synchronizes on it itself.
   */
  private Object bufferLock = new Object();
  private AudioRecord audioRecord;
  private AudioBuffer ringBuffer;
  protected BufferWriterThread writer;
  protected RecordThread reader;
  /**
   * Audio data length used when finalizing the WAV header. It starts from the existing data length
   * when appending and grows through addRecordedBytes.
   */
  private long recordedBytes;
  protected int bufferSize;
  /**
   * Wraps fileOut, which the header and audio writes use directly. Closing it in finish also
   * closes fileOut.
   */
  private BufferedOutputStream bufferedOut;
  private FileOutputStream fileOut;
  private final List<AudioEffect> effects = new ArrayList<>();

  public PcmRecorder(RecordingData settings) {
    super(settings);
  }

  /**
   * Falls back to the minimum size for the default config. If that also fails or throws, it
   * reports, moves to ERROR and raises a user-message error through onError before returning
   * false.
   */
  private boolean initBufferSize() {
    bufferSize = BufferSizes.getBufferSize(settings);
    if(!BufferSizes.isValidBufferSize(bufferSize)) {
      // try using default sizes
      try {
        bufferSize = BufferSizes.getMinBufferSize(new RecorderConfigProvider().getConfig());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if(!BufferSizes.isValidBufferSize(bufferSize)) {
      AppUtils.report(new ErrorReport("error","high", "PCMRecorder.BUFFER_SIZE_ERROR"));
      Log.e("PCMRecorder", "PCMRecorder.BUFFER_SIZE_ERROR");
      setState(RecordState.ERROR);
      Exception e = new Exception("");
      onError(new RecordingError(e, e.getMessage(), AppGlobals.appContext.getString(R.string.could_not_record)));
      return false;
    }
    return true;
  }

  /**
   * Only fresh starts are checked. A non-READY state ends in ERROR with RecorderError(5) and a
   * general user-message error.
   */
  private boolean checkReady() {
    if (RecordState.READY != state) {
      Log.e(getClass().getName(),"start() called on illegal state");
      Crashlytics.logException(new IllegalAccessException("start() called on illegal state"));
      setState(RecordState.ERROR);
      sendErrorEvent();
      String msg = AppGlobals.appContext.getString(R.string.general_recording_error);
      Bundle b = new Bundle();
      b.putString("userMessage",msg);
      onError(new RecordingError(1, b));
    	return false;
    }
    return true;
  }

  /**
   * Stops only while capturing, so a second call or a call after release does nothing. A stop
   * failure is only logged.
   */
  private void stopAudioRecord() {
    if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
      try {
        audioRecord.stop();
      } catch (IllegalStateException e) {
        Log.e("PCMRecorder", e.getMessage(), e);
      }
    }
  }

  /**
   * create() returns null where the device has no such effect.
   */
  private void enableEffect(AudioEffect effect) {
    if (effect != null) {
      effects.add(effect);
      effect.setEnabled(true);
    }
  }

  private void sendErrorEvent() {
    dispatchEvent(new RecorderError(5));
  }

  /**
   * Effects are released before the AudioRecord whose session they use. The state returns to
   * UNINITIALIZED so that prepare may run again. With no AudioRecord held, nothing changes and
   * false is returned.
   */
  private boolean releaseRecord() {
  	if (audioRecord != null) {
      for (AudioEffect effect : effects) {
        effect.release();
      }
      effects.clear();
      audioRecord.release();
      audioRecord = null;
      setState(RecordState.UNINITIALIZED);
      return true;
    }
  	return false;
  }

  /**
   * Prepares the recorder for recording. Throws an IllegalStateException if
   * the recorder is not in the UNINITIALIZED state. On success the recorder
   * is in the READY state, otherwise in the ERROR state.
   * @param append whether the audio is appended to the existing file
   */
  @Override
  public boolean prepare(boolean append) {
    if (this.state != RecordState.UNINITIALIZED) {
      RecordState tmp = this.state;
      this.setState(RecordState.ERROR);
      throw new IllegalStateException("Prepared called on wrong state: " + tmp);
    }
    Log.i("PCMRecorder","Recorder initializing...");

    if(releaseRecord()) {
      Log.w("PCMRecorder","Recorder not null at onPrepare() stage. Releasing the used? recorder...");
    }

    if(!initBufferSize())
      return false;

    RecorderFactory.RecorderResult recorderResult = RecorderFactory.createRecorder(settings, bufferSize);
    audioRecord = recorderResult.recorder;
    // The factory may return a different buffer size; the returned one sizes the streams, the ring
    // buffer and the threads.
    bufferSize = recorderResult.bufferSize;

    if (!RecorderFactory.isInitialized(audioRecord)) {
      this.setState(RecordState.ERROR);
      Log.e("PCMRecorder","Recorder initializing failed.");
      AppUtils.report(new ErrorReport("error","high", "PCMRecorder.PREPARE_FAILED"));
      Exception e = new Exception();
      onError(new RecordingError(e, "", AppGlobals.appContext.getString(R.string.recording_error_need_restart)));
      return false;
    }
    Log.i("PCMRecorder", "Buffer size: " + bufferSize + " bytes");
    this.setState(RecordState.INITIALIZING);
    Log.i("PCMRecorder", "Recorder initialized.");

    // A new file that cannot be opened is deleted; an earlier recording to append to is kept.
    if(!openOutput(append)) {
      this.setState(RecordState.ERROR);
      if(!append)
        new File(filePath).delete();
      releaseRecord();
      return false;
    }

    if(!append) {
      if(!writeHeader()) {
        setState(RecordState.ERROR);
        new File(filePath).delete();
        releaseRecord();
        return false;
      }
    } else {
      // Appending writes no header. Counting the existing audio lets the final header cover both
      // old and new data.
      recordedBytes = RecordingUtils.getAudioDataLength(new File(filePath));
    }

    // Each effect is optional; a failure to create one is only logged. Each one made is switched
    // on and kept until the AudioRecord is released.
    if(PrefsStore.getInstance().getBoolean("NOISE_REMOVAL_KEY", false)) {
      try {
        enableEffect(NoiseSuppressor.create(audioRecord.getAudioSessionId()));
      } catch(Exception e) {
        Log.e("PCMRecorder", e.getMessage(), e);
      }
    }
    if(PrefsStore.getInstance().getBoolean("ECHO_REMOVAL_KEY", false)) {
      try {
        enableEffect(AcousticEchoCanceler.create(audioRecord.getAudioSessionId()));
      } catch(Exception e) {
        Log.e("PCMRecorder", e.getMessage(), e);
      }
    }
    if(PrefsStore.getInstance().getBoolean("AUTOMATIC_GAIN_CONTROL_KEY", false)) {
      try {
        enableEffect(AutomaticGainControl.create(audioRecord.getAudioSessionId()));
      } catch(Exception e) {
        Log.e("PCMRecorder", e.getMessage(), e);
      }
    }

    this.setState(RecordState.READY); // prepare successful
    return true;
  }



  @Override
  public void startRecording(boolean append) {
    // Resuming from PAUSED skips checkReady, reuses the existing writer and keeps the file if
    // starting fails.
    boolean unPause = state == RecordState.PAUSED;
    if(!unPause && !checkReady()) {
      return;
    }

    audioRecord.startRecording();

    if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      // audio session not able to start
      this.state = RecordState.ERROR;
      Log.d(PcmRecorder.class.getName(), "STATE = ERROR. Recorder failed to start. Perhaps mic is already in use???");
      dispatchEvent(new RecorderError(5));
      String msg = AppGlobals.appContext.getString(R.string.recording_error_empty_data);
      handleError(new RecordingError(new Exception(), "", msg));
      // releaseRecord resets the state to UNINITIALIZED, so a new prepare can follow this failure.
      releaseRecord();
      if(!unPause) {
        new File(filePath).delete();
      }
      return;
    }

		Log.i("PCMRecorder","Recording...");
    setState(RecordState.RECORDING);

    // A new reader and thread are made on every start, including a resume. The writer is made only
    // on a fresh start and is woken otherwise.
    createReader();
    Thread readerThread = new Thread(reader, "PCMReaderThread2");
    readerThread.start();
    
    if(unPause) {
      if(writer!=null) {
        writer.wakeWriter();
      }
    } else {
      createWriter();
      if(writer!=null) {
        Thread writerThread = new Thread(writer, "PCMWriterThread2");
        writerThread.start();
      }
    }

    // append is only passed on in this event.
    dispatchEvent(new EnabledFlag(append));
  }

  /**
   * Appending opens the stream at the end of the file. The ring buffer is made here, so bufferSize
   * must already be set. On IOException it reports, dispatches RecorderError(5) and a code 1
   * message error, then raises a user-message error naming the path and the exception text.
   */
  protected boolean openOutput(boolean append) {
    try {
      fileOut = new FileOutputStream(filePath, append);
      bufferedOut = new BufferedOutputStream(fileOut, bufferSize);
      createRingBuffer();
      return true;
    } catch(IOException e) {
      Log.e(getClass().getName(), e.getMessage(),e);
      AppUtils.report(new ErrorReport("error","critical", ("could_not_write_on_SD:" + e.getMessage())));
      sendErrorEvent();
      addErrorEvent(e.getMessage(),1);
      String failMsg = AppGlobals.appContext.getString(R.string.could_not_write,filePath);
      String msg = e.getLocalizedMessage();
      if(msg == null || "".equals(msg))
        msg = e.getMessage();
      handleError(new RecordingError(new Exception(), "", (failMsg + "\n" + msg)));
      return false;
    }
  }

  /**
   * Only the state changes and RecorderError(1) is sent; this method does not stop the
   * AudioRecord.
   */
  @Override
  public void pause() {
    if (RecordState.RECORDING != state) {
      Log.e("PCMRecorder", "pause() called on illegal state!");
      return;
    }
    setState(RecordState.PAUSED);
    dispatchEvent(new RecorderError(1));
  }

  /**
   * From PAUSED, the writer is woken after STOPPED is set, so it wakes to the new state. Any state
   * other than RECORDING or PAUSED becomes ERROR.
   */
  @Override
  public void stop() {
    if(state == RecordState.RECORDING) {
      setState(RecordState.STOPPED);
    } else if(state == RecordState.PAUSED) {
      setState(RecordState.STOPPED);
      if(writer != null)
        writer.wakeWriter();
    } else {
      Log.e(getClass().getName(),"stop() called on illegal state");
      setState(RecordState.ERROR);
    }
  }

  protected void createRingBuffer() {
    // Capacity is three reads: a bufferSize of 3840 bytes gives 11520.
    ringBuffer = new RingBuffer(bufferSize*3);
  }

  protected void finalizeFile() {
    // An append stream writes everything at the end of the file, so the header sizes are written
    // through a descriptor opened for writing in place.
    try (RandomAccessFile file = new RandomAccessFile(filePath, "rw");
         FileOutputStream out = new FileOutputStream(file.getFD())) {
      // recordedBytes must hold every audio byte by now; a failure is only logged.
      RecorderFactory.finalizeWavHeader(out, recordedBytes);
    } catch (IOException e) {
      Log.e("PCMRecorder", e.getMessage(), e);
    }
  }

  public AudioRecord getAudioRecord() {
  	return audioRecord;
  }

  protected void createReader() {
    reader = new RecordThread(this, ringBuffer, bufferSize);
  }

  protected void createWriter() {
    writer = new BufferWriterThread(this, ringBuffer, bufferSize, bufferLock);
  }

  /**
   * Stops capture without releasing the AudioRecord; releaseRecord does that.
   */
  public void onReaderExited() {
    Log.i("PCMRecorder","Exited reader thread");
    stopAudioRecord();
  }

  /**
   * ABORTED runs the base abort, which deletes the file, then ends in STOPPED. PAUSED is left as
   * it is. Any other state sends a MessageError with the path and becomes STOPPED.
   */
  protected void finishStop() {
    if(state == RecordState.ABORTED) {
      super.abort();
      setState(RecordState.STOPPED);
    } else if(state != RecordState.PAUSED) {
      // at this point recording is finished
      dispatchEvent(new MessageError(filePath));
      setState(RecordState.STOPPED);
    }
  }

  public void finish() {
    // Only a STOPPED recording has its header finalized, so aborted or paused ones are left as
    // they are before finishStop.
    if(state == RecordState.STOPPED)
      finalizeFile();

    try {
      bufferedOut.close();
    } catch (IOException e) {
      Log.e("PCMRecorder", e.getMessage(), e);
    }
    finishStop();
  }

  protected boolean writeHeader() {
    long channels = RecordingUtils.getChannelCount(settings.getChannelConfig());
    long sampleRate = settings.getSampleRate();
    try {
      // Written straight to fileOut with 16 bits per sample. A failure is reported and makes
      // prepare delete the file.
      RecorderFactory.writeWavHeader(fileOut, channels, sampleRate, 16);
    } catch (IOException e) {
      Log.e("PCMRecorder", e.getMessage(), e);
      AppUtils.report(new ErrorReport("error","high","could_not_write_header"));
      return false;
    }
    return true;
  }

  public void onError(RecordingError re) {
    super.handleError(re);
    release();
  }

  @Override
  public void release() {

  }

  /**
   * Besides dropping the level listener, this frees the effects and the AudioRecord and resets the
   * state to UNINITIALIZED.
   */
  @Override
  public void clearListener() {
    super.clearListener();
    releaseRecord();
    Log.i("PCMRecorder","Recorder cleared & released !");
  }

  /**
   * Only marks ABORTED; the file is deleted later, when finish runs finishStop. A paused writer is
   * woken after the state is set.
   */
  @Override
  public void abort() {
    if(state==RecordState.PAUSED) {
      setState(RecordState.ABORTED);
      if(writer != null) {
        writer.wakeWriter();
      }
    }
    setState(RecordState.ABORTED);
  }

  private void setState(RecordState state) {
    this.state = state;
    if(RecordState.ERROR == state)
      Log.e("PCMRecorder","State: " + state);
    else
      Log.i("PCMRecorder", "State: " + state);
  }

  /**
   * Bytes go straight to fileOut, bypassing bufferedOut. A write failure is logged and handed to
   * handleError, and the caller carries on.
   */
  public void writeAudio(byte[] buffer, int totalBytes) {
    try {
      RecorderFactory.writeBytes(fileOut, buffer, totalBytes);
    } catch (IOException e) {
      Log.e("PCMRecorder", e.getMessage(), e);
      handleError(new RecordingError(e, "error writing audio data"));
    }
  }

  /**
   * Turns a buffer of little-endian 16-bit frames into AudioSamples.levelCount decibel values for
   * the level listener. When gain is not 1, it first scales the samples in the caller's buffer in
   * place.
   */
  public void computeLevels(byte[] buffer) {
    short channels = RecordingUtils.getChannelCount(settings.getChannelConfig());
    int frames;
    short bitsPerSample = 16;
    frames = RecorderFactory.computeFrameCount(channels, buffer.length, bitsPerSample);
    int average = 0, avgLevel = 0, buffercount = 0;
    // decibels
    int decibels[];
    // frames / levelCount is integer division done before ceil, so 1024 frames over 100 slots
    // gives 10. With levelCount 0 the array is empty.
    if(AudioSamples.levelCount > 0)
      buffercount = (int)Math.ceil(frames/AudioSamples.levelCount);
    decibels = new int[AudioSamples.levelCount];
    int count=0;
    for (int x = 0; x < frames; x++){
      average = 0;
      // channels
      final int BYTES_PER_FRAME = 2;
      for(short i=0;i<channels;i++) {
        if(gain!=1) {
          long tmp = 0;
          // Each sample's two bytes fill the top 16 bits of a long, low byte first. The sign
          // therefore lands in the long's sign bit, and ratio is the sample as a fraction of full
          // scale.
          for(int n = 0; n < BYTES_PER_FRAME; ++n, ++count)
            tmp += (long)(buffer[count] & 0xff) << (8 * n + 64 - 16);
          double ratio = tmp / (double) Long.MAX_VALUE;
          // Java clamps a double beyond the int range when casting, so loud samples clip instead
          // of wrapping.
          int value = (int)(ratio * gain * Integer.MAX_VALUE);
          for ( int b = 0; b < BYTES_PER_FRAME; b++) {
            // Int shifts use only the low five bits, so offsets 48 and 56 act as 16 and 24 and the
            // top 16 bits of value are stored. For example, sample 0x1000 with gain 2 gives ratio
            // 0.125 and value 0x1FFFFFFF, written back as 0x1FFF.
            int offset = b * 8 + 64 - 16;
            buffer[b + count - BYTES_PER_FRAME] = (byte)((value >>> offset) & 0xFF);
          }
        }
        int offsetInBuffer = x * channels * 2 + i * 2;
        short current = (short)((buffer[offsetInBuffer + 1]&0xFF) << 8 | (buffer[offsetInBuffer]&0xFF));
        average += Math.abs(current);
        // Dividing by i+1 after each add gives the mean for stereo: magnitudes 1000 and 3000 leave
        // 1000, then 4000/2 = 2000.
        average /= (i+1);
      }
      // accumulate the frame level in decibels
      if(average>0) {
        // A frame averaging 1000 adds 20*log10(1000) = 60; silent frames add nothing.
        avgLevel = (int) (avgLevel + 20 * Math.log10(average));
        average = 0;
      }
      // Every buffercount frames, the running sum is averaged into the next slot. If there are
      // fewer frames than levelCount, buffercount is 0 and every slot stays 0.
      if (x > 0 && buffercount > 0 && x%buffercount == 0){
        int i = x/(buffercount);
        if(i<=decibels.length) {
          decibels[i-1] = (int) Math.ceil(avgLevel/buffercount);
          avgLevel = 0;
        }
      }
    }

    AudioSamples levels = new AudioSamples(decibels);
    // Levels are delivered only while a listener is set; clearListener removes it.
    if(levelListener != null) {
      levelListener.onBufferReady(levels);
    }
  }

  /**
   * Adds to the total that finalizeFile writes into the WAV header.
   */
  public void addRecordedBytes(int length) {
    recordedBytes += length;
  }

}
