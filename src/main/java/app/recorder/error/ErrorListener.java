/*
 * Single callback through which a RecorderError of any subclass is delivered.
 */
package app.recorder.error;

public interface ErrorListener {
    void onError(RecorderError recorderError);
}
