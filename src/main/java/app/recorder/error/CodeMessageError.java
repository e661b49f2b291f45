/*
 * Error with code 6 that carries a message and an integer detail, both fixed at construction.
 */
package app.recorder.error;

public class CodeMessageError extends RecorderError {
    private int detail;
    private String message;

    public CodeMessageError(String message, int detail) {
        super(6);
        this.message = message;
        this.detail = detail;
    }

    public String getMessage() {
        return this.message;
    }

    public int getDetail() {
        return this.detail;
    }
}
