/*
 * Exercises the main screen, AudioRecActivity, under Robolectric. Each test begins from reset
 * preferences and a bound player service, with the activity created, started and resumed by
 * start(). Tests inspect the views, drive the navigation drawer through select(), and read the
 * intents the shadow activity recorded. They cover the startup layout, the target of each drawer
 * item, the theme menu, new intents and local broadcasts, the pager's page cache, the full-screen
 * helper, and back handling with the drawer open.
 */
package audiorec.com.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.audioRec.pro2.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.billing.ShopDialogLauncher;
import app.core.PrefsReset;
import app.core.TestHost;
import app.dialogs.ChangeThemeDialog;
import app.notifications.RecordingPaths;
import audiorec.com.gui.fileExplorer.ARFileExplorerActivity;
import audiorec.com.gui.fileSelection.FileSelectionActivity;
import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;
import audiorec.com.gui.settings.SettingsActivity;
import audiorec.com.gui.settings.aboutUs.AboutUsActivity;
import audiorec.com.gui.tools.FullScreenHelper;

@RunWith(RobolectricTestRunner.class)
public class AudioRecActivityTest {

    private ActivityController<AudioRecActivity> controller;
    private AudioRecActivity activity;

    @Before
    public void start() {
        PrefsReset.reset();
        TestHost.bindPlayerService();
        controller = Robolectric.buildActivity(AudioRecActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void opensWithToolbarDrawerAndPager() {
        Toolbar toolbar = activity.findViewById(R.id.acb_toolbar);
        assertNotNull(activity.getSupportActionBar());
        // The drawer toggle puts its button on the toolbar only once the activity wires it.
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // These counts follow the drawer menu, its header layout and the pager adapter; changing
        // any of them means changing these numbers.
        assertEquals(8, navigationView.getMenu().size());
        assertEquals(3, ((LinearLayout) navigationView.getHeaderView(0)).getChildCount());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The recorder page is found among the fragment manager's fragments, while the player page
        // is reached through the activity's getter.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RecorderFragment));
        assertTrue(activity.getPlayerFragment() instanceof PlayerFragment);
    }

    @Test
    public void drawerItemsStartWhatTheyName() {
        // Each getNextStarted… call takes the oldest recorded start and removes it, so every
        // assertion below sees the start made by the item just selected.
        ShadowActivity shadow = shadowOf(activity);

        select(R.id.import_recordings);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(3, picker.requestCode);
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());

        select(R.id.export_recordings);
        ShadowActivity.IntentForResult selection = shadow.getNextStartedActivityForResult();
        // Export starts FileSelectionActivity for a result with request code 2.
        assertEquals(2, selection.requestCode);
        assertEquals(FileSelectionActivity.class.getName(), selection.intent.getComponent().getClassName());

        select(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        select(R.id.nav_about);
        assertEquals(AboutUsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        select(R.id.nav_recs_folder);
        Intent folder = shadow.getNextStartedActivity();
        assertEquals(ARFileExplorerActivity.class.getName(), folder.getComponent().getClassName());
        // The file explorer opens at the current recording directory, passed as the "StartPathKey"
        // string extra.
        assertEquals(RecordingPaths.getInstance().getRecordingDir().getAbsolutePath(), folder.getStringExtra("StartPathKey"));

        select(R.id.nav_rate_us);
        assertEquals("market://details?id=com.audioRec.pro2", shadow.getNextStartedActivity().getDataString());

        select(R.id.nav_share_audiorec);
        // Sharing the app wraps an ACTION_SEND in a chooser, with the store link as EXTRA_TEXT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.audioRec.pro2", share.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.nav_shop);
        // The shop item shows a dialog fragment under the tag "shop_dialog_fragment" and starts no
        // activity.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_fragment") instanceof ShopDialogLauncher);
    }

    @Test
    public void themeMenuItemShowsThemeDialog() {
        // clickMenuItem goes through the options menu; idling the looper lets the dialog's
        // fragment transaction run before the lookup.
        shadowOf(activity).clickMenuItem(R.id.theme_menu_item);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("change_theme_dialog") instanceof ChangeThemeDialog);
    }

    @Test
    public void intentsAndBroadcastsReachTheScreen() {
        // A new intent with this action switches the pager to page 1.
        controller.newIntent(new Intent("action_open_player_fragment"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ACTION_LOW_STORAGE"));
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must idle
        // before the dialog can exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("low_storage_dialog"));
    }

    @Test
    public void pagerKeepsEachPageAtItsPositionWhenThePlayerOpensFirst() {
        // With the open-player action in the launch intent, the player page is selected before the
        // recorder page is made; the adapter must still cache the recorder at 0 and the player at
        // 1.
        AudioRecActivity opened = Robolectric.buildActivity(AudioRecActivity.class, new Intent("action_open_player_fragment")).setup().get();
        MainPagerAdapter adapter = (MainPagerAdapter) ((ViewPager) opened.findViewById(R.id.viewPager)).getAdapter();
        assertTrue(adapter.getCachedFragment(0) instanceof RecorderFragment);
        assertTrue(adapter.getCachedFragment(1) instanceof PlayerFragment);
    }

    @Test
    public void fullScreenHelperShowsTheSystemUiAgainAfterHidingIt() {
        View view = activity.findViewById(R.id.viewPager);
        FullScreenHelper helper = FullScreenHelper.create(activity, view, 2);
        helper.hideSystemUi();
        helper.showSystemUi();
        // After hide and then show, the FULLSCREEN flag must be clear again.
        assertEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is fully open at once; the listener is added
        // afterwards, so it records only what the back press causes.
        drawer.openDrawer(GravityCompat.START, false);
        List<Integer> states = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                states.add(newState);
            }
        });
        activity.onBackPressed();
        // The drawer starts sliding closed, and the screen stays.
        assertEquals(List.of(DrawerLayout.STATE_SETTLING), states);
        // The back press is taken by the drawer, so the activity does not finish.
        assertFalse(activity.isFinishing());
    }

    /**
     * performIdentifierAction returns true only when an item with that id was found and handled,
     * so the assert also proves the item is in the drawer menu; idling runs what the item posted.
     */
    private void select(int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertTrue(navigationView.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
