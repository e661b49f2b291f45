/*
 * Holds one shared Google sign-in client that requests the user's email and the Drive file scope.
 * The factory builds it lazily from the first non-null activity and keeps it afterwards, and
 * recreate drops it and builds a new one from the given activity.
 */
package app.cloud.drive

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes

class GoogleSignInHelper private constructor(activity: Activity) {

    var client: GoogleSignInClient
        private set

    init {

        val signInBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        signInBuilder.requestEmail()
        signInBuilder.requestScopes(Scope(DriveScopes.DRIVE_FILE))
        client = GoogleSignIn.getClient(activity, signInBuilder.build())
    }

    companion object Factory {

        private var instance: GoogleSignInHelper? = null

        /**
         * Returns null when nothing is built yet and activity is null; once an instance exists,
         * any later activity is ignored.
         */
        fun getInstance(activity: Activity?): GoogleSignInHelper? {
            if (instance == null && activity != null) {
                instance = GoogleSignInHelper(activity)
            }
            return instance
        }

        fun recreate(activity: Activity): GoogleSignInHelper {
            instance = null
            return getInstance(activity)!!
        }
    }
}
