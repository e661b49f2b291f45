/*
 * Checked exception with a no-message constructor and a message constructor; it adds no state of
 * its own.
 */
package audiorec.com.gui.bussinessLogic.data;

public class WavFileException extends Exception {

    public WavFileException() {
        super();
    }

    public WavFileException(String message) {
        super(message);
    }
}
