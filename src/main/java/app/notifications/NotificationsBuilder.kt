/*
 * Builds and posts the app's status notifications for playback, recording, paused recording, low
 * storage and recording import, all on one channel id. Callers run createChannel so that the
 * channel exists on API 26 and later. They then call showNotification with a type id; it picks a
 * builder through buildNotification and posts the result under the caller's notification id, and
 * cancelNotification removes it by that id. All builders except the import builder open
 * AudioRecActivity through createActionIntent, and the recorder actions send package-scoped
 * broadcasts named act_pause_recorder, act_resume_recorder and act_stop_recorder.
 */
package app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import app.files.AppUtils
import app.core.PrefsStore
import app.files.RecordingUtils
import audiorec.com.gui.main.AudioRecActivity
import com.audioRec.pro2.R

@Suppress("DEPRECATION")
class NotificationsBuilder
{
    companion object
    {
        private const val TAG = "NotificationsBuilder"

        // Returns the companion itself, so Java callers can reach these functions through one
        // object.
        @JvmStatic
        fun getShared(): Companion = this

        fun createChannel(context: Context)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                val importance = NotificationManager.IMPORTANCE_LOW
                val name = context.getString(R.string.app_name)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (notificationManager != null)
                {
                    // An existing channel is left as it is, so its name, importance and light
                    // settings stay as they were when it was first created.
                    if (notificationManager.getNotificationChannel("com.audioRec.pro2") == null)
                    {
                        // This id must match the id passed to every NotificationCompat.Builder
                        // below, because on API 26 and later a notification posted to a channel
                        // that does not exist is not shown.
                        val channel = NotificationChannel("com.audioRec.pro2", name, importance)
                        channel.enableLights(true)
                        channel.lightColor = Color.RED
                        notificationManager.createNotificationChannel(channel)
                    } else
                    {
                        Log.d(TAG, "createChannel: Existing channel reused")
                    }
                }
            }
        }

        fun buildNotification(notificationTypeID: Int, context: Context, data: Bundle? = null): Notification?
        {
            // Type ids 0 and 2 to 5 map to a builder; any other id yields null.
            return when(notificationTypeID)
            {
                0 -> buildPlayingNotification(context)
                2 -> buildRecordingNotification(context)
                3 -> buildPausedNotification(context)
                4 -> buildLowStorageNotification(context)
                // Only the import builder reads data, and that builder can itself return null.
                5 -> buildImportNotification(context, data)

                else -> {
                    null
                }
            }
        }

        fun showNotification(
            notificationType: Int,
            notificationId: Int,
            context: Context,
            data: Bundle? = null
        )
        {
            // A null result, from an unknown type or missing import data, means nothing is posted.
            val notification = buildNotification(notificationType, context, data)
            if (notification != null)
            {
                // Posting with an id that is already in use replaces the notification shown under
                // that id.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.notify(notificationId, notification)
            }
        }

        fun cancelNotification(context: Context, notificationId: Int)
        {
            // Cancelling uses only the id, so it must match the id that was given to
            // showNotification.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.cancel(notificationId)
        }

        private fun buildLowStorageNotification(context: Context): Notification
        {
            val title = context.getString(R.string.low_disk_space_title)
            val text = context.getString(R.string.low_disk_space_body)

            val notificationBuilder =
                NotificationCompat.Builder(context, "com.audioRec.pro2")

            // Tapping opens AudioRecActivity with low_storage_space_action set as the intent
            // action.
            val intent = createActionIntent(context, "low_storage_space_action")
            notificationBuilder.setSmallIcon(R.drawable.icon_error_small_notification)
            notificationBuilder.setContentIntent(intent)
            notificationBuilder.setContentTitle(title)
            notificationBuilder.setContentText(text)
            notificationBuilder.setTicker(text)
            notificationBuilder.setWhen(System.currentTimeMillis())
            // This is not needed on API >= 24
            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.N))
            {
                // Below API 24 this overwrites the body set above, so those versions show the app
                // name instead of the low-space text.
                notificationBuilder.setContentText(context.getString(R.string.app_name))
            }

            return notificationBuilder.build()
        }

        @Suppress("RedundantCompanionReference")
        private fun buildPausedNotification(context: Context): Notification
        {
            val notificationBuilder =
                NotificationCompat.Builder(context, "com.audioRec.pro2")

            val intent = createActionIntent(context)
            // Both broadcasts use request code 0, but they stay separate PendingIntents because
            // their actions differ; setPackage limits delivery to this app's receivers.
            val resumeRec = PendingIntent.getBroadcast(
                context, 0, Intent("act_resume_recorder").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
            val quitRec = PendingIntent.getBroadcast(
                context, 0, Intent("act_stop_recorder").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)

            notificationBuilder.setContentIntent(intent)
            notificationBuilder.setContentTitle(context.getString(R.string.recorder_paused))
            notificationBuilder.setSmallIcon(R.drawable.ic_pause_small)
            notificationBuilder.setWhen(System.currentTimeMillis())
            // An ongoing notification cannot be swiped away and stays until it is cancelled by id.
            notificationBuilder.setOngoing(true)
            notificationBuilder.addAction(0, context.getString(R.string.resume), resumeRec)
            notificationBuilder.addAction(0, context.getString(R.string.stop), quitRec)

            // This is not needed on API >= 24
            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.N))
            {
                notificationBuilder.setContentText(context.getString(R.string.app_name))
            }

            return notificationBuilder.build()
        }

        @Suppress("RedundantCompanionReference")
        private fun buildRecordingNotification(context: Context): Notification
        {
            val notificationBuilder =
                NotificationCompat.Builder(context, "com.audioRec.pro2")

            val intent = createActionIntent(context)
            // Declared as var because the stop action is replaced below when the ask-for-filename
            // preference is on.
            var quitRec = PendingIntent.getBroadcast(
                context, 0, Intent("act_stop_recorder").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)

            val prefs = PrefsStore.getInstance()

            // With that preference on, Stop opens AudioRecActivity with a dedicated action instead
            // of sending act_stop_recorder, so stopping goes through the activity.
            if(prefs.getBoolean(context.getString(R.string.ask_for_filename_key), false))
            {
                val intent = Intent(context, AudioRecActivity::class.java)
                intent.action = "call_from_widget_to_stop_recording_and_show_rename_dialog"
                quitRec = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            }

            // This is the outer PendingIntent from createActionIntent; the Intent declared inside
            // the if block is out of scope here.
            notificationBuilder.setContentIntent(intent)
            notificationBuilder.setContentTitle(context.getString(R.string.recorder_started))
            notificationBuilder.setSmallIcon(R.drawable.ic_mic_small)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setOngoing(true)

            // Pause is offered only when isRecordedFromPcm() is true.
            if (RecordingUtils.isRecordedFromPcm())
            {
                val pauseRec = PendingIntent.getBroadcast(
                    context, 0, Intent("act_pause_recorder").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
                notificationBuilder.addAction(0, context.getString(R.string.pause), pauseRec)
            }

            // Stop is added after Pause, so when both are present Pause is the first button.
            notificationBuilder.addAction(0, context.getString(R.string.stop), quitRec)

            // This is not needed on API >= 24
            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.N))
            {
                notificationBuilder.setContentText(context.getString(R.string.app_name))
            }

            return notificationBuilder.build()
        }

        private fun buildPlayingNotification(context: Context): Notification
        {
            val notificationBuilder =
                NotificationCompat.Builder(context, "com.audioRec.pro2")

            // The action opens the player page.
            val intent = createActionIntent(context, "action_open_player_fragment")
            notificationBuilder.setContentIntent(intent)
            notificationBuilder.setContentTitle(context.getString(R.string.player_started_ticker))
            notificationBuilder.setSmallIcon(R.drawable.ic_player_notification_small_icon)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setOngoing(true)

            // This is not needed on API >= 24
            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.N))
            {
                notificationBuilder.setContentText(context.getString(R.string.app_name))
            }

            return notificationBuilder.build()
        }

        // Adds each imported file name as one inbox line; unlike the other notifications it has no
        // tap intent and is not ongoing.
        private fun buildImportNotification(context: Context, data: Bundle?): Notification?
        {
            // No data, not possible to create notification
            if (data == null)
            {
                return null
            }
            // A bundle without a file_name string list also yields null, so showNotification posts
            // nothing.
            val fileNames =
                data.getStringArrayList("file_name")
                ?: return null

            val inboxStyle = NotificationCompat.InboxStyle()
            for (filename in fileNames)
            {
                inboxStyle.addLine(filename)
            }

            val notificationBuilder =
                NotificationCompat.Builder(context, "com.audioRec.pro2")

            notificationBuilder.setSmallIcon(R.drawable.ic_cloud_download)
            notificationBuilder.setContentTitle(context.getString(R.string.importing_recs))
            notificationBuilder.setStyle(inboxStyle)

            return notificationBuilder.build()
        }

        /**
         * Helper method to create a [PendingIntent] which be used
         * in notifications to start the application.
         *
         * @param action
         * Intent action to re-mark it.
         *
         * @return PendingIntent to start the app.
         */
        private fun createActionIntent(context: Context, action: String? = null): PendingIntent
        {
            // A null action leaves the intent without an action; that is the plain open-the-app
            // case used by the recording and paused notifications.
            val resultIntent = Intent(context, AudioRecActivity::class.java)
            resultIntent.action = action
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(AudioRecActivity::class.java)
            stackBuilder.addNextIntent(resultIntent)
            // All content intents use request code 0 and the same target, so two calls with the
            // same action resolve to the same PendingIntent.
            return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
