package app.recorder.settings;

import android.content.Context;
import android.media.AudioFormat;

/**
 * The audio format, fixed at 16-bit PCM: whatever it is given, it always parses to "2".
 */
public class FixedSetting extends Setting {

    public FixedSetting(Context context) {
        super(context, "", "", "");
    }

    @Override
    String parseValue(String text) {
        return "2";
    }

    public int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }
}
