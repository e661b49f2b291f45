/*
 * Error object for recording failures, carrying an optional wrapped exception, a text for the user
 * and the screen the failure came from. It is built either around a caught exception or from a
 * numeric code plus an optional Bundle. printStackTrace logs only the wrapped exception, and
 * hasUserMessage tells callers whether there is text to show.
 */
package audiorec.com.audioreccommons.data.errors;

import android.os.Bundle;
import android.util.Log;

import app.resources.StringResources;
import app.core.AppGlobals;

public class RecordingError extends Throwable {
    private String userMessage;
    private Exception cause;
    /**
     * Stays the tabs screen unless setSource changes it.
     */
    private ErrorSource source = ErrorSource.SourceScreenTabsActivity;

    /**
     * The message argument is not stored; userMessage becomes an empty string, so hasUserMessage
     * returns false.
     */
    public RecordingError(Exception e, String message) {
        this(e, message, "");
    }

    public RecordingError(Exception e, String message, String userMessage) {
        cause = e;
        this.userMessage = userMessage;
    }

    /**
     * Codes 1 to 4 take the text from the Bundle's "userMessage" key when a Bundle is given, else
     * a localized default; any other code leaves userMessage null. The cause stays null here, so
     * printStackTrace logs nothing for these errors.
     */
    public RecordingError(int code, Bundle data) {
        switch (code) {
            case 1:
                if (data != null) {
                    userMessage = data.getString("userMessage");
                } else {
                    userMessage = AppGlobals.appContext.getString(StringResources.general_recording_error, "");
                }
                break;
            case 2:
                if (data != null) {
                    userMessage = data.getString("userMessage");
                } else {
                    userMessage = AppGlobals.appContext.getString(StringResources.general_recording_error);
                }
                break;
            case 3:
                if (data != null) {
                    userMessage = data.getString("userMessage");
                } else {
                    userMessage = AppGlobals.appContext.getString(StringResources.could_not_create_recording_dir);
                }
                break;
            case 4:
                if (data != null) {
                    userMessage = data.getString("userMessage");
                } else {
                    userMessage = AppGlobals.appContext.getString(StringResources.could_not_record);
                }
                break;
            default:
                //do nothing
                break;
        }
    }

    @Override
    public void printStackTrace() {
        if (cause != null) {
            Log.e(RecordingError.class.getName(), cause.getMessage(), cause);
        }
    }

    public String getUserMessage() {
        return userMessage;
    }

    public boolean hasUserMessage() {
        return (userMessage != null && !"".equals(userMessage));
    }

    public void setSource(ErrorSource source) {
        this.source = source;
    }

    public ErrorSource getSource() {
        return source;
    }

    public enum ErrorSource {
        SourceScreenTabsActivity, SourceScreenSettings
    }
}
