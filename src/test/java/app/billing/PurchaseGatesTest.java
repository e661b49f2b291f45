/*
 * Runs the real main and settings screens under Robolectric, where no store is reachable, and
 * checks how BillingHelper gates paid features. Purchases are fed straight into
 * onPurchasesUpdated, as the store callback would deliver them. Ownership is then read back from
 * isPurchased, the saved_purchases_key string set, the shop dialog and the applied theme. Every
 * test starts from a reset PrefsStore and the light theme. chooseDarkTheme, shop and purchase are
 * the shared steps that open the theme gate, find the shop and build store purchases.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.audioRec.pro2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.core.PrefsReset;
import app.core.TestHost;
import app.core.PrefsStore;
import app.dialogs.ChangeThemeDialog;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGatesTest {

    private PrefsStore prefs;

    /**
     * Order matters: the reset comes first so the theme write lands in this test's store, and the
     * player service is registered before any activity binds to it.
     */
    @Before
    public void lightTheme() {
        prefs = PrefsReset.reset();
        TestHost.bindPlayerService();
        prefs.putInt("selected_theme_key", 0);
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private static AudioRecActivity start() {
        return Robolectric.buildActivity(AudioRecActivity.class).setup().get();
    }

    @Test
    public void withoutStoreEveryProductIsUnpaid() {
        // With no store, purchase() returns false for each of the four catalog products, and none
        // is owned.
        BillingHelper helper = start().getPurchaseManager();
        assertEquals(4, helper.getProducts().size());
        for (InAppProduct product : helper.getProducts()) {
            assertFalse(product.getTitle(), helper.isPurchased(product.getClass()));
            assertFalse(product.getTitle(), helper.purchase(product));
        }
    }

    @Test
    public void shopListsTheCatalogAndCannotBuyWithoutStore() {
        AudioRecActivity activity = start();
        new ShopDialogLauncher().show(activity.getSupportFragmentManager(), "shop_dialog_fragment");
        // Idling the main looper lets the fragment transaction run, so getDialog is set.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = shop(activity).getDialog().findViewById(R.id.shop_products_layout);
        assertEquals(4, rows.getChildCount());
        assertEquals(activity.getString(R.string.remove_ads), ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Buying without a store shows the purchase_unavailable toast and grants nothing.
        rows.getChildAt(0).findViewById(R.id.buy_button).performClick();
        assertEquals(activity.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getPurchaseManager().isPurchased(RemoveAdsProduct.class));
    }

    @Test
    public void unpaidDarkThemeRevertsAndOpensShop() {
        AudioRecActivity activity = start();
        RadioButton dark = chooseDarkTheme(activity);

        // A shop opened by the dark-theme gate lists only that product, not the full catalog of
        // four.
        LinearLayout rows = shop(activity).getDialog().findViewById(R.id.shop_products_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals(activity.getString(R.string.dark_theme), ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The radio button and the saved theme go back to light only after looper time passes; 600
        // ms of idling covers both checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(dark.isChecked());
        // The -1 default tells a missing key apart from the light theme's 0.
        assertEquals(0, prefs.getInt("selected_theme_key", -1));
    }

    @Test
    public void deliveredPurchaseAppliesDarkThemeAndSurvivesRestart() {
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<AudioRecActivity> controller = Robolectric.buildActivity(AudioRecActivity.class).setup();
        AudioRecActivity activity = controller.get();
        chooseDarkTheme(activity);

        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase("inapp_product_id_dark_theme2"));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The purchase is passed in with an OK result, as the store listener would receive it;
        // purchase(sku) uses state 0.
        activity.getPurchaseManager().onPurchasesUpdated(ok, purchases);
        assertEquals(Set.of("inapp_product_id_dark_theme2"), prefs.getStringSet("saved_purchases_key"));
        // The shop opened by chooseDarkTheme is still showing and now marks the product as bought.
        View purchased = shop(activity).getDialog().findViewById(R.id.purchased);
        assertEquals(View.VISIBLE, purchased.getVisibility());

        // The theme dialog applies the bought theme when it comes back into view.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("selected_theme_key", -1));

        // A second activity on the same preferences rebuilds ownership from saved_purchases_key:
        // the dark theme is owned, auto play is not.
        AudioRecActivity restarted = start();
        assertTrue(restarted.getPurchaseManager().isPurchased(DarkThemeProduct.class));
        assertFalse(restarted.getPurchaseManager().isPurchased(AutoPlayProduct.class));
        // isLightTheme being false shows the restarted activity took the dark theme; the default
        // of true makes a missing attribute fail.
        assertFalse(restarted.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.isLightTheme}).getBoolean(0, true));
    }

    @Test
    public void cancelledOrPendingPurchaseOwnsNothing() {
        BillingHelper helper = start().getPurchaseManager();
        List<Purchase> cancelled = new ArrayList<>();
        cancelled.add(purchase("inapp_product_id_dark_theme2", 1));
        // A USER_CANCELED result, and an OK result carrying a pending purchase with state 4, must
        // both leave the product unowned.
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), cancelled);
        List<Purchase> pending = new ArrayList<>();
        pending.add(purchase("inapp_product_id_dark_theme2", 4));
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), pending);
        assertFalse(helper.isPurchased(DarkThemeProduct.class));
        // The value is null rather than an empty set, because nothing was ever written under the
        // key.
        assertEquals(null, prefs.getStringSet("saved_purchases_key"));
    }

    @Test
    public void autoPlayIsRefusedUnpaidAndAcceptedOwned() {
        // The settings screen is a framework PreferenceFragment in R.id.container, while the shop
        // is looked up in the support fragment manager.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        Preference autoPlay = screen.findPreference(settings.getString(R.string.auto_play_key));

        // Calls the change listener directly with true. A false return vetoes the switch, and the
        // idled looper then shows the shop.
        assertFalse(autoPlay.getOnPreferenceChangeListener().onPreferenceChange(autoPlay, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("shop_dialog_fragment") instanceof ShopDialogLauncher);

        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase("inapp_product_id_auto_play5"));
        // Once the auto-play product is delivered, the same listener lets the switch turn on.
        settings.getPurchaseManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
        assertTrue(autoPlay.getOnPreferenceChangeListener().onPreferenceChange(autoPlay, true));
    }

    private static RadioButton chooseDarkTheme(AudioRecActivity activity) {
        // The menu item opens ChangeThemeDialog. Picking dark while it is unowned must open the
        // shop, which assertNotNull checks.
        shadowOf(activity).clickMenuItem(R.id.theme_menu_item);
        shadowOf(Looper.getMainLooper()).idle();
        ChangeThemeDialog dialog = (ChangeThemeDialog) activity.getSupportFragmentManager().findFragmentByTag("change_theme_dialog");
        RadioButton dark = dialog.getDialog().findViewById(R.id.darkTheme_radioButton);
        dark.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shop(activity));
        return dark;
    }

    private static ShopDialogLauncher shop(AudioRecActivity activity) {
        return (ShopDialogLauncher) activity.getSupportFragmentManager().findFragmentByTag("shop_dialog_fragment");
    }

    private static Purchase purchase(String sku) {
        return purchase(sku, 0);
    }

    /** A store purchase as the test builds it; state 4 is how the store marks a pending one. */
    private static Purchase purchase(String sku, int state) {
        // The purchase JSON is built by joining strings, so sku is inserted unescaped, and the
        // signature is empty. JSONException is rethrown as AssertionError so callers need no
        // throws clause.
        try {
            return new Purchase("{\"orderId\":\"test-order\",\"packageName\":\"com.audioRec.pro2\",\"productId\":\""
                    + sku + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"test-token\",\"acknowledged\":true}", "");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
