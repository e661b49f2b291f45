/*
 * Reads the active network from ConnectivityManager on each connectivity broadcast and reports the
 * connected and Wi-Fi flags to the current callback, ignoring other actions.
 */
package app.broadcasts

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells its callback, on each CONNECTIVITY_ACTION broadcast, whether a network is connected and
 * whether that network is Wi-Fi.
 */
class ConnectivityReceiver : CallbackBroadcastReceiver<ConnectivityReceiver.ConnectivityCallback>() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION != intent.action) {
            return
        }
        // With no callback registered, the broadcast is dropped.
        val callback = currentCallback ?: return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        val connected = info != null && info.isConnected
        // Wi-Fi is reported only while connected, so the pair (false, true) never occurs.
        val wifi = connected && info!!.type == ConnectivityManager.TYPE_WIFI
        callback.onConnectivityChanged(connected, wifi)
    }

    interface ConnectivityCallback : CallbackBroadcastReceiver.Callback {
        fun onConnectivityChanged(connected: Boolean, wifi: Boolean)
    }
}
