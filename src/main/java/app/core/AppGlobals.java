/*
 * Static fields shared app-wide: application context and a handler.
 */
package app.core;

import android.content.Context;
import android.os.Handler;

public class AppGlobals {

    public static Context appContext;

    public static Handler handler;

}
