package app.recorder.listeners;

/**
 * Recording lifecycle events. onPauseChanged receives the new paused state.
 */
public interface RecorderCallbacks {

    void onStart();

    void onPauseChanged(boolean isPaused);

    void onStop();

    void onCancel();

    void onFinished();

    void onError();
}
