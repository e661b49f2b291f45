package audiorec.com.gui.playback.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.support.v4.media.MediaMetadataCompat

/**
 * Interface to the MediaPlayer class for playing the audio content from the [MediaMetadataCompat] contained in the [MusicService.SessionCallback]
 *
 * Important functionality of this class ->
 * 1. shutting down playback when audio noisy receiver is broadcast
 * 2. shutting down playback when the app loses audio focus
 * 3. seeking to a new position within the audio stream
 * 4. keeping the repeat and shuffle modes set through the media session
 * 5. handling the mediaPlayer implementation's state as required with - pause(), play(), stop()
 */
abstract class MediaPlayerAdapter
constructor(context: Context) {

    private val context: Context

    // Pauses on ACTION_AUDIO_BECOMING_NOISY only while playing.
    private val noisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                if (isPlaying()){
                    pausePlayback()
                }
            }
        }
    }
    private val audioManager: AudioManager // system interface to manage the audio
    private val focusHelper = AudioFocusHelper()
    // repeat mode set through the media session
    var repeatMode: Int = 0
    var currentMetadata: MediaMetadataCompat? = null
        protected set
    // shuffle mode set through the media session
    var shuffleMode: Int = 0
    // A flag to track whether to resume playing when the received audio focus change
    private var resumeOnFocusGain: Boolean = false

    // unregisterReceiver throws for a receiver that is not registered, so registration is tracked
    // here.
    private var isReceiverRegistered: Boolean = false

    init {
        // The same application context is used for registering and unregistering the receiver.
        this.context = context.applicationContext
        audioManager = this.context
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun playWithFocus() {
        // If focus is denied, nothing plays and the noisy receiver stays unregistered.
        if (focusHelper.requestFocus()) {
            registerNoisyReceiver()
            playInternal()
        }
    }

    fun pausePlayback() {
        // extra work for playback - no longer needed
        if (!resumeOnFocusGain) {
            focusHelper.abandonFocus()
        }

        unregisterNoisyReceiver()
        pauseInternal()
    }

    fun stopPlayback() {
        // all actions related to playback must be closed
        focusHelper.abandonFocus()
        unregisterNoisyReceiver()
        stopInternal()
    }

    /**
     * Register the `broadcast receiver` for our media playback
     */
    private fun registerNoisyReceiver() {
        context.registerReceiver(noisyReceiver, becomingNoisyFilter)
        isReceiverRegistered = true
    }

    /**
     * Unregister the noisy audio receiver
     */
    private fun unregisterNoisyReceiver() {
        // guard against unregistering a receiver that is not registered
        if (isReceiverRegistered) {
            context.unregisterReceiver(noisyReceiver)
            isReceiverRegistered = false
        }
    }

    protected abstract fun playInternal()

    abstract fun play(metadata: MediaMetadataCompat)

    /**
     * Called when the playback is paused
     */
    protected abstract fun pauseInternal()

    /**
     * Called when the playback is stopped, e.g. when audio focus is lost or the session is stopped.
     */
    protected abstract fun stopInternal()

    abstract fun forgetSource()

    /**
     * Seek to a location specified in milliseconds
     */
    abstract fun seekTo(position: Long)

    /**
     * Set the volume for the mediaPlayer
     */
    abstract fun setVolume(volumeLevel: Float)

    abstract fun getCurrentPosition(): Int

    abstract fun getDuration(): Int

    abstract fun isPlaying(): Boolean

    // An helper implementation for [AudioManager.OnAudioFocusChangeListener]
    inner class AudioFocusHelper : AudioManager.OnAudioFocusChangeListener {

        private var focusRequest: AudioFocusRequest? = null

        /**
         * It is a good practice to release the audio focus as soon
         * as you stop playing broadcast the same to other media players
         */
        fun abandonFocus() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later, only a request that was actually made can be abandoned; before
                // O, focus is abandoned by listener.
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(this)
            }
        }

        /**
         * Try to get the system audio focus
         * return TRUE if focus audio is granted, FALSE otherwise
         */
        fun requestFocus(): Boolean {
            // Request audio focus for playback
            val result: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val focusRequestBuilder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setAudioAttributes(
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                // The request is kept so abandonFocus can pass the same object back.
                focusRequest = focusRequestBuilder.build()
                result = audioManager.requestAudioFocus(focusRequest!!)
            } else {
                @Suppress("DEPRECATION")
                result = audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }

            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Resumes only after a transient loss paused playback; otherwise it restores
                    // full volume after ducking.
                    if (resumeOnFocusGain && !isPlaying()) {
                        playWithFocus()
                    } else if (isPlaying()) {
                        setVolume(1.0f)
                    }
                    resumeOnFocusGain = false
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    abandonFocus()
                    resumeOnFocusGain = false
                    // stopPlayback abandons focus again and also unregisters the noisy receiver.
                    stopPlayback()
                    /* Do not resume playback, if the app has thoroughly lost focus */
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (isPlaying()) {
                        // The flag is set before pausePlayback so that call keeps the audio focus.
                        resumeOnFocusGain = true
                        pausePlayback()
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    // Ducks to 20% volume; AUDIOFOCUS_GAIN restores 1.0 while still playing.
                    setVolume(0.2f)
                }
            }
        }

    }

    companion object {

        private val becomingNoisyFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

    }

}
