/*
 * Builds a plain-text summary with one labelled fact per line. It covers the device and Android
 * version, the app version, the current audio settings from AudioSettingsHolder and the gain
 * setting. The last line gives the recording folder and its free space.
 */
package app.base.core.recorder;

import android.os.Build;
import android.text.format.Formatter;

import app.core.AppGlobals;
import app.notifications.RecordingPaths;
import app.recorder.settings.AudioSettings;
import app.recorder.settings.AudioSettingsHolder;
import app.files.RecordingUtils;

import java.io.File;

/**
 * Text block of device, app and recorder facts that SendLogTask puts into the log mail.
 */
public class DiagnosticsInfo {

    /**
     * A single instance created up front; getSummary reads every value afresh on each call, so
     * nothing is cached.
     */
    private static final DiagnosticsInfo INSTANCE = new DiagnosticsInfo();

    public static DiagnosticsInfo getInstance() {
        return INSTANCE;
    }

    public String getSummary() {
        StringBuilder text = new StringBuilder();
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        text.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        try {
            // If the package lookup throws, the App line falls back to the package name.
            text.append("App: ").append(AppGlobals.appContext.getPackageManager()
                    .getPackageInfo(AppGlobals.appContext.getPackageName(), 0).versionName).append('\n');
        } catch (Exception e) {
            text.append("App: ").append(AppGlobals.appContext.getPackageName()).append('\n');
        }
        AudioSettings settings = AudioSettingsHolder.getInstance().getSettings();
        text.append("Encoding: ").append(settings.getEncodingSetting().getEncoding()).append('\n');
        text.append("Sample rate: ").append(settings.getSampleRateSetting().getSampleRate()).append('\n');
        text.append("Channels: ").append(settings.getChannelSetting().getChannelConfig()).append('\n');
        text.append("Audio source: ").append(settings.getAudioSourceSetting().getAudioSource()).append('\n');
        text.append("Bitrate: ").append(settings.getBitrateSetting().getBitrate()).append('\n');
        text.append("Gain: ").append(RecordingUtils.getGainSetting(AppGlobals.appContext)).append('\n');
        File dir = RecordingPaths.getInstance().getRecordingDir();
        // Free space is shown as a readable size with units rather than a raw byte count.
        text.append("Folder: ").append(dir.getAbsolutePath()).append(" (free ")
                .append(Formatter.formatFileSize(AppGlobals.appContext, dir.getFreeSpace())).append(")\n");
        return text.toString();
    }
}
