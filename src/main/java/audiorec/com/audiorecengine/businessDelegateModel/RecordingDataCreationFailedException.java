/*
 * Declares a checked exception; having only the default constructor, it carries no message or
 * cause.
 */
package audiorec.com.audiorecengine.businessDelegateModel;

public class RecordingDataCreationFailedException extends Exception {
}
