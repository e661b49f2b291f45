package audiorec.com.gui.playback.service

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import app.receiver.RefreshPlaylistReceiver
import app.files.RecordingUtils
import audiorec.com.gui.playback.service.player.MediaPlaybackController
import audiorec.com.gui.playback.ui.PlayerNotificationManager
import com.audioRec.pro2.R
import playback.core.player.listener.PlaybackListener
import java.util.Random

/**
 * This is the main service class, responsible for initializing the media session and answering browse requests.
 * Other interactions with the media session are to be implemented in the callback class that is connected with the MediaSessionCompat
 *
 * the [playerAdapter] is responsible for the actual implementation of Audio player, using the mediaPlayer interface /implementation
 */
class MusicService : MediaBrowserServiceCompat() {

    private var mediaSession: MediaSessionCompat? = null
    private var playerAdapter: MediaPlayerAdapter? = null
    private lateinit var sessionCallback: SessionCallback
    private var serviceStarted = false
    private lateinit var notificationManager: PlayerNotificationManager
    /**
     * The receiver only forwards a "refresh_playlist" custom action to the session, so the queue
     * rebuild runs in SessionCallback.onCustomAction like any other transport command.
     */
    private val refreshReceiver = RefreshPlaylistReceiver().apply {
        setCallback(object : RefreshPlaylistReceiver.PlaylistRefreshListener {
            override fun onPlaylistRefresh() {
                mediaSession?.controller?.transportControls?.sendCustomAction(
                    "refresh_playlist",
                    Bundle()
                )
            }
        })
    }

    override fun onCreate() {
        super.onCreate()

        // Create a MediaSessionCompat.
        mediaSession = MediaSessionCompat(this, "AudioRecMusicService")

        mediaSession!!.apply {
            sessionCallback = SessionCallback()
            setCallback(sessionCallback)
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
                        MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
            )

            // Set the session's token so that client activities can communicate with it.
            this@MusicService.sessionToken = sessionToken
        }

        // manages the playback notification
        notificationManager = PlayerNotificationManager(this)

        // Created after notificationManager because PlaybackStateListener builds notifications
        // from it on every state change, and the lateinit must be set before the first one
        // arrives.
        playerAdapter = MediaPlaybackController(this, PlaybackStateListener())
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter("refresh_playlist"))

        Log.d(TAG, "onCreate: MusicService creating MediaSession, and PlayerNotificationManager")
    }

    override fun onDestroy() {
        // Service is being killed, so make sure we release our resources
        notificationManager.onDestroy()
        // Assumes onCreate ran; both playerAdapter and mediaSession are force-unwrapped here.
        playerAdapter!!.stopPlayback()

        // Free media session resources
        mediaSession!!.release()

        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released")
        // Cleared after the session is released so a late refresh broadcast no longer reaches the
        // session; the receiver is then unregistered from the same LocalBroadcastManager it was
        // registered with.
        refreshReceiver.clearCallback()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's buttons come in through MediaButtonReceiver; the session handles them.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    public override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // in case the user decides to stop playback immediately by removing app from recent apps list
        stopSelf()
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Every item of the music library is returned, regardless of the parent id
        result.sendResult(MusicLibrary.browseItems)
    }

    // For now we are returning default media root to this browser
    override fun onGetRoot(
        clientPackageName: String, clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot {
        // Every client gets the same root; no check is made on clientPackageName or clientUid.
        return MediaBrowserServiceCompat.BrowserRoot("root", null)
    }

    /**
     * Callback that handles the actions sent to the media session through the media controller.
     */
    inner class SessionCallback : MediaSessionCompat.Callback() {
        private var currentMetadata: MediaMetadataCompat? = null

        /**
         * The index of our current playing track in the play-list
         */
        private var queueIndex = -1

        private fun hasPlaylist(): Boolean {
            return MusicLibrary.queueItems.isNotEmpty()
        }

        override fun onSeekTo(pos: Long) {
            playerAdapter!!.seekTo(pos)
        }

        /**
         * A user has picked a mediaId item for playback from the ListView
         *
         * @see .onSkipToQueueItem
         */
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)

            val mediaItems = MusicLibrary.browseItems
            // An unknown mediaId returns without touching queueIndex or currentMetadata.
            val metadata = MusicLibrary.getMetadata(mediaId) ?: return
            // A missing id falls back to "", which getIndex maps to -1, so nothing plays.
            val internalMediaId = metadata.description.mediaId ?: ""

            val index = MusicLibrary.getIndex(internalMediaId)
            // Bounds are checked against browseItems, which load keeps the same length as
            // queueItems.
            if (!(index < 0 || index >= mediaItems.size)) {
                // Only a different track clears currentMetadata so onPlay re-runs onPrepare;
                // picking the current track again plays the already prepared metadata.
                if (queueIndex != index) {
                    currentMetadata = null
                    queueIndex = index
                }
                onPlay()
            }
        }

        override fun onPlay() {
            if (!hasPlaylist()) return
            // onPrepare can leave currentMetadata null when the queue is empty, and the let below
            // then skips playback.
            if (currentMetadata == null) onPrepare()

            currentMetadata?.let {
                // The try covers only play; an exception from onPrepare above is not caught here.
                try {
                    playerAdapter!!.play(it)
                    Log.d(TAG, "onPlayFromMediaId: MediaSession active")
                } catch (e: RuntimeException) {
                    Log.e(TAG, e.message, e)
                }
            }

        }

        override fun onPrepare() {
            val queue = MusicLibrary.queueItems
            if (queueIndex < 0 && queue.isEmpty()) return
            // With no track chosen yet, preparation starts from the first queue item.
            queueIndex = if (queueIndex < 0) 0 else queueIndex
            val mediaId = queue[queueIndex].description.mediaId

            // Throws when queueItems and the metadata map disagree about an id.
            currentMetadata = MusicLibrary.getMetadata(mediaId) ?: throw NullPointerException(
                "mPrepared media is null! mediId is $mediaId"
                        + " MusicLibrary is not in sync with ARFilesManager? Or perhaps mMusicLibrary is not in sync with mPlaylist"
            )

            mediaSession!!.run {
                setMetadata(currentMetadata)

                // The session becomes active on the first prepare and inactive again in onStop.
                if (!isActive) {
                    isActive = true
                }
            }
        }

        override fun onRewind() {
            // The step is in seconds. Example: a 10 s step at 4000 ms gives -6000, coerced to 0.
            val stepMillis = RecordingUtils.getRewindStep(this@MusicService) * 1000
            val currentPosition = playerAdapter?.getCurrentPosition() ?: -1
            val rewindToPosition = currentPosition - stepMillis
            onSeekTo(rewindToPosition.coerceAtLeast(0).toLong())
        }

        /**
         * Seeks forward by the forward step, at most to the end of the track
         * @see .onRewind
         */
        override fun onFastForward() {
            val stepMillis = RecordingUtils.getForwardStep(this@MusicService) * 1000
            val currentPosition = playerAdapter?.getCurrentPosition() ?: -1
            val fastForwardToPosition = currentPosition + stepMillis

            // Example: 58000 ms plus a 10 s step gives 68000, capped at a 60000 ms duration.
            onSeekTo(fastForwardToPosition.coerceAtMost(playerAdapter?.getDuration() ?: -1).toLong())
        }

        override fun onSkipToNext() {
            if (!hasPlaylist()) return

            // Wraps around: with 3 items, index 2 goes to 0, and -1 goes to 0.
            queueIndex = ++queueIndex % MusicLibrary.browseItems.size

            /**
             * We unset the current metaData upon changing media items to fetch a new one in [SessionCallback.onPlay]
             */
            currentMetadata = null
            onPlay()
        }

        override fun onSkipToPrevious() {
            if (!hasPlaylist()) return
            val i = queueIndex
            queueIndex =
                if (i > 0) i - 1 else MusicLibrary.browseItems.size - 1
            currentMetadata = null
            onPlay()
        }

        override fun onStop() {
            playerAdapter!!.stopPlayback()
            mediaSession!!.isActive = false
        }

        override fun onPause() {
            // Pausing also drops the noisy receiver and, unless a transient focus loss is pending,
            // the audio focus.
            playerAdapter!!.pausePlayback()
        }

        override fun onSetRepeatMode(repeatMode: Int) {
            playerAdapter?.repeatMode = repeatMode
        }

        override fun onSetShuffleMode(shuffleMode: Int) {
            playerAdapter?.shuffleMode = shuffleMode
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            val random = Random()
            when (action) {
                // Custom action for remapping forward button to play a random next track.
                "shuffle_to_next" -> {
                    val mediaItems = MusicLibrary.browseItems
                    if (MusicLibrary.browseItems.isEmpty()) return
                    var randomIndex = random.nextInt(mediaItems.size)
                    // Rerolls until a different track is picked; with a single item the current
                    // one is accepted, which prevents an endless loop.
                    while (randomIndex == queueIndex && mediaItems.size > 1) {
                        randomIndex = random.nextInt(mediaItems.size)
                    }
                    queueIndex = randomIndex
                    currentMetadata = null
                    onPlay()
                }
                "refresh_playlist" -> {
                    // The queue is copied, so the list handed to setQueue is a snapshot of the
                    // current library.
                    val playlist = ArrayList(MusicLibrary.queueItems)

                    // check for the current playing track in the mediaSession, whether it exists in the updated playlist
                    currentMetadata?.let {
                        val description = it.description
                        val mediaId = description.mediaId
                        val mediaItem = MusicLibrary.getMetadata(mediaId)

                        if( mediaItem== null){ // the currently playing item is removed from music library
                            currentMetadata = null
                            mediaSession?.setMetadata(null)
                            // With the index at -1, the next onPrepare starts again from the first
                            // item.
                            queueIndex = -1
                            playerAdapter?.forgetSource()

                            // if the session still reports playing, pause it through the transport controls
                            val playbackStateCompat = mediaSession?.controller?.playbackState
                            val isPlaying = playbackStateCompat?.state == PlaybackStateCompat.STATE_PLAYING
                            if(isPlaying) mediaSession?.controller?.transportControls?.pause()

                        }else{ // the currently playing item still exists in the music library
                            val mediaId = description.mediaId

                            // The index is looked up again because a reload can shift the position
                            // of the same track.
                            queueIndex = MusicLibrary.getIndex(mediaId ?: "")
                            val queueSize = MusicLibrary.queueItems.size
                            // Throws when indexById and queueItems disagree after a reload.
                            if (queueIndex < 0 || queueIndex >= queueSize) throw IndexOutOfBoundsException(
                                "Discrepancy between playlist items and filesMap in MusicLibrary."
                            )
                        }

                    }
                    // hand the refreshed queue to the media session
                    mediaSession?.setQueue(playlist)
                }

            }
        }
    }

    /**
     * Implementation of the [PlaybackListener] that reacts to the player's state changes.
     */
    private inner class PlaybackStateListener : PlaybackListener() {

        private val foregroundController = ForegroundController()

        override fun onPlaybackStateChange(state: PlaybackStateCompat) {
            // mirror the player's state on the media session
            mediaSession!!.setPlaybackState(state)
            when (state.state) {
                // Playing moves the service to the foreground, paused and error keep only the
                // notification, and stopped removes it and stops the service.
                PlaybackStateCompat.STATE_PLAYING -> foregroundController.startForegroundNotification(state)
                PlaybackStateCompat.STATE_PAUSED  -> foregroundController.updateNotification(state)
                PlaybackStateCompat.STATE_STOPPED -> foregroundController.stopForegroundService()
                PlaybackStateCompat.STATE_ERROR -> {
                    foregroundController.updateNotification(state)
                    Toast.makeText(this@MusicService, R.string.error, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onPlaybackCompleted() {
            // Shuffle-all takes precedence over repeat-all; with neither set, playback ends at the
            // end of the track.
            if (playerAdapter?.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) mediaSession?.controller?.transportControls?.
                    sendCustomAction("shuffle_to_next", Bundle())
            else if(playerAdapter?.repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL) mediaSession?.controller?.transportControls?.skipToNext()
        }
    }

    private inner class ForegroundController {
        /** Starts the service in the foreground, ensure playback notification prepared
         *  Called when the player reports the playing state.
         * */
        fun startForegroundNotification(state: PlaybackStateCompat) {
            // Without player metadata no notification is built and the service is not moved to the
            // foreground.
            val metadata = playerAdapter?.currentMetadata ?: return
            val token = this@MusicService.sessionToken
            if (token != null) {
                val notification = notificationManager.buildNotification(metadata, state, token)
                // The service is started once per playback cycle so it keeps running after browser
                // clients unbind; stopForegroundService resets the flag.
                if (!serviceStarted) {
                    // make sure the service is started before it is moved to the foreground
                    ContextCompat.startForegroundService(
                        this@MusicService,
                        Intent(this@MusicService, MusicService::class.java)
                    )
                    serviceStarted = true
                }
                // Required after startForegroundService; the notification id is shared with
                // updateNotification, so updates replace the same notification.
                this@MusicService.startForeground(PlayerNotificationManager.getNotificationId(), notification)
            }
        }

        /**
         * Updates the notification for the given state while the service
         * is not kept in the foreground
         */
        fun updateNotification(state: PlaybackStateCompat) {
            // Takes the service out of the foreground but keeps its notification.
            this@MusicService.stopForeground(false)

            val updatedMetadata = playerAdapter?.currentMetadata ?: return
            if (this@MusicService.sessionToken != null) {
                val notification = notificationManager.buildNotification(updatedMetadata, state, this@MusicService.sessionToken!!)
                notificationManager.notificationManager.notify(
                    PlayerNotificationManager.getNotificationId(),
                    notification
                )
            }
        }

        /** Stop the service  */
        fun stopForegroundService() {
            // Removes the notification along with the foreground state; resetting serviceStarted
            // makes the next play start the service again.
            this@MusicService.stopForeground(true)
            this@MusicService.stopSelf()
            serviceStarted = false
        }

    }

    companion object {
        private const val TAG = "MusicService"
    }
}
