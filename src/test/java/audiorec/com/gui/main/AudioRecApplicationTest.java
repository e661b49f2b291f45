/*
 * Checks what the Application does at startup and how ConnectivityReceiver reports network
 * changes. The first test relies on Robolectric having created the manifest's Application before
 * the test. It checks what onCreate leaves behind: the app globals, the two stored dates, the
 * notification channel and the connectivity receiver registration. The second test calls the
 * receiver directly with shadowed network info and records what its callback is given.
 */
package audiorec.com.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import app.broadcasts.ConnectivityReceiver;
import app.core.AppGlobals;
import app.core.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class AudioRecApplicationTest {

    @Test
    public void applicationFromManifestCompletesOnCreate() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AudioRecApplication);
        // The globals must hold this same Application instance, not a copy or another context.
        assertSame(app, AppGlobals.appContext);
        assertNotNull(AppGlobals.handler);
        // -1 is the default returned when the key is absent, so any other value shows onCreate
        // stored the date.
        assertNotEquals(-1L, PrefsStore.getInstance().getLong("AudioRec_AppInstallDate", -1));
        assertNotEquals(-1L, PrefsStore.getInstance().getLong("AudioRec_MP3UpdateDate", -1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("com.audioRec.pro2"));
        boolean connectivityRegistered = false;
        // A match needs both the receiver's class and the connectivity action in its filter.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver
                    && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityRegistered = true;
            }
        }
        assertTrue(connectivityRegistered);
    }

    @Test
    public void connectivityReceiverTellsConnectedAndWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> heard = new ArrayList<>();
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        // Each callback call is recorded as "connected/wifi".
        receiver.setCallback((connected, wifi) -> heard.add(connected + "/" + wifi));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // Wi-Fi connected gives "true/true", mobile connected gives "true/false", no active
        // network gives "false/false"; the fourth call has another action and must add nothing, so
        // exactly three entries are expected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, change);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, change);
        shadowOf(manager).setActiveNetworkInfo(null);
        receiver.onReceive(app, change);
        receiver.onReceive(app, new Intent("other_action"));

        assertEquals(List.of("true/true", "true/false", "false/false"), heard);
    }
}
