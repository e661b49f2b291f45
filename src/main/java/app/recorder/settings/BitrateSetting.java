/*
 * Holds the bitrate as an int parsed from its preference text.
 */
package app.recorder.settings;

import android.content.Context;
import android.util.Log;

import app.resources.StringResources;
import app.files.AppUtils;
import app.recorder.ErrorReport;

public class BitrateSetting extends Setting {
    private int bitrate;

    public BitrateSetting(Context context) {
        super(context, context.getString(StringResources.bitrate_key), context.getString(StringResources.bitrate_backup_key), context.getString(StringResources.bitrateDefaultValue));
    }

    @Override
    String parseValue(String text) {
        // Returns the input unchanged even when parsing fails, so the stored text can read "abc"
        // while the int keeps its previous value, 0 on first load. Failures are logged and
        // reported.
        try {
            this.bitrate = Integer.parseInt(text);
        } catch (Exception e) {
            Log.e(BitrateSetting.class.getName(), e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "Abnormal Error", e.getMessage()));
        }
        return text;
    }

    public int getBitrate() {
        return this.bitrate;
    }
}
