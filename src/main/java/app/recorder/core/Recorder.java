package app.recorder.core;

/**
 * The recorder service's binder as its clients see it. sendAction submits an action; the getters
 * read the current recorder.
 */
public interface Recorder {
    void sendAction(RecorderAction command);

    long getStartTime();

    boolean isPaused();

    long getDuration();

    boolean isRecording();

    int getMaxAmplitude();

    String getFilePath();
}
