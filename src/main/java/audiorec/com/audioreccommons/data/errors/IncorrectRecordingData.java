/*
 * Checked exception with no message or cause, signalling invalid recording data.
 */
package audiorec.com.audioreccommons.data.errors;

public class IncorrectRecordingData extends Exception {
    public IncorrectRecordingData() {
    }
}
