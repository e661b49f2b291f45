/*
 * Calls onPlaylistRefresh on the registered listener when a refresh_playlist broadcast arrives,
 * after the base receiver has handled the intent first; other actions are ignored, and nothing is
 * called when no listener is set.
 */
package app.receiver

import android.content.Context
import android.content.Intent
import app.broadcasts.CallbackBroadcastReceiver

class RefreshPlaylistReceiver : CallbackBroadcastReceiver<RefreshPlaylistReceiver.PlaylistRefreshListener>()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        super.onReceive(context, intent)

        if ("refresh_playlist" == intent.action
            && currentCallback != null)
        {
            currentCallback!!.onPlaylistRefresh()
        }
    }

    /**
     * Callback to notify playlist change.
     */
    interface PlaylistRefreshListener : CallbackBroadcastReceiver.Callback
    {
        fun onPlaylistRefresh()
    }

    companion object
}
