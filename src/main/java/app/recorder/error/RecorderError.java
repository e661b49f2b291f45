/*
 * Base error carrying a public integer code that each subclass here fixes in its constructor.
 */
package app.recorder.error;

public class RecorderError {
    public int code;

    public RecorderError(int code) {
        this.code = code;
    }
}
