/*
 * Merges the low-storage, error-broadcast, dialog-result and dialog-receiver listener interfaces
 * into one view contract, adding no members of its own.
 */
package audiorec.com.gui.main

import app.broadcasts.DialogReceiver
import app.broadcasts.IErrorsBroadcastReceiver
import app.broadcasts.LowStorageReceiver.LowStorageListener
import app.dialogs.MessageDialog

interface AudioRecActivityView : LowStorageListener, IErrorsBroadcastReceiver, MessageDialog.DialogResultListener, DialogReceiver.DialogListener
