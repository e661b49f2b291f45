package app.recorder.settings;

import android.content.Context;

/**
 * Whatever it is given, it always parses to "2".
 */
public class FixedSetting extends Setting {

    public FixedSetting(Context context) {
        super(context, "", "", "");
    }

    @Override
    String parseValue(String text) {
        return "2";
    }

    public int getFixedValue() {
        return 2;
    }
}
