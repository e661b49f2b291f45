/*
 * Turns an AUDIO_REC_DIALOG broadcast, with the action matched case-insensitively, into a show
 * call on the callback. A missing title or message becomes empty text, and a missing type becomes
 * 1234.
 */
package app.broadcasts;

import android.content.Context;
import android.content.Intent;

public class DialogReceiver extends CallbackBroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!"AUDIO_REC_DIALOG".equalsIgnoreCase(intent.getAction())) {
            return;
        }

        // Without a callback the broadcast is dropped. A callback that is set must implement
        // DialogListener, or the cast below throws ClassCastException.
        if (getCallback() == null) {
            return;
        }

        String title = intent.getStringExtra("dialog_title");
        if (title == null) {
            title = "";
        }

        String message = intent.getStringExtra("dialog_message");
        if (message == null) {
            message = "";
        }

        int type = intent.getIntExtra("dialog_type", 1234);

        ((DialogListener) getCallback()).show(title, message, type);
    }

    public interface DialogListener extends CallbackBroadcastReceiver.Callback {
        void show(String title, String message, int type);
    }
}
