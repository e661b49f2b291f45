/*
 * Turns broadcasts with the AUDIO_REC_ERRORS action into RecordingError objects and hands each one
 * to the registered IErrorsBroadcastReceiver callback. A broadcast is dropped when no callback is
 * set or its error code extra is missing.
 */
package app.broadcasts

import android.content.Context
import android.content.Intent

import audiorec.com.audioreccommons.data.errors.RecordingError

class ErrorsBroadcastReceiver : CallbackBroadcastReceiver<IErrorsBroadcastReceiver>() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action!!
        if (AUDIO_REC_ERRORS.equals(action, ignoreCase = true)) {
            val errorCode = intent.getIntExtra(ERROR_CODE, UNDEFINED_ERROR_CODE)
            val callback = currentCallback
            // A missing ERROR_CODE extra yields -1, so such intents are ignored, as are all errors
            // arriving while no callback is set.
            if (errorCode != UNDEFINED_ERROR_CODE && callback != null) {
                val args = intent.getBundleExtra(ERROR_CODE_BUNDLE)
                val audioRecError = RecordingError(errorCode, args)
                val source = intent.getStringExtra(ERROR_SOURCE_SCREEN_KEY)
                if (source != null && source != "") {
                    // valueOf needs the exact name of an ErrorSource constant; a null or empty
                    // source extra leaves the error's source untouched.
                    audioRecError.source = RecordingError.ErrorSource.valueOf(source)
                }
                callback.onError(audioRecError)
            }
        }
    }

    companion object {
        private const val AUDIO_REC_ERRORS = "AUDIO_REC_ERRORS"
        private const val ERROR_CODE = "ERROR_CODE"
        private const val ERROR_CODE_BUNDLE = "ERROR_CODE_BUNDLE"
        private const val ERROR_SOURCE_SCREEN_KEY = "ERROR_SOURCE_SCREEN_KEY"
        private const val UNDEFINED_ERROR_CODE = -1
    }
}
