package app.recorder.core;

/**
 * The recorder service's binder as its clients see it. setListener submits an action; the getters
 * read the current recorder (isActive = paused, isPaused = recording, getChannelCount = max
 * amplitude, getLabel = file path).
 */
public interface Recorder {
    void setListener(RecorderAction command);

    long getStartTime();

    boolean isActive();

    long getDuration();

    boolean isPaused();

    int getChannelCount();

    String getLabel();
}
