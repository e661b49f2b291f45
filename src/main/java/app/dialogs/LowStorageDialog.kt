/*
 * A MessageDialog whose dismissal also cancels notification 3 through NotificationsBuilder.
 * newInstance stores the title under title_key and the message under message_key.
 */
package app.dialogs

import android.content.DialogInterface
import android.os.Bundle
import app.core.AppGlobals
import app.notifications.NotificationsBuilder

/**
* A simple dialog that displays a message encapsulated in a [MessageDialog],
* and cancels notification 3 when it is dismissed.
* */
class LowStorageDialog: MessageDialog() {

    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        // Runs after the base dismissal on every close path, so notification 3 is cleared however
        // the dialog goes away.
        NotificationsBuilder.cancelNotification(AppGlobals.appContext, 3)
    }

    companion object {
        /**
         * Creates a [LowStorageDialog] with the given title and message as arguments.
         * */
        @JvmStatic fun newInstance(title: String, message: String) = LowStorageDialog().apply {
            // Title and message go into arguments, which the framework restores when the dialog is
            // recreated.
            arguments = Bundle().apply {
                putString("title_key", title)
                putString("message_key", message)
            }
        }
    }
}
