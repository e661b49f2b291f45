/*
 * Base class for a preference-backed setting that keeps a text value under a primary key and a
 * backup key. Subclasses parse that text into a typed field. loadPrimary and loadBackup read,
 * parse and store silently, while savePrimary and saveBackup write the current text back.
 */
package app.recorder.settings;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.PrefsStore;

public abstract class Setting {
    protected Context context;
    private String defaultValue;
    // preference key of the current value
    private String key;
    // preference key of the backup value
    private String backupKey;
    String value;

    abstract String parseValue(String text);

    /**
     * Only the notify path parses; a silent call stores the text without touching the typed field
     * or broadcasting.
     */
    public void setValue(String value, boolean notify) {
        this.value = value;
        if (notify) {
            parseValue(this.value);
            Intent intent = new Intent("ACTION_SETTINGS_CHANGED");
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

    public void setValueSilently(String value) {
        setValue(value, false);
    }

    public Setting(Context context, String key, String backupKey, String defaultValue) {
        this.context = context;
        this.key = key;
        this.backupKey = backupKey;
        this.defaultValue = defaultValue;
        // Runs before subclass constructors, so parseValue sees subclass fields at their defaults.
        // The parsed field survives only because subclass fields have no initializers.
        loadPrimary();
    }

    public void loadBackup() {
        setValueSilently(parseValue(PrefsStore.getInstance().getString(this.backupKey, this.defaultValue)));
    }

    public void loadPrimary() {
        setValueSilently(parseValue(PrefsStore.getInstance().getString(this.key, this.defaultValue)));
    }

    public void savePrimary() {
        PrefsStore.getInstance().putString(this.key, this.value);
    }

    /**
     * Unlike loadPrimary, stores the raw stored text rather than parseValue's result.
     */
    public void reloadPrimary() {
        this.value = PrefsStore.getInstance().getString(this.key, this.defaultValue);
        parseValue(this.value);
    }

    @Override
    public String toString() {
        return this.value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Throws NumberFormatException for non-numeric values such as "MP3".
     */
    public int getIntValue() {
        return Integer.parseInt(this.value);
    }

    public void saveBackup() {
        PrefsStore.getInstance().putString(this.backupKey, this.value);
    }
}
