/*
 * Forwards an ACTION_LOW_STORAGE broadcast to the callback's onLowStorage. Unlike the other
 * receivers here, the action match is case-sensitive, and nothing happens without a callback.
 */
package app.broadcasts;

import android.content.Context;
import android.content.Intent;

public class LowStorageReceiver extends CallbackBroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if ("ACTION_LOW_STORAGE".equals(intent.getAction()) && (getCallback() != null)) {
            ((LowStorageListener) getCallback()).onLowStorage();
        }
    }

    public interface LowStorageListener extends CallbackBroadcastReceiver.Callback {
        void onLowStorage();
    }
}
