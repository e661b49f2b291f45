/*
 * Turns player button callbacks into media session transport commands, and uses the playback
 * controller to choose between pausing and starting playback. Every command depends on the helper
 * exposing transport controls and is silently dropped when they are null.
 */
package audiorec.com.gui.playback.ui.fragment

import android.app.Activity
import app.player.session.MediaBrowserHelper
import audiorec.com.gui.playback.ui.PlayerCallbacks

internal class MediaPlaybackControls(
    private val activity: Activity?,
    private val mediaBrowserHelper: MediaBrowserHelper,
    private val playbackControls: PlaybackController
) : PlayerCallbacks {

    override fun onNext() {
        // Next and previous are forwarded only when transport controls are available;
        // otherwise nothing happens.
        mediaBrowserHelper.transportControls?.skipToNext()
    }

    override fun onPrevious() {
        mediaBrowserHelper.transportControls?.skipToPrevious()
    }

    /**
     * The controller's isPlaying flag decides the branch: while playing, the transport controls
     * pause playback; otherwise playback is started through the controller rather than through a
     * plain play command.
     */
    override fun onPlayPause() {
        mediaBrowserHelper.transportControls?.let {
            if (playbackControls.isPlaying) {
                it.pause()
            } else {
                // Starting needs a live activity, so with a null activity a play press while
                // stopped does nothing; the null first argument is passed through unchanged.
                activity?.let { currentActivity ->
                    playbackControls.startPlayback(null, it, currentActivity)
                }
            }
        }
    }

    override fun onRewind() {
        mediaBrowserHelper.transportControls?.rewind()
    }

    override fun onFastForward() {
        mediaBrowserHelper.transportControls?.fastForward()
    }
}
