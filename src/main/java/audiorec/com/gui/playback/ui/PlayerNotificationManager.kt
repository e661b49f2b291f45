/*
 * Builds the system notification for a media session and keeps the pieces it reuses. The
 * constructor creates four actions whose PendingIntents send media-button events (play, pause,
 * next, previous) through MediaButtonReceiver. It also starts decoding the large icon in the
 * background and cancels any notifications the app is already showing. buildNotification reads the
 * playback state and metadata, and createBuilder then assembles a MediaStyle notification. Action
 * buttons are added in a fixed order, and the compact-view indices depend on that order. On
 * Android O and later, the channel is created the first time a notification is built.
 */
package audiorec.com.gui.playback.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import app.core.AppGlobals
import audiorec.com.gui.main.AudioRecActivity

import com.audioRec.pro2.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlayerNotificationManager(context: Context) {

    companion object {
        private val TAG = PlayerNotificationManager::class.java.simpleName

        /* * * * * * * * * * * * * * * * *
         *  Notification IDs
         * * * * * * * * * * * * * * * * */
        private var NOTIFICATION_ID = 413

        fun getNotificationId(): Int {
            return NOTIFICATION_ID
        }
    }

    private val context: Context

    val notificationManager: NotificationManager

    private var playAction: NotificationCompat.Action
    private var pauseAction: NotificationCompat.Action
    private var nextAction: NotificationCompat.Action
    private var previousAction: NotificationCompat.Action
    /**
     * Stays null until the background decode finishes. It is written from the coroutine and read
     * in createBuilder, so a notification built before then has no large icon.
     */
    private var largeIcon: Bitmap? = null

    init {
        this.context = context
        // GlobalScope is not tied to this object's lifetime, and the constructor does not wait for
        // the decode to finish.
        GlobalScope.launch {
            largeIcon = BitmapFactory.decodeResource(this@PlayerNotificationManager.context.resources, R.drawable.audio_banner)
        }
        notificationManager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each action pairs an icon and label with a PendingIntent that delivers the media-button
        // key for one PlaybackStateCompat action. The play label is a fixed string, while the
        // others come from string resources.
        playAction =
                NotificationCompat.Action(R.drawable.ic_action_play_vector_dark,
                        "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this.context, PlaybackStateCompat.ACTION_PLAY))
        pauseAction =
                NotificationCompat.Action(R.drawable.ic_action_pause_vector_dark,
                        this.context.getString(R.string.pause),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this.context, PlaybackStateCompat.ACTION_PAUSE))
        nextAction =
                NotificationCompat.Action(R.drawable.ic_media_next_vector,
                        this.context.getString(R.string.next),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this.context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
        previousAction =
                NotificationCompat.Action(R.drawable.ic_media_previous_vector,
                        this.context.getString(R.string.previous),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this.context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))

        // Clear any existing notifications
        notificationManager.cancelAll()
    }

    /**
     * Tapping the notification opens AudioRecActivity with this action string. SINGLE_TOP reuses
     * the activity if it is already on top. Request code 502 with FLAG_CANCEL_CURRENT cancels the
     * previous PendingIntent on each build and replaces it.
     */
    private fun createContentIntent(): PendingIntent {
        val openPlayerIntent = Intent(context, AudioRecActivity::class.java)
        openPlayerIntent.action = "action_open_player_fragment"
        openPlayerIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getActivity(context, 502, openPlayerIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Notification channels exist only from API 26 (O). Below that, the channel calls are skipped.
     */
    private fun supportsChannels(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * True only on Android 5.0 or 5.1 when the manufacturer string is exactly "HUAWEI". On those
     * devices createBuilder leaves out MediaStyle entirely.
     */
    private fun isHuaweiLegacy(): Boolean {
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) &&
                Build.MANUFACTURER == "HUAWEI"
    }

    /**
     * Only logs. It does not cancel the notification or release the icon.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy: ")

    }

    /**
     * Any state other than STATE_PLAYING, such as buffering or paused, shows the play button. Each
     * call builds a new Notification, and the caller is the one who posts it.
     */
    fun buildNotification(metadata: MediaMetadataCompat,
                          state: PlaybackStateCompat,
                          token: MediaSessionCompat.Token): Notification {

        val isPlaying: Boolean = (state.state == PlaybackStateCompat.STATE_PLAYING)
        val description: MediaDescriptionCompat = metadata.description

        val notificationBuilder = createBuilder(state, token, isPlaying, description)
        return notificationBuilder.build()
    }

    private fun createBuilder(state: PlaybackStateCompat,
                              token: MediaSessionCompat.Token,
                              isPlaying: Boolean,
                              description: MediaDescriptionCompat
    ): NotificationCompat.Builder {
        // The channel must exist before the builder below uses its id. Otherwise O+ devices would
        // not show the notification.
        if (supportsChannels()) {
            // channel id for Oreo and beyond
            createChannel(context)
        }

        // This id must match the one in createChannel. Below O, NotificationCompat ignores it.
        val builder = NotificationCompat.Builder(context, "com.audioRec.pro2")
        if (!isHuaweiLegacy()) {
            val mediaStyle = MediaStyle()
            mediaStyle.setMediaSession(token)
            // Indices follow the order actions are added below: previous, play or pause, then
            // next. Previous and next are present only when the state allows them, so only as
            // many indices as actions are given.
            val actionCount = 1 + listOf(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .count { (state.actions and it) != 0L }
            // Example: the state allows previous but not next, so actionCount is 2 and indices 0
            // and 1 show previous and play/pause in the compact view.
            mediaStyle.setShowActionsInCompactView(*IntArray(actionCount) { it })
            // show a cancel button on pre-lollipop devices (where media style isn't in use)
            mediaStyle.setShowCancelButton(true)
            // Both the cancel button and the delete intent send ACTION_STOP, so dismissing the
            // notification stops the session.
            mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
            builder.setStyle(mediaStyle)
        }
        builder.setSmallIcon(R.drawable.ic_player_notification_small_icon)
        builder.setContentIntent(createContentIntent())
        builder.setContentTitle(description.title)
        // Swiping the notification away sends ACTION_STOP through MediaButtonReceiver.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        // Only below O is the app name shown as content text. On O and later the text line is left
        // empty.
        if (!supportsChannels()) {
            builder.setContentText(AppGlobals.appContext.getString(R.string.app_name))
        }

        if ((state.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L) {
            builder.addAction(previousAction)
        }
        // Always added, so there is at least one action, which matches the minimum actionCount of
        // 1.
        builder.addAction(if (isPlaying) pauseAction else playAction)

        if ((state.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L) {
            builder.addAction(nextAction)
        }

        return builder
    }

    private fun createChannel(context: Context) {
        // The channel is created only once and reused after that. IMPORTANCE_LOW means no sound.
        // The light settings take effect only at first creation, because the system keeps an
        // existing channel's settings.
        if (notificationManager.getNotificationChannel("com.audioRec.pro2") == null) {
            val name = context.getString(R.string.app_name)
            val notificationChannel = NotificationChannel("com.audioRec.pro2", name, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationManager.createNotificationChannel(notificationChannel)
            Log.d(TAG, "createChannel: New channel created")
        } else {
            Log.d(TAG, "createChannel: Existing channel reused")
        }
    }
}
