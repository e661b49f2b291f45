/*
 * Holds the audio source as an int parsed from its preference text.
 */
package app.recorder.settings;

import android.content.Context;
import android.util.Log;

import app.resources.StringResources;
import app.files.AppUtils;
import app.recorder.ErrorReport;

public class AudioSourceSetting extends Setting {
    private int audioSource;

    public AudioSourceSetting(Context context) {
        super(context, context.getString(StringResources.audio_source_key), context.getString(StringResources.audio_source_backup_key), context.getString(StringResources.audioSourceDefaultValue));
    }

    @Override
    String parseValue(String text) {
        // Returns the int as text rather than the input, so "007" becomes "7". On bad input such
        // as "abc" it logs, reports, and returns the previous int, for example "0" on first load.
        try {
            this.audioSource = Integer.parseInt(text);
        } catch (Exception e) {
            Log.e(AudioSourceSetting.class.getName(), e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "Abnormal Error", e.getMessage()));
        }
        return this.audioSource + "";
    }

    public int getAudioSource() {
        return this.audioSource;
    }
}
