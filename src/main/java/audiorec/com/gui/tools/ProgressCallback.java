package audiorec.com.gui.tools;

/**
 * Expected order is onStart, then any onProgress calls, onStop when recording ends, and onFinish
 * once the whole operation completes.
 */
public interface ProgressCallback {

    /**
     * Notifies the implementor when the recording is starting
     */
    public void onStart();

    /**
     * Notifies the implementor of the progress
     *
     * @param dBValue the current progress
     */
    public void onProgress(double dBValue);

    /**
     * Notifies the implementor when the recording phase is finished.
     * To see if the whole operation is finished check method {@link #onFinish()}
     */
    public void onStop();

    /**
     * Notifies the implementor when the whole operation is finished
     */
    public void onFinish();
}
