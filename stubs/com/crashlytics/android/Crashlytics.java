/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.sdk.android:crashlytics), which is
 * not served and whose service is gone. Only the members the app calls: each reported exception is
 * written to the log with the custom keys set so far; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new TreeMap<>();

    public static void logException(Throwable throwable) {
        String keyText;
        synchronized (keys) {
            keyText = keys.toString();
        }
        Log.e(TAG, "reported exception, keys " + keyText, throwable);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setLong(String key, long value) {
        setKey(key, value);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    private static void setKey(String key, Object value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }
}
