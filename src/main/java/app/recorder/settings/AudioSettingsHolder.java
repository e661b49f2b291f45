/*
 * Eager singleton owning one shared AudioSettings built at class load, so AppGlobals.appContext
 * must be set before first access.
 */
package app.recorder.settings;

public class AudioSettingsHolder {

    private static AudioSettingsHolder INSTANCE = new AudioSettingsHolder();
    private final AudioSettings settings;

    private AudioSettingsHolder() {
        settings = new AudioSettings();
    }

    public static AudioSettingsHolder getInstance() {
        return INSTANCE;
    }

    public AudioSettings getSettings() {
        return settings;
    }
}
