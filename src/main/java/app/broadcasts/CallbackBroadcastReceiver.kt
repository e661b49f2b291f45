/*
 * Keeps at most one callback for subclasses to read through currentCallback when a broadcast
 * arrives. setCallback replaces it and clearCallback drops it, and the base onReceive does
 * nothing.
 */
package app.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class CallbackBroadcastReceiver<T : CallbackBroadcastReceiver.Callback> : BroadcastReceiver() {
    private var callback: T? = null

    override fun onReceive(context: Context, intent: Intent) {}

    protected val currentCallback: T?
        @JvmName("getCallback") get() = callback

    fun setCallback(callback: T) {
        this.callback = callback
    }

    fun clearCallback() {
        callback = null
    }

    interface Callback
}
