package audiorec.com.gui.playback.ui

/**
 * Player lifecycle events: connection changes and the three transport states.
 */
interface PlayerCallbacks {
    fun onConnected()
    fun onDisconnected()
    fun onPlay()
    fun onPause()
    fun onStop()
}
