package app.recorder.listeners;

/**
 * Receives the path of a recording once it is available.
 */
public interface PathListener {

    void onPathReady(String path);
}
