/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android:fabric), which is not served. Only
 * with(Context, kits) is called: it notes the started kits in the log; the Crashlytics stand-in
 * logs reports whether or not it was started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
