package app.recorder.listeners;

/**
 * Receives the estimated recording time left in the recordings folder, as formatted text.
 */
public interface PathListener {

    void onRemainingTimeChanged(String remainingTime);
}
