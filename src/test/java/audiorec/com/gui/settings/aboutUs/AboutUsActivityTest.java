/*
 * Opens the about screen under Robolectric and checks its version line, its author line and where
 * the rate row's tap leads.
 */
package audiorec.com.gui.settings.aboutUs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.pro2.R;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void showsVersionAndAuthorAndTheRateRowOpensTheStore() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();

        String version = ((TextView) activity.findViewById(R.id.app_version_text)).getText().toString();
        // The version line is the version_plain label followed by the version name, so both ends
        // are checked rather than the exact text.
        assertTrue(version, version.startsWith(activity.getString(R.string.version_plain)) && version.endsWith("5.3.9.02"));
        assertEquals(AudioRecApplication.Companion.getAuthor(),
                ((TextView) activity.findViewById(R.id.author_text)).getText().toString());

        activity.findViewById(R.id.rate_us_row).performClick();
        // The rate row starts a VIEW intent on a market URI with the app's package id, read here
        // from the started-activity shadow.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.audioRec.pro2", store.getDataString());
    }
}
