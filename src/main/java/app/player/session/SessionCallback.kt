/*
 * Declares a file-private interface that hands over a MediaControllerCompat.Callback.
 */
package app.player.session

import android.support.v4.media.session.MediaControllerCompat

private interface SessionCallback {
    fun onControllerConnected(callback: MediaControllerCompat.Callback)
}
