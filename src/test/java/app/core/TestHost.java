/*
 * Builds and creates a real MusicService, then registers its binder with the shadow application
 * for one bind intent. A later bindService with a matching intent then connects to that service.
 */
package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import audiorec.com.gui.playback.service.MusicService;

/** Host set-up for tests that open the main screen, whose player page binds the player service. */
public final class TestHost {

    /** Robolectric binds services with a null binder unless told which one: hand it the real player service. */
    public static void bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        ComponentName name = new ComponentName(app, MusicService.class);
        // The intent carries the media-browser service action plus the service's component, the
        // pair a media browser binds with.
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
    }
}
