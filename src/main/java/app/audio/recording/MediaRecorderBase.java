/*
 * Drives the platform MediaRecorder through a small state machine: prepare moves UNINITIALIZED to
 * READY, startRecording moves READY or PAUSED to RECORDING, and pause, stop and abort follow.
 * Subclasses only answer the container, encoder, rate, channel and bitrate questions that prepare
 * asks. Failures in prepare and start, and a regular stop, all free the MediaRecorder through
 * release.
 */
package app.audio.recording;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import app.core.AppGlobals;
import app.recorder.RecordState;
import app.recorder.RecordingData;
import app.recorder.error.EnabledFlag;
import app.recorder.error.MessageError;
import app.recorder.error.RecorderError;
import audiorec.com.audioreccommons.data.errors.RecordingError;

import com.audioRec.pro2.R;

import java.io.IOException;

/**
 * Records through the platform MediaRecorder, which encodes and writes the file itself. The
 * subclasses choose the container and the encoder. Sends the same events as PcmRecorder: 0 started
 * or resumed, 1 paused, 2 finished (with the path), 3 aborted, 5 failed to start.
 */
public abstract class MediaRecorderBase extends BaseRecorder {
  private MediaRecorder mediaRecorder;

  MediaRecorderBase(RecordingData settings) {
    super(settings);
  }

  abstract int getOutputFormat();

  abstract int getAudioEncoder();

  abstract int getSampleRate();

  abstract int getChannelCount();

  /**
   * In bits per second.
   */
  abstract int getBitRate();

  public MediaRecorder getMediaRecorder() {
    return mediaRecorder;
  }

  @Override
  public boolean prepare(boolean append) throws IOException {
    // A second prepare is refused: the state becomes ERROR and an exception is thrown, while setup
    // failures below only return false.
    if (state != RecordState.UNINITIALIZED) {
      state = RecordState.ERROR;
      throw new IllegalStateException("Prepared called on wrong state");
    }
    mediaRecorder = new MediaRecorder();
    try {
      // MediaRecorder needs this order: source, then output format, then encoder, with the output
      // file set before prepare.
      mediaRecorder.setAudioSource(settings.getAudioSource());
      mediaRecorder.setOutputFormat(getOutputFormat());
      mediaRecorder.setAudioEncoder(getAudioEncoder());
      mediaRecorder.setAudioSamplingRate(getSampleRate());
      mediaRecorder.setAudioChannels(getChannelCount());
      mediaRecorder.setAudioEncodingBitRate(getBitRate());
      mediaRecorder.setOutputFile(filePath);
      mediaRecorder.prepare();
    } catch (IOException | RuntimeException e) {
      Log.e(getClass().getName(), e.getMessage(), e);
      state = RecordState.ERROR;
      release();
      handleError(new RecordingError(e, e.getMessage(),
          AppGlobals.appContext.getString(R.string.recording_error_need_restart)));
      return false;
    }
    state = RecordState.READY;
    return true;
  }

  @Override
  public void startRecording(boolean append) {
    boolean unPause = state == RecordState.PAUSED;
    // Any state other than READY or PAUSED is logged and ignored, and no event is sent.
    if (!unPause && state != RecordState.READY) {
      Log.e(getClass().getName(), "start() called on illegal state");
      return;
    }
    try {
      if (unPause) {
        mediaRecorder.resume();
      } else {
        mediaRecorder.start();
      }
    } catch (RuntimeException e) {
      Log.e(getClass().getName(), e.getMessage(), e);
      state = RecordState.ERROR;
      // A failed start sends event 5 and releases the recorder; the state stays ERROR, so a later
      // start is ignored.
      dispatchEvent(new RecorderError(5));
      handleError(new RecordingError(e, e.getMessage(),
          AppGlobals.appContext.getString(R.string.recording_error_empty_data)));
      release();
      return;
    }
    state = RecordState.RECORDING;
    // The started event carries the append flag.
    dispatchEvent(new EnabledFlag(append));
  }

  /**
   * MediaRecorder pauses from API 24 on; below that the call is refused.
   */
  @Override
  public void pause() {
    // Below API 24 MediaRecorder has no pause, so the request is ignored and recording goes on.
    if (state != RecordState.RECORDING || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      Log.e(getClass().getName(), "pause() called on illegal state!");
      return;
    }
    mediaRecorder.pause();
    state = RecordState.PAUSED;
    dispatchEvent(new RecorderError(1));
  }

  @Override
  public void stop() {
    // Unlike the other commands, a stop in the wrong state also sets ERROR.
    if (state != RecordState.RECORDING && state != RecordState.PAUSED) {
      Log.e(getClass().getName(), "stop() called on illegal state");
      state = RecordState.ERROR;
      return;
    }
    // Stopping before release lets MediaRecorder finish the file, and the finished event then
    // carries its path.
    stopMediaRecorder();
    release();
    state = RecordState.STOPPED;
    dispatchEvent(new MessageError(filePath));
  }

  private void stopMediaRecorder() {
    try {
      mediaRecorder.stop();
    } catch (RuntimeException e) {
      // Thrown when no data was recorded.
      Log.e(getClass().getName(), e.getMessage(), e);
    }
  }

  @Override
  public void abort() {
    // Only a running or paused recorder needs stopping; in other states abort goes straight to the
    // base.
    if (state == RecordState.RECORDING || state == RecordState.PAUSED) {
      stopMediaRecorder();
    }
    // super.abort runs while the state is ABORTED, and STOPPED is set only afterwards.
    state = RecordState.ABORTED;
    super.abort();
    state = RecordState.STOPPED;
  }

  @Override
  public void release() {
    // The null check makes a second release do nothing.
    if (mediaRecorder != null) {
      mediaRecorder.release();
      mediaRecorder = null;
    }
  }
}
