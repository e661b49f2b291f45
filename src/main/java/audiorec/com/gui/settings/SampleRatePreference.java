/*
 * Sample-rate list preference limited to the rates the device can record. initEntries keeps each
 * value from sampleRateValues that RecordingUtils reports as supported, together with its label
 * from sampleRateKeys. When the resource default is not kept, the first kept value becomes the
 * default. Its change listener refuses "8000" while the bitrate preference is "320", mirroring the
 * bitrate dialog.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.RecordingUtils;

import com.audioRec.pro2.R;

import java.util.ArrayList;

public class SampleRatePreference extends ListPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public SampleRatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initEntries();
    }

    /**
     * Values and labels are paired by index. Example: with values 8000 and 44100 where only 44100
     * is supported, one entry remains, and 44100 becomes the default if the default resource is
     * not 44100. Integer.parseInt throws on a non-numeric resource value.
     */
    void initEntries() {
        this.setSummary(getEntry());
        this.setOnPreferenceChangeListener(this);

        String[] values = AppGlobals.appContext.getResources().getStringArray(R.array.sampleRateValues);
        String[] keys = AppGlobals.appContext.getResources().getStringArray(R.array.sampleRateKeys);
        ArrayList<String> entryValues = new ArrayList<>();
        ArrayList<String> entries = new ArrayList<>();
        boolean defaultValueSupported = false;
        for (int i = 0; i < values.length; i++) {
            int sampleRate = Integer.parseInt(values[i]);
            if (RecordingUtils.isRecordingSupported(sampleRate)) {
                entryValues.add(values[i]);
                entries.add(keys[i]);
                if (getContext().getString(R.string.sampleRateDefaultValue).equals(values[i])) {
                    defaultValueSupported = true;
                }
            }
        }
        setEntries(entries.toArray(new String[entries.size()]));
        setEntryValues(entryValues.toArray(new String[entryValues.size()]));
        // With no supported rate, the entry lists are empty and the default is left unchanged.
        if (!defaultValueSupported && entryValues.size() > 0) {
            setDefaultValue(entryValues.get(0));
        }
    }

    @Override
    public CharSequence getSummary() {
        return getEntry();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String sampleRate = (String) newValue;
        String bitrate = PrefsStore.getInstance().
                getString(getContext().getString(R.string.bitrate_key), getContext().getString(R.string.bitrateDefaultValue));
        // Compared as strings against the stored bitrate; the refused pair leaves the old rate in
        // place.
        if ("8000".equals(sampleRate) && "320".equals(bitrate)) {
            Toast.makeText(getContext(), "Could not select 8000 Hz if the bitrate is 320 kbps !", Toast.LENGTH_LONG).show();
            return false;
        }
        preference.setSummary(this.getEntry());
        return true;
    }

    /**
     * Only the negative button is removed; picking an item still closes the dialog, as in
     * ListPreference.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNegativeButton(null, null);
    }

    public SampleRatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initEntries();
    }

    public SampleRatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEntries();
    }

    public SampleRatePreference(Context context) {
        super(context);
        initEntries();
    }
}
