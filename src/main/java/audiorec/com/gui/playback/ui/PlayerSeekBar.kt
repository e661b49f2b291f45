/*
 * A seek bar that follows a media session's playback position. Setting mediaBrowserHelper
 * registers a controller callback. On each playback state, that callback sets progress to the
 * reported position and, while playing, runs a linear animator from there to max. The animation
 * lasts for the remaining time, scaled by playback speed. While the user drags, seeking stops the
 * animation; releasing the thumb sends seekTo with the chosen progress. Every progress change,
 * whether from the user or the animator, is forwarded to registered SeekProgressListeners.
 * disconnect must be called to unregister the callback from the helper.
 */
package audiorec.com.gui.playback.ui

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatSeekBar

import app.player.session.MediaBrowserHelper

import com.crashlytics.android.Crashlytics

class PlayerSeekBar : AppCompatSeekBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Holds no duplicates, and listeners are notified in the order they were added.
     */
    private val listeners = arrayListOf<SeekProgressListener>()

    /**
     * Assigning the same helper again unregisters the old callback and registers a fresh one, so
     * only one callback stays attached.
     */
    var mediaBrowserHelper: MediaBrowserHelper? = null
        set(value) {
            // The current callback leaves the previous helper first. A non-null helper then gets
            // a new callback registered on it.
            with(value) {
                field?.apply {
                    if (callback != null) {
                        unregisterCallback(callback!!)
                        callback = null
                    }
                }
                if (this != null) {
                    callback = MediaControllerCallback().also {
                        registerCallback(it)
                    }
                }
            }
            field = value
        }

    private var callback: MediaControllerCallback? = null

    /**
     * True from touch start to touch stop. While it is set, onAnimationUpdate cancels the animator
     * so the thumb is not pulled away from the user's finger.
     */
    private var seeking: Boolean = false

    /**
     * Always throws. External code must use addListener, because the internal listener has to stay
     * installed.
     */
    override fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        throw UnsupportedOperationException("Cannot add listener to PlayerSeekBar")
    }

    private val seekListener = SeekBarListener()

    private var animator: ValueAnimator? = null

    init {
        // Calls super directly to get around the throwing override above.
        super.setOnSeekBarChangeListener(seekListener)
    }

    private inner class SeekBarListener : OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            for (listener in listeners) {
                listener.onProgressChanged(seekBar, progress, fromUser)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            seeking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Sends the bar's current progress, in the same units as the session's position.
            // Without a helper nothing is sent, but seeking is reset anyway. The playback state
            // that follows restarts the animation.
            mediaBrowserHelper?.transportControls?.seekTo(progress.toLong())
            seeking = false
        }

    }

    fun removeListener(listener: SeekProgressListener) {
        listeners.remove(listener)
    }

    fun addListener(listener: SeekProgressListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Does nothing unless both the helper and the callback are set. The setter call below finds
     * callback already null and unregisters nothing more.
     */
    fun disconnect() {
        if (mediaBrowserHelper != null && callback != null) {
            mediaBrowserHelper!!.unregisterCallback(callback!!)
            callback = null
            mediaBrowserHelper = null
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback(),
            ValueAnimator.AnimatorUpdateListener {

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            // Every state change cancels the running animation, so two animators never drive
            // progress at once.
            animator?.cancel()
            animator = null
            when (state?.state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    Log.i("PlayerSeekBar", "STATE_PLAYING")
                }
                PlaybackStateCompat.STATE_PAUSED -> {
                    Log.i("PlayerSeekBar", "STATE_PAUSED")
                }
                PlaybackStateCompat.STATE_STOPPED -> {
                    Log.i("PlayerSeekBar", "STATE_STOPPED")
                }
                else -> {
                    Log.i("PlayerSeekBar", "PlaybackState: " + state?.state)
                }
            }
            // A null state sets progress to 0.
            val progress: Int = state?.position?.toInt() ?: 0
            setProgress(progress)
            if (null != state && state.state == PlaybackStateCompat.STATE_PLAYING) {
                // The duration comes from the state extras. If the key is missing, the value is -1
                // and max is left unchanged. A missing extras bundle gives null, which also
                // becomes -1.
                val maxFromAdapterLong: Long? = state.extras?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                val maxFromAdapter: Int = (maxFromAdapterLong?.toInt() ?: -1)
                if (maxFromAdapter > -1 && maxFromAdapter != max) setMax(maxFromAdapter)

                // Example: max 60000, progress 15000 and speed 1.5 give (45000 / 1.5) = 30000, so
                // the bar reaches max exactly when the remaining time runs out.
                val calculatedDuration = ((max - progress) / state.playbackSpeed).toInt()
                // A position past max (e.g. before the duration is known) gives a negative
                // result, which is clamped to 0.
                val duration = if (calculatedDuration < 0) {
                    0
                } else {
                    calculatedDuration
                }

                // Should setDuration throw, the values below are recorded to Crashlytics and the
                // exception is rethrown.
                try {
                    animator = ValueAnimator.ofInt(progress, max).setDuration(duration.toLong())
                } catch (e: Exception) {
                    Crashlytics.setBool("DEBUG_POSITION_FROM_SEEK_WHILE_NOT_PLAYING", state.extras!!.getBoolean("DEBUG_POSITION_FROM_SEEK_WHILE_NOT_PLAYING", false))
                    Crashlytics.setLong("DEBUG_POSITION", state.extras!!.getLong("DEBUG_POSITION", -1))
                    Crashlytics.setString("FILENAME", state.extras!!.getString("DEBUG_FILENAME", ""))
                    Crashlytics.setLong("MAX_FROM_ADAPTER", maxFromAdapterLong ?: -1)
                    Crashlytics.setInt("MAX", max)
                    Crashlytics.setLong("POSITION", state.position)
                    Crashlytics.setInt("STATE", state.state)
                    throw e
                }

                // The !! cannot fail here, because the try block either assigned animator or
                // threw.
                animator!!.interpolator = LinearInterpolator()
                animator!!.addUpdateListener(this)
                animator!!.start()
            }
        }

        /**
         * animatedValue is an Int because the animator was built with ofInt. After a cancel, the
         * next playback state starts a new animator.
         */
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            if(seeking) {
                valueAnimator.cancel()
                return
            }
            val currentValue = valueAnimator.animatedValue as Int
            progress = currentValue
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            // A null metadata, or metadata without a duration, sets max to 0. Progress goes back
            // to 0 for each new item.
            max = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)?.toInt() ?: 0
            progress = 0
        }

    }
}
