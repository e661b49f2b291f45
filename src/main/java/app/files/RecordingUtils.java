/*
 * Reads recording preferences through PrefsStore, and the active encoding from
 * AudioSettingsHolder, to answer what the recorder and settings screens need: which audio source
 * to open, the gain as a linear factor, seek step sizes, channel count and how long a recording
 * could run in free storage. Gain strings are parsed with the device locale, and other numbers
 * with Integer parsing. PrefsStore.getInstance must be able to reach AppGlobals.appContext before
 * any of these run.
 */
package app.files;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.res.ids.ArrayIds;
import app.resources.StringResources;
import app.core.PrefsStore;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.AudioSourceSetting;
import app.recorder.settings.EncodingSetting;
import app.recorder.settings.MicTuningSetting;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class RecordingUtils {

    public static int resolveAudioSource(AudioSourceSetting audioSourceSetting, MicTuningSetting micTuningSetting) {
        // A source value of 1 with a nonzero tuning value is replaced by the tuning value; any
        // other source is returned unchanged.
        if (audioSourceSetting.getIntValue() == 1 && micTuningSetting.getIntValue() != 0) {
            return micTuningSetting.getIntValue();
        }
        return audioSourceSetting.getIntValue();
    }

    public static double getGainLinear(Context context) {
        // Converts decibels to an amplitude factor as 10^(dB/20): 6 dB gives about 1.995, -20 dB
        // gives 0.1, and an unparsable setting counts as 0 dB, giving 1.0.
        return Math.pow(10.0, (AppUtils.parseFloat(getGainSetting(context), AppUtils.getCurrentLocale(context)) / 20));
    }

    public static String getGainSetting(Context context) {
        // If the key holds a float, PrefsStore.getString catches the type error and returns an
        // empty string. That sends control to the float read below, which formats 3.5f as "3.5" or
        // "3,5" by locale.
        String value = PrefsStore.getInstance().getString(context.getString(StringResources.gain_key), "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        float gain = PrefsStore.getInstance().getFloat(context.getString(StringResources.gain_key), 0f);
        return AppUtils.formatFloat(gain, 1, AppUtils.getCurrentLocale(context));
    }


    public static int getRewindStep(Context context) {
        String key = context.getString(StringResources.rewind_duration_key);
        String defaultValue = context.getString(StringResources.rewind_step_duration_default_value);
        // The resource default is parsed first and must itself be a valid integer. A stored value
        // that fails to parse keeps that default.
        int step = Integer.parseInt(defaultValue);

        try {
            step = Integer.parseInt(PrefsStore.getInstance().getString(key, defaultValue));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return step;
    }

    public static boolean isEncodingAmr(Context context) {
        // The comparison with "AMR" is exact and case-sensitive.
        return TextUtils.equals(PrefsStore.getInstance().getString(context.getString(StringResources.encoding_key), context.getString(StringResources.encodingDefaultValue)), "AMR");
    }

    public static boolean isStereo(Context context) {
        String[] stringArray = context.getResources().getStringArray(ArrayIds.channelConfigValues);
        // The stored channel setting is an AudioFormat constant held as a string, and the first
        // array entry is the fallback. A non-numeric value throws NumberFormatException.
        return getChannelCount(Integer.parseInt(PrefsStore.getInstance().getString(context.getString(StringResources.channel_config_key), stringArray[0].toString()))) == 2;
    }

    public static boolean isGainValid(String value, Context context) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        float gain = AppUtils.parseFloat(value, AppUtils.getCurrentLocale(context));
        // Accepts gains from -100 to 100 inclusive; unparsable text parses to 0 and so passes.
        if (gain == Float.NaN || gain < -100 || gain > 100) {
            return false;
        }

        return true;
    }

    public static String formatEstimatedDuration(Context context, String storageLocation) {
        String defaultBitrate;
        long duration;

        // Free bytes come from the chosen location when external storage is mounted, otherwise
        // from internal data storage.
        long bytes = StorageUtils.isExternalStorageMounted() ? StorageUtils.getAvailableBytes(storageLocation) : StorageUtils.getAvailableInternalBytes();

        // Estimated recording length in seconds that fits into the free space
        long seconds = 0;
        EncodingSetting encodingSetting = AudioSettingsHolder.getInstance().getSettings().getEncodingSetting();

        switch (encodingSetting.getEncoding()) {
            case MP3:
                defaultBitrate = context.getString(StringResources.bitrateDefaultValue);
                // Dividing kbps by 8 and multiplying by 1024 gives bytes per second: 128 kbps is
                // 16,384 bytes/s, so 1,638,400 free bytes last 100 seconds.
                seconds = bytes / (((long) (Integer.valueOf(PrefsStore.getInstance().getString(context.getString(StringResources.bitrate_key), defaultBitrate)).intValue() / 8)) * 1024);
                break;
            case PCM:
                int sampleRate = Integer.valueOf(PrefsStore.getInstance().getString(context.getString(StringResources.sample_rate_key), context.getString(StringResources.sampleRateDefaultValue))).intValue();
                short channelCount = getChannelCount(Integer.valueOf(PrefsStore.getInstance().getString(context.getString(StringResources.channel_config_key), context.getString(StringResources.channelDefaultValue))).intValue());

                int bytesPerSample = 2;
                // PCM is 16-bit, so 44,100 Hz stereo needs 44,100 × 2 × 2 = 176,400 bytes per
                // second. A zero rate makes the division throw; that is logged and leaves seconds
                // at 0.
                long bytesPerSecond = (long) (sampleRate * bytesPerSample * channelCount);
                try {
                    seconds = bytes / bytesPerSecond;
                    break;
                } catch (ArithmeticException e) {
                    Crashlytics.logException(new ArithmeticException("Divide by 0. Size: " + bytes + "; sampleRate: " + sampleRate + "; channel: " + channelCount + "; savedSampleRate: " + PrefsStore.getInstance().getString(context.getString(StringResources.sample_rate_key), context.getString(StringResources.sampleRateDefaultValue))));
                    break;
                }
            // AMR and AAC divide by fixed byte-rate constants instead of reading a stored bitrate.
            case AMR:
                seconds = (long) (((double) bytes) / 8678.4);
                break;
            case AAC:
                duration = bytes / 49152L;
                seconds = duration;
                break;
        }

        duration = 1000 * seconds;

        long hours = AppUtils.getHours(duration);
        // Minutes are rescaled to hundredths of an hour, so 1 h 30 min passes hours 1 and minutes
        // 50 to the string resource.
        long minutes = ((100 * AppUtils.getMinutesPart(duration)) / 60);
        return context.getString(StringResources.hours, hours, minutes);
    }


    public static boolean isRecordingSupported(int sampleRate) {
        // A non-positive minimum buffer size is an error result, meaning this rate is unusable
        // with default channels and 16-bit PCM.
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    // File length without the 44-byte WAV header
    public static long getAudioDataLength(File file) {
        return file.length() - 44;
    }

    public static int getForwardStep(Context context) {
        String key = context.getString(StringResources.forward_duration_key);
        String defaultValue = context.getString(StringResources.forward_step_duration_default_value);
        int step = Integer.parseInt(defaultValue);
        try {
            // Follows the same fallback rule as getRewindStep, but logs the failure.
            step = Integer.parseInt(PrefsStore.getInstance().getString(key, defaultValue));
        } catch (NumberFormatException e) {
            Log.e("SettingsActivity", e.getMessage(), e);
        }
        return step;
    }

    /**
     * True for the encodings made from AudioRecord's PCM samples: PCM and MP3 always, and AAC only
     * from Lollipop on. AMR never qualifies.
     */
    public static boolean isRecordedFromPcm() {
        EncodingSetting.Encoding encoding = AudioSettingsHolder.getInstance().getSettings().getEncodingSetting().getEncoding();
        return encoding == EncodingSetting.Encoding.PCM
                || encoding == EncodingSetting.Encoding.MP3
                || (encoding == EncodingSetting.Encoding.AAC && AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP));
    }

    /**
     * Same rule as isRecordedFromPcm, applied to a name. Matching is case-sensitive, and null gives
     * false.
     */
    public static boolean isRecordedFromPcm(String format) {
        if (TextUtils.equals(format, "PCM")) {
            return true;
        }

        if (TextUtils.equals(format, "MP3")) {
            return true;
        }

        if (TextUtils.equals(format, "AAC") && AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return true;
        }

        return false;
    }

    public static short getChannelCount(int channelConfig) {
        // Any configuration other than CHANNEL_IN_MONO counts as two channels; getChannelConfig
        // treats any count other than 1 as stereo.
        return channelConfig == AudioFormat.CHANNEL_IN_MONO ? (short) 1 : (short) 2;
    }

    public static int getChannelConfig(int channelCount) {
        return channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }

}
