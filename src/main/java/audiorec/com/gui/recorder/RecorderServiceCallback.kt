/*
 * Turns the recording service's status codes into actions on a RecordingController, whose handler,
 * listener set, widget refresh and service release this class uses but does not own. The code
 * chooses the branch, and some branches cast the data to a subclass to read their payload. Each
 * listener loop locks the controller's listener collection, and the end states 2 to 5 release the
 * service before they notify anyone. Type 6 shows a toast, and type 7 re-sends the nested error as
 * a local broadcast.
 */
package audiorec.com.gui.recorder

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.AppGlobals
import app.recorder.error.CodeMessageError
import app.recorder.error.ErrorListener
import app.recorder.error.MessageError
import app.recorder.error.NestedError
import app.recorder.error.RecorderError
import app.recorder.error.EnabledFlag
import app.notifications.RecordingFileManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Turns numeric callback types from the recording service into observer notifications. Types 0 to
 * 6 run on the controller's handler, type 7 broadcasts from the calling thread, and any other type is
 * ignored.
 */
class RecorderServiceCallback(private val controller: RecordingController) : ErrorListener {

    /**
     * Codes 2, 6 and 7 also need a matching subclass (MessageError, CodeMessageError or
     * NestedError), or the cast throws ClassCastException.
     */
    override fun onError(data: RecorderError) {
        val handler = controller.handler
        when (data.code) {
            0 -> {
                handler.post {
                    controller.updateWidgets()

                    val observers = controller.listeners
                    // The loop runs under the collection's own monitor, so code that adds or
                    // removes listeners on another thread must lock the same object to be
                    // excluded.
                    synchronized(observers) {
                        // Type 0 must carry EnabledFlag; any other class throws
                        // ClassCastException here.
                        for (l in observers) l.onStarted((data as EnabledFlag).isAppended)
                    }
                }
            }
            1 -> {
                handler.post {
                    controller.updateWidgets()

                    val observers = controller.listeners
                    synchronized(observers) { for (l in observers) l.onPaused() }
                }
            }
            2 -> {
                handler.post {
                    controller.releaseService()
                    controller.updateWidgets()
                }
                // Registers the finished recording off the main thread, then notifies the observers.
                GlobalScope.launch {
                    // The message is taken as the finished recording's path. onStopped is posted
                    // only after this load returns, so listeners run once the file is registered.
                    RecordingFileManager.getInstance().loadNewRecording((data as MessageError).message, false, false)
                    controller.handler.post {
                        val observers = controller.listeners
                        synchronized(observers) { for (l in observers) l.onStopped() }
                    }
                }
            }
            3 -> {
                // An aborted recording releases the service and refreshes the widgets like types 2,
                // 4 and 5.
                handler.post {
                    controller.releaseService()
                    controller.updateWidgets()
                    val observers = controller.listeners
                    synchronized(observers) { for (l in observers) l.onAborted() }
                }
            }
            4 -> {
                handler.post {
                    controller.releaseService()
                    controller.updateWidgets()

                    val observers = controller.listeners
                    synchronized(observers) { for (l in observers) l.onError() }
                }
            }
            5 -> {
                handler.post {
                    controller.releaseService()
                    controller.updateWidgets()

                    val observers = controller.listeners
                    synchronized(observers) { for (l in observers) l.onStartFailed() }
                }
            }
            6 -> {
                handler.post {
                    with (data as CodeMessageError) {
                        // The detail field is passed as the toast duration, so it must be
                        // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
                        Toast.makeText(AppGlobals.appContext, message, detail).show()
                    }
                }
            }

            // This branch skips the handler and builds the intent on the caller's thread.
            7 -> {
                val nestedError = data as NestedError
                val bundleData = Bundle()
                val error = nestedError.error
                bundleData.putString("userMessage", error.userMessage)
                // Receivers get a fixed ERROR_CODE of 1, and the user message is under the
                // userMessage key of the bundle stored as ERROR_CODE_BUNDLE.
                val intent = Intent("AUDIO_REC_ERRORS").apply {
                    putExtra("ERROR_CODE", 1)
                    putExtra("ERROR_CODE_BUNDLE", bundleData)
                }
                // LocalBroadcastManager only delivers within this app's process, to receivers
                // registered for AUDIO_REC_ERRORS.
                LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent)
            }
        }
    }

}
