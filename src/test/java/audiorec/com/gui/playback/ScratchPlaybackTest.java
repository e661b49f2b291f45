package audiorec.com.gui.playback;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import audiorec.com.gui.playback.service.MusicService;

@RunWith(RobolectricTestRunner.class)
public class ScratchPlaybackTest {
    @Test
    public void probe() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaSessionCompat.Token token = service.getSessionToken();
        System.out.println("TOKEN " + token + " extra=" + token.getExtraBinder());
        MediaControllerCompat c = new MediaControllerCompat(RuntimeEnvironment.getApplication(), token);
        c.getTransportControls().play();
        c.getTransportControls().skipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("STATE " + c.getPlaybackState());
        android.os.IBinder b = service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        System.out.println("BINDER " + b);
    }
}
