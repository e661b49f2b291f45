package app.recorder.listeners;

/**
 * Recording lifecycle events. onStarted comes on each start and resume; appended is true when the
 * start continued an existing file.
 */
public interface RecorderCallbacks {

    void onPaused();

    void onStarted(boolean appended);

    void onStopped();

    void onStartFailed();

    void onAborted();

    void onError();
}
