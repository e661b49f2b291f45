/*
 * Holds the mic tuning as an int parsed from its preference text.
 */
package app.recorder.settings;

import android.content.Context;
import android.util.Log;

import app.resources.StringResources;

public class MicTuningSetting extends Setting {
    private int micTuning;

    public MicTuningSetting(Context context) {
        super(context, context.getString(StringResources.mic_tuning_key), context.getString(StringResources.mic_tuning_backup_key), context.getString(StringResources.micTunningDefaultValue));
    }

    @Override
    String parseValue(String text) {
        try {
            // On failure, micTuning keeps its previous value; this setting only logs and sends
            // no report.
            this.micTuning = Integer.parseInt(text);
        } catch (Exception e) {
            Log.e(MicTuningSetting.class.getName(), e.getMessage(), e);
        }
        // Returns the int as text rather than the input, so "05" is stored as "5", and bad input
        // is replaced by the previous value, 0 on first load.
        return this.micTuning + "";
    }

    public int getMicTuning() {
        return this.micTuning;
    }
}
