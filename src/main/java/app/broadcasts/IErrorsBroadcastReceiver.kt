/*
 * Callback that ErrorsBroadcastReceiver calls with each decoded RecordingError.
 */
package app.broadcasts

import audiorec.com.audioreccommons.data.errors.RecordingError

interface IErrorsBroadcastReceiver : CallbackBroadcastReceiver.Callback {
    fun onError(error: RecordingError?)
}
