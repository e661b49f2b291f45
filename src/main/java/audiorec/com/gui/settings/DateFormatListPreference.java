/*
 * List preference for a date format whose summary shows the label of the chosen entry. Its own
 * change listener sets that label; when no summary is set, getSummary falls back to getEntry.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class DateFormatListPreference extends ListPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public DateFormatListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupListener();
    }

    private void setupListener() {
        this.setOnPreferenceChangeListener(this);
    }

    /**
     * A null or empty summary falls back to the label of the stored value.
     */
    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        return TextUtils.isEmpty(summary) ? getEntry() : summary;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Runs before the new value is stored, so the entry is looked up from the new value.
        preference.setSummary(getEntries()[findIndexOfValue((String) newValue)]);
        // The change is never vetoed; the listener only refreshes the summary.
        return true;
    }

    @TargetApi(21)
    public DateFormatListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListener();
    }

    public DateFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public DateFormatListPreference(Context context) {
        super(context);
        setupListener();
    }
}
