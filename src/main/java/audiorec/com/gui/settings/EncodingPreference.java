/*
 * List preference whose summary is always the label of the stored entry, whatever summary was set
 * elsewhere; the constructors add nothing beyond the superclass.
 */
package audiorec.com.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class EncodingPreference extends ListPreference {

    @TargetApi(21)
    public EncodingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Null when the stored value matches no entry, as ListPreference.getEntry returns.
     */
    @Override
    public CharSequence getSummary() {
        return getEntry();
    }

    @TargetApi(21)
    public EncodingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EncodingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EncodingPreference(Context context) {
        super(context);
    }
}
