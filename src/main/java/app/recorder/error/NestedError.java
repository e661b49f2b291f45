/*
 * Error with code 7 that wraps a RecordingError and hands the same reference back from getError.
 */
package app.recorder.error;

import audiorec.com.audioreccommons.data.errors.RecordingError;

public class NestedError extends RecorderError {
    private RecordingError error;

    public NestedError(RecordingError recordingError) {
        super(7);
        this.error = recordingError;
    }

    public RecordingError getError() {
        return this.error;
    }
}
