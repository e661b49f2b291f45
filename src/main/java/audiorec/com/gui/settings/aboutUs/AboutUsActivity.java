/*
 * Shows an about screen with the version and author, and two rows that open external pages. A
 * light or dark theme is chosen from a stored preference before the layout is inflated. Both rows
 * share one click listener. The rate row opens the app's store listing through the market scheme,
 * and falls back to a web URL when no activity can handle that scheme. The other row opens a
 * community page. Up finishes the activity, and each onStart logs an event named after the
 * activity through AppUtils.logEvent.
 */
package audiorec.com.gui.settings.aboutUs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.core.PrefsStore;
import app.files.AppUtils;
import audiorec.com.gui.main.AudioRecApplication;
import audiorec.com.gui.main.PresenterActivity;

import com.audioRec.pro2.R;

public class AboutUsActivity extends PresenterActivity {

    private ClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views would
        // inflate with the manifest theme. The default value comes from AppUtils.getProFlag, and
        // any stored value other than 0 or 1 leaves the current theme unchanged.
        int theme = PrefsStore.getInstance().getInt("selected_theme_key", AppUtils.getProFlag("pro2"));
        switch (theme) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme_Dark);
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_layout);

        // Requires the active theme to provide an action bar, since getSupportActionBar is
        // dereferenced without a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A single listener instance serves both rows and tells them apart by view id.
        clickListener = new ClickListener();
        findViewById(R.id.rate_us_row).setOnClickListener(clickListener);
        findViewById(R.id.join_beta_testing_row).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.app_version_text)).setText(getString(R.string.version_plain) + " 5.3.9.02");
        ((TextView) findViewById(R.id.author_text)).setText(AudioRecApplication.Companion.getAuthor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing on Up returns to the activity below in the back stack, and the event is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.logEvent("AboutUsActivity");
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (R.id.rate_us_row == view.getId()) {
                // The same pro2 package check picks both URLs, so the market target and the web
                // fallback always name the same listing.
                String marketUrl = AppUtils.isProPackage("pro2") ? "market://details?id=com.audioRec.pro2" : "market://details?id=com.audioRec";
                String webUrl = AppUtils.isProPackage("pro2") ? "http://play.google.com/store/apps/details?id=com.audioRec.pro2" : "http://play.google.com/store/apps/details?id=com.audioRec";
                try {
                    //Pentru a citi direct informatia din aplicatia de Play Store
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
                } catch (ActivityNotFoundException e) {
                    //Citim informatia de pe site-ul oficial android market (accesul se va face browser-ului default al device-ului)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                }
            } else if (R.id.join_beta_testing_row == view.getId()) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://plus.google.com/u/0/communities/000000000000000000000")));
            }
        }
    }
}
