/*
 * Screen that hosts the folder browser: it applies the saved theme, shows an up button that closes
 * the screen, and on first creation places a FolderBrowserFragment given the launching intent's
 * extras.
 */
package audiorec.com.gui.fileExplorer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.audioRec.pro2.R;

import audiorec.com.gui.main.PresenterActivity;
import app.core.PrefsStore;
import app.files.AppUtils;

public class ARFileExplorerActivity extends PresenterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = PrefsStore.getInstance().getInt("selected_theme_key", AppUtils.getProFlag("pro2"));
        // Only 0 and 1 map to a theme; other stored values leave the manifest theme in place.
        // setTheme must run before super.onCreate and setContentView so the views inflate with it.
        switch (theme) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme_Dark);
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the existing fragment, so adding
            // another would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }
            Fragment firstFragment = new FolderBrowserFragment();
            firstFragment.setArguments(getIntent().getExtras());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, firstFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, including returns from the background.
        AppUtils.logEvent("ARFileExplorerActivity");
    }
}
