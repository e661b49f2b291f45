package audiorec.com.gui.playback.ui

/**
 * Transport bar buttons: next, previous, play/pause, rewind and fast-forward.
 */
interface PlayerCallbacks {
    fun onNext()
    fun onPrevious()
    fun onPlayPause()
    fun onRewind()
    fun onFastForward()
}
