/*
 * Forwards the RECORDER_SERVICE_BOUNDED broadcast to the registered callback, which must implement
 * ServiceBoundListener because getCallback's result is cast to it.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.broadcasts.CallbackBroadcastReceiver;

public class ServiceBoundReceiver extends CallbackBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RECORDER_SERVICE_BOUNDED".equals(intent.getAction())) {
            ((ServiceBoundListener) getCallback()).onRecorderBound();
        }
    }

    public interface ServiceBoundListener extends Callback {
        void onRecorderBound();
    }
}
