/*
 * Error with code 2 that carries only a message text.
 */
package app.recorder.error;

public class MessageError extends RecorderError {
    private String message;

    public MessageError(String message) {
        super(2);
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
