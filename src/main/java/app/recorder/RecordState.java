/*
 * Lists the states a recorder can be in, eight in all.
 */
package app.recorder;

public enum RecordState {
    INITIALIZING, READY, RECORDING, ERROR, STOPPED, PAUSED, ABORTED, UNINITIALIZED
}
