/*
 * Wraps the default SharedPreferences in a lazily created singleton so any class can read and
 * write typed settings by key. The no-argument getInstance takes its context from
 * AppGlobals.appContext, so that field must be set before the first call. Later calls return the
 * first instance and ignore the context passed. Each put opens its own editor and commits with
 * apply, so writes are asynchronous and separate puts are not grouped.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class PrefsStore {

    private static volatile PrefsStore instance;

    private SharedPreferences preferences;

    private PrefsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PrefsStore getInstance() {
        return getInstance(AppGlobals.appContext);
    }

    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> values) {
        preferences.edit().putStringSet(key, values).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        try {
            return preferences.getString(key, defValue);
        } catch (Exception e) {
            // Reading a key stored with another type makes SharedPreferences throw
            // ClassCastException; that or any other exception returns an empty string rather than
            // defValue.
            return "";
        }
    }

    public Set<String> getStringSet(String key) {
        // There is no default here, so an absent key gives null.
        return preferences.getStringSet(key, null);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

}
