/*
 * Text preference for a file-naming pattern whose summary mirrors the stored text. Its change
 * listener accepts a new value only when AppUtils judges it a valid file name within the maximum
 * length. Otherwise it shows a toast naming the first failed check and keeps the old value.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import app.files.AppUtils;

import com.audioRec.pro2.R;

public class NumberingSchemePreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {

    @TargetApi(21)
    public NumberingSchemePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSummary();
    }

    /**
     * Every constructor calls this, so the listener is set however the preference is inflated.
     */
    private void initSummary() {
        String text = getText();
        if (text != null) {
            setSummary(text);
        }
        setOnPreferenceChangeListener(this);
    }

    /**
     * Reads the stored text on each call, so the summary follows every saved change.
     */
    @Override
    public CharSequence getSummary() {
        return getText();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String filename = newValue.toString();
        // The validity check runs first, so a name that is both invalid and too long gets the
        // wrong_filename message.
        if (AppUtils.isValidFileName(filename) && AppUtils.isWithinMaxLength(filename)) {
            preference.setSummary(getText());
            return true;
        } else {
            if (!AppUtils.isValidFileName(filename)) {
                Toast.makeText(getContext(), getContext().getString(R.string.wrong_filename), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.filename_too_long), Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    public NumberingSchemePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSummary();
    }

    public NumberingSchemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSummary();
    }

    public NumberingSchemePreference(Context context) {
        super(context);
        initSummary();
    }
}
