/*
 * Shared base for the recorders. It holds the settings, the volatile state, the output path, the
 * gain, the level listener and a list of error listeners. Subclasses supply prepare,
 * startRecording, pause, stop and release. Failures pass through handleError, which reports them
 * and forwards those that have a user message to every registered listener. abort deletes the
 * file, calls release and then dispatches RecorderError(3).
 */
package app.audio.recording;

import android.util.Log;

import app.core.RecorderApi;
import app.files.AppUtils;
import app.recorder.ErrorReport;
import app.recorder.RecorderListener;
import app.recorder.RecordingData;
import app.recorder.RecordState;
import app.recorder.error.CodeMessageError;
import app.recorder.error.ErrorListener;
import app.recorder.error.NestedError;
import app.recorder.error.RecorderError;
import audiorec.com.audioreccommons.data.errors.RecordingError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecorder implements RecorderApi {
  RecorderListener levelListener;
  /**
   * Volatile so that a state written on one thread is seen by other threads that read it without a
   * lock.
   */
  protected volatile RecordState state = RecordState.UNINITIALIZED;
  final RecordingData settings;
  String filePath = null;
  /**
   * A gain of exactly 1 leaves samples unscaled in PcmRecorder.computeLevels.
   */
  double gain = 1.0d;
  private List<ErrorListener> observers;

  BaseRecorder(RecordingData settings) {
    this.settings = settings;
    initObservers();
  }

  public abstract boolean prepare(boolean append) throws IOException;

  public void setGain(double gain) {
    this.gain = gain;
  }

  public void clearListener() {
    levelListener = null;
  }

  public abstract void pause();

  public abstract void release();

  public abstract void startRecording(boolean append);

  public abstract void stop();

  /**
   * Returns the path to the file that is being recorded.
   */
  String getFilePath() {
    return filePath;
  }

  public RecordState getState() {
    return state;
  }

  protected void initObservers() {
    observers = new ArrayList<>();
  }

  /**
   * Null listeners are dropped. A listener already present by equals is not added again, so each
   * listener gets an event once.
   */
  synchronized void addObserver(ErrorListener e) {
    if (e == null) {
      return;
    }
    if (!observers.contains(e)) {
      observers.add(e);
    }
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  void setLevelListener(RecorderListener levelListener) {
    this.levelListener = levelListener;
  }

  protected void addErrorEvent(String msg, int code) {
    dispatchEvent(new CodeMessageError(msg, code));
  }

  /**
   * Listeners run on the calling thread while the instance lock is held, so addObserver waits
   * until the dispatch ends.
   */
  synchronized void dispatchEvent(RecorderError event) {
    for (ErrorListener e : observers) {
      e.onError(event);
    }
  }

  /**
   * Aborts the recording: deletes the recorded file, releases the recorder
   * and notifies all observers.
   */
  public void abort() {
    Log.d(getClass().getName(), "Aborting the recording...");
    if (filePath != null) {
      File file = new File(filePath);
      file.delete();
    }
    release();
    // notify
    dispatchEvent(new RecorderError(3));
  }

  /**
   * A non-empty user message is preferred for the report. Only errors with a user message reach
   * the listeners; the others just print their stack trace.
   */
  void handleError(RecordingError re) {
    String errorMsg;
    if (re.getUserMessage() != null && !"".equals(re.getUserMessage())) {
      errorMsg = re.getUserMessage();
    } else {
      errorMsg = re.getMessage();
    }
    AppUtils.report(new ErrorReport("error", "high", "recordingError:" + errorMsg));
    if (re.hasUserMessage()) {
      dispatchEvent(new NestedError(re));
    } else {
      re.printStackTrace();
    }
  }
}
