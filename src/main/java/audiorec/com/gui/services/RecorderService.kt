/*
 * Runs recording as a bound, foreground Android service. Clients bind, get a RecorderBinder and
 * send RecorderAction objects, which CommandHandler routes to the one AudioRecorder held in the
 * recorder field. onCreate enters the foreground with a notification and registers a receiver for
 * the notification's pause, resume and stop broadcasts, which go back through RecordingController.
 * onDestroy undoes both and resets the recorder. When a fresh recorder is created, the action's
 * callback is wrapped in StatusForwarder, so error codes can update the notification or end the
 * service before reaching the caller, and the shared foreground flag keeps foreground from being
 * stopped twice.
 */
package audiorec.com.gui.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Binder
import android.os.IBinder
import android.util.Log
import app.recorder.RecordingData
import app.recorder.error.ErrorListener
import app.recorder.error.RecorderError
import app.notifications.NotificationsBuilder
import app.recorder.core.Recorder
import app.recorder.core.RecorderAction
import app.recorder.core.RecordingAction
import app.audio.recording.AudioRecorder
import audiorec.com.gui.recorder.RecordingController

class RecorderService : Service() {

    companion object {
        @JvmField
        var isRunning = false
        private val TAG = RecorderService::class.java.name
    }

    private val commandHandler: CommandHandler = CommandHandler()
    private var binder: IBinder? = null
    private var recorder: AudioRecorder? = null
    /**
     * True from the startForeground call in onCreate until stopForegroundAndSelf runs; it guards
     * against stopping foreground twice and gates the code 0 notification update.
     */
    private var foreground = false
    private val actionReceiver = NotificationActionReceiver()

    override fun onBind(intent: Intent): IBinder {
        // Built once on first bind, and the same instance is returned to every later client.
        if (binder == null)
            binder = RecorderBinder()
        return binder!!
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        Log.d(RecorderService::class.java.name, "RECORDING SERVICE STARTED ( onCreate() )")
        // The !! throws if the builder returns no notification, and the service then fails in
        // onCreate.
        startForeground(
            1,
            NotificationsBuilder.getShared().buildNotification(
                2,
                applicationContext
            )!!
        )
        foreground = true
        val filter = IntentFilter()
        filter.addAction("act_pause_recorder")
        filter.addAction("act_resume_recorder")
        filter.addAction("act_stop_recorder")
        // From Android 13 (TIRAMISU) an export flag must be given; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(actionReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        unregisterReceiver(actionReceiver)
        Log.d(RecorderService::class.java.name, "RECORDING SERVICE STOPPED ( onDestroy() )")
        // The recorder is reset and dropped, so the binder's getters fall back to 0, false or an
        // empty path afterwards.
        if (recorder != null) {
            recorder!!.reset()
            recorder = null
        }
        if (foreground)
            stopForegroundAndSelf()
    }

    fun getRecorder(): AudioRecorder? = recorder

    private fun startRecording(data: RecordingData) {
        // Overwrites the current recorder reference. dispatch only calls this when there is no
        // recorder or it is neither paused nor recording.
        recorder = AudioRecorder(data)
    }

    /**
     * A failure is only logged, and foreground is cleared either way, so neither onDestroy nor a
     * later status code tries again.
     */
    private fun stopForegroundAndSelf() {
        try {
            stopForeground(true)
            stopSelf()
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }
        foreground = false
    }

    private inner class CommandHandler {

        fun dispatch(command: RecorderAction) {
            // A paused recorder is kept and handed to the action. A recording one keeps its
            // microphone and file, so a second start is dropped. Otherwise a fresh recorder is
            // built from the action's data.
            if (command is RecordingAction) {
                val recorder = getRecorder()
                if (recorder != null && recorder.isRecording) return
                if (recorder == null || !recorder.isPaused) {
                    // Only an action that creates a recorder gets the wrapper; the action that
                    // resumes a paused recorder keeps its own callback.
                    command.callback = StatusForwarder(command.callback)
                    startRecording(command.data)
                }
            }
            // Runs for every action, not only RecordingAction. A pause sent before any start finds
            // no recorder and is dropped; otherwise the action is attached to the current recorder
            // before execute().
            getRecorder()?.let {
                command.attach(it)
                command.execute()
            }
        }
    }

    /**
     * Takes the recording notification's pause, resume and stop actions to the recorder, the same
     * way as the recorder screen's buttons.
     */
    private class NotificationActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val controller = RecordingController.getInstance()
            when (intent.action) {
                "act_pause_recorder" -> controller.pauseRecording()
                "act_resume_recorder" -> controller.startRecording()
                "act_stop_recorder" -> controller.stopRecording()
            }
        }
    }

    private inner class StatusForwarder(private val delegate: ErrorListener) : ErrorListener {

        override fun onError(error: RecorderError) {
            // The status is handled first and then passed on unchanged to the wrapped listener.
            handleStatus(error)
            delegate.onError(error)
        }

        private fun handleStatus(error: RecorderError) {
            // Codes 2 to 5 end the foreground service, code 0 updates the notification only while
            // in the foreground, code 1 updates it even after that, and any other code does
            // nothing here.
            when(error.code) {
                0 -> {
                    if (foreground) {
                        NotificationsBuilder.getShared().showNotification(
                            2,
                            1,
                            applicationContext
                        )
                    }
                }

                2, 3, 4, 5 -> {
                    if (foreground) {
                        stopForegroundAndSelf()
                    }
                }
                1 -> {
                    NotificationsBuilder.getShared().showNotification(
                        3,
                        1,
                        applicationContext
                    )
                }
            }
        }
    }

    /**
     * Returned from onBind. Every getter reads the current recorder, so its values change as
     * recordings start and end.
     */
    inner class RecorderBinder : Binder(), Recorder {

        override fun sendAction(command: RecorderAction) {
            Log.d(RecorderService::class.java.name, "Action received by the service -> ${command.javaClass.name}")
            commandHandler.dispatch(command)
        }

        /**
         * Also 0 when the recorder has no timer.
         */
        override fun getStartTime(): Long = getRecorder()?.timer?.startTime ?: 0L

        override fun isPaused(): Boolean = getRecorder()?.isPaused ?: false

        override fun getDuration(): Long = getRecorder()?.elapsedTime ?: 0L

        override fun isRecording(): Boolean = getRecorder()?.isRecording ?: false

        override fun getMaxAmplitude(): Int = getRecorder()?.maxAmplitude ?: 0

        override fun getFilePath(): String = getRecorder()?.filePath ?: ""
    }
}
