package audiorec.com.gui.tools;

/**
 * Any onProgress calls come first, then the outcome: onFinish on success, onCancel when
 * the operation was cancelled, or onError when it failed.
 */
public interface ProgressCallback {

    /**
     * Notifies the implementor when the operation failed
     */
    public void onError();

    /**
     * Notifies the implementor of the progress
     *
     * @param progress the current progress
     */
    public void onProgress(double progress);

    /**
     * Notifies the implementor when the operation was cancelled
     */
    public void onCancel();

    /**
     * Notifies the implementor when the whole operation is finished
     */
    public void onFinish();
}
