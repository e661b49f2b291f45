/*
 * Shows the bitrate preference as a custom single-choice dialog. Each row pairs a label from
 * bitrateEntries with its value from bitrateValues and a size-per-minute note. Tapping a row runs
 * the change listener, which refuses 320 while the sample-rate preference is "8000"; otherwise the
 * value is saved, and the dialog closes in both cases. The summary is the label matching the value
 * saved through PrefsStore, or the raw value when no label matches. All four constructors run
 * initialize, so the summary and listener are set however the preference is created.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.core.PrefsStore;

import com.audioRec.pro2.R;

public class BitratePreferenceDialog extends DialogPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public BitratePreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Registers this object as its own change listener, so onPreferenceChange vets every value
     * saved through callChangeListener.
     */
    private void initialize() {
        setSummary(getSummary());
        setOnPreferenceChangeListener(this);
    }

    /**
     * Recomputed on every call from the stored value, so it follows the last commit even when
     * setSummary was not called.
     */
    @Override
    public CharSequence getSummary() {
        String bitrate = getSavedBitrate();
        return getBitrateLabel(bitrate);
    }

    /**
     * Both preferences are compared as strings. The pair "320" with "8000" is refused with a toast
     * and nothing is saved; SampleRatePreference applies the mirror check. Any other pair updates
     * the summary to the new label.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String bitrate = (String) newValue;
        String sampleRateStr = PrefsStore.getInstance().
                getString(getContext().getString(R.string.sample_rate_key), getContext().getString(R.string.sampleRateDefaultValue));
        if ("320".equals(bitrate) && "8000".equals(sampleRateStr)) {
            Toast.makeText(getContext(), "Could not select 320 kbps if the sample rate is 8000 Hz !", Toast.LENGTH_LONG).show();
            return false;
        }
        setSummary(getBitrateLabel(bitrate));
        return true;
    }

    /**
     * The custom view is set before super prepares the builder, and both buttons are cleared
     * afterwards, so a choice is made by tapping a row.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View customContent = inflater.inflate(R.layout.bitrate_dialog, null, false);
        ListView listView = customContent.findViewById(R.id.listView);
        String[] entries = getContext().getResources().getStringArray(R.array.bitrateEntries);
        String[] entryValues = getContext().getResources().getStringArray(R.array.bitrateValues);
        BitrateAdapter listAdapter = new BitrateAdapter(getContext(), entries, entryValues);
        listView.setAdapter(listAdapter);
        builder.setView(customContent);
        super.onPrepareDialogBuilder(builder);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    public BitratePreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private class BitrateAdapter extends ArrayAdapter<String> {
        private String[] bitrates;

        /**
         * labels holds the display labels and bitrates holds the stored values. Both must be in
         * the same order.
         */
        public BitrateAdapter(Context context, String[] labels, String[] bitrates) {
            super(context, R.layout.bitrate_preference_list_item, R.id.title_textView, labels);
            this.bitrates = bitrates;
        }

        /**
         * Reuses convertView when given and otherwise inflates through ArrayAdapter. Every row is
         * rebound: title, description, radio state from the saved value, and a click listener for
         * this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = super.getView(position, view, parent);
            }
            RadioButton radioButton = view.findViewById(R.id.bitrate_pref_radioButton);
            TextView title = view.findViewById(R.id.title_textView);
            TextView description = view.findViewById(R.id.description_textView);
            title.setText(getItem(position));
            description.setText(getDescription(position));
            // Checked when this row's value equals the saved one, so notifyDataSetChanged after a
            // save moves the check mark.
            radioButton.setChecked(bitrates[position].equals(getSavedBitrate()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBitrate(bitrates[position]);
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        /**
         * Descriptions are chosen by position, not by value, so they match only while
         * bitrateValues lists its eight rates in this order. Any other position gets an empty
         * string. Each number is formatted into its string resource as the size per minute.
         */
        private String getDescription(int position) {
            String description = "";
            switch (position) {
                case 0:
                    description = getContext().getString(R.string.size_per_minute_bitrate_best_quality, 2.4);
                    break;
                case 1:
                    description = getContext().getString(R.string.size_per_minute_bitrate, 1.9);
                    break;
                case 2:
                    description = getContext().getString(R.string.size_per_minute_bitrate, 1.5);
                    break;
                case 3:
                    description = getContext().getString(R.string.size_per_minute_bitrate, 1.2);
                    break;
                case 4:
                    description = getContext().getString(R.string.size_per_minute_bitrate_cd_quality, 1.0);
                    break;
                case 5:
                    description = getContext().getString(R.string.size_per_minute_bitrate, 0.7);
                    break;
                case 6:
                    description = getContext().getString(R.string.size_per_minute_bitrate_for_speeches, 0.5);
                    break;
                case 7:
                    description = getContext().getString(R.string.size_per_minute_bitrate_space_saver, 0.24);
                    break;
            }
            return description;
        }

        /**
         * The value is committed synchronously only when the listener accepts it; the dialog is
         * dismissed either way, so a refused 320 closes it without change.
         */
        private void saveBitrate(String bitrate) {
            if (callChangeListener(bitrate)) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putString(getKey(), bitrate);
                editor.commit();
            }
            getDialog().dismiss();
        }
    }

    /**
     * Reads through PrefsStore under this preference's key, falling back to the
     * bitrateDefaultValue resource.
     */
    private String getSavedBitrate() {
        String defaultBitrate = getContext().getString(R.string.bitrateDefaultValue);
        return PrefsStore.getInstance().
                getString(this.getKey(), defaultBitrate);
    }

    /**
     * Pairs the two arrays by index: if "128" sits at index 3 of the values, the label at index 3
     * is returned. A value that is in neither array comes back unchanged.
     */
    private String getBitrateLabel(String bitrate) {
        String[] bitrateLabels = getContext().getResources().getStringArray(R.array.bitrateEntries);
        String[] bitrateValues = getContext().getResources().getStringArray(R.array.bitrateValues);
        for (int i = 0; i < bitrateValues.length; i++) {
            if (bitrateValues[i].equals(bitrate)) {
                return bitrateLabels[i];
            }
        }
        return bitrate;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BitratePreferenceDialog(Context context) {
        super(context);
        initialize();
    }

    public BitratePreferenceDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
}
