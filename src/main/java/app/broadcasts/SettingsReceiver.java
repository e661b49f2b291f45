/*
 * Forwards an ACTION_SETTINGS_CHANGED broadcast, matched case-insensitively, to onSettingsChanged.
 * Setting.setValue sends this action when notify is true, and the broadcast is ignored when no
 * callback is set.
 */
package app.broadcasts;

import android.content.Context;
import android.content.Intent;

public class SettingsReceiver extends CallbackBroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if ("ACTION_SETTINGS_CHANGED".equalsIgnoreCase(intent.getAction()) && (getCallback() != null))
            ((SettingsListener) getCallback()).onSettingsChanged();
    }

    public interface SettingsListener extends CallbackBroadcastReceiver.Callback {
        void onSettingsChanged();
    }
}
