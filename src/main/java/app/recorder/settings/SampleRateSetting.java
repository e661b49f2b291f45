/*
 * Holds the sample rate as an int parsed from its preference text.
 */
package app.recorder.settings;

import android.content.Context;
import android.util.Log;

import app.resources.StringResources;
import app.files.AppUtils;
import app.recorder.ErrorReport;

public class SampleRateSetting extends Setting {
    private int sampleRate;

    public SampleRateSetting(Context context) {
        super(context, context.getString(StringResources.sample_rate_key), context.getString(StringResources.sample_rate_backup_key), context.getString(StringResources.sampleRateDefaultValue));
    }

    @Override
    String parseValue(String text) {
        try {
            // On failure, sampleRate keeps its previous value and an error is reported.
            this.sampleRate = Integer.parseInt(text);
        } catch (Exception e) {
            Log.e(SampleRateSetting.class.getName(), e.getMessage(), e);
            AppUtils.report(new ErrorReport("error", "Abnormal Error", e.getMessage()));
        }
        // Returns the input unchanged, so after a failed parse of "44.1k" the text keeps that
        // string while sampleRate keeps its old value.
        return text;
    }

    /**
     * Adds nothing to Setting's version: the value is stored without parsing or a broadcast, so
     * sampleRate changes only on a later parse.
     */
    @Override
    public void setValueSilently(String value) {
        super.setValueSilently(value);
    }

    public int getSampleRate() {
        return this.sampleRate;
    }
}
