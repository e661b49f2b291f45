/*
 * Checked exception for WAV file problems, with or without a message.
 */
package audiorec.com.audioreccommons.files.data;

public class WavFileException extends Exception {

    public WavFileException() {
        super();
    }

    public WavFileException(String message) {
        super(message);
    }
}
