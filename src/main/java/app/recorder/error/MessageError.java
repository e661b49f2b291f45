package app.recorder.error;

/**
 * An error with free text under the fixed code 2.
 */
public class MessageError extends RecorderError {
    private String message;

    public MessageError(String str) {
        super(2);
        this.message = str;
    }

    public String getMessage() {
        return this.message;
    }
}
