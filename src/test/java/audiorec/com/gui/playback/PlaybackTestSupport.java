/*
 * Shared helpers for the playback and trim tests. wav writes a PCM file and registers it with the
 * shadow MediaExtractor and MediaPlayer, so those accept its path. field reads private fields by
 * reflection, and waitFor polls the main looper with a longer limit than other tests use.
 * SessionRouter and its shadow classes route media controller calls to the session's own callback.
 */
package audiorec.com.gui.playback;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** Helpers of the playback and trim tests: WAV files the media stand-ins know, waiting, a session router. */
public final class PlaybackTestSupport {

    /**
     * Up to 3000 passes of 10 ms, about 30 s, before the final assert fails.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A 16-bit mono WAV of the given samples, made known to MediaExtractor and MediaPlayer. */
    static File wav(File file, int sampleRate, short[] samples) throws IOException {
        // Each sample takes two bytes in little-endian order, the byte order WAV data uses.
        ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) data.putShort(s);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wavHeader(sampleRate, data.capacity()));
            out.write(data.array());
        }
        // Duration in microseconds, e.g. 16000 samples at 8000 Hz give 2,000,000 µs; MediaPlayer
        // is told the same length in milliseconds, 2000.
        long durationUs = samples.length * 1000000L / sampleRate;
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", sampleRate, 1);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        // Both registrations are keyed by the absolute path, so code under test must open the file
        // by that same path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, data.array());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) (durationUs / 1000), 0));
        return file;
    }

    /**
     * Builds the standard 44-byte PCM WAV header: RIFF size 36 plus data length, fmt chunk size
     * 16, format 1, one channel, sample rate, byte rate rate×2, block align 2, 16 bits, then the
     * data length; e.g. 8000 samples give 16000 data bytes and RIFF size 16036.
     */
    static byte[] wavHeader(int sampleRate, int dataLength) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        return h.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Stand-in for the system's media session service, which Robolectric lacks: controller calls
     * (transport controls, media buttons) are handed to the session's callback on the main thread.
     */
    public static final class SessionRouter {
        /**
         * Static, so one routed callback serves every controller; routeTo must run before
         * controller calls, or post drops them.
         */
        private static MediaSession.Callback target;

        static void routeTo(MediaSessionCompat session) throws ReflectiveOperationException {
            MediaSession framework = (MediaSession) session.getMediaSession();
            // Unwraps twice: the framework session's mCallback holds a wrapper whose own mCallback
            // is the session's callback.
            target = field(field(framework, "mCallback"), "mCallback");
        }

        private static void post(java.util.function.Consumer<MediaSession.Callback> call) {
            // The target is read when the call is posted, so a later routeTo does not redirect a
            // call already queued.
            MediaSession.Callback callback = target;
            // Posted instead of called directly, so the callback runs on the main looper and the
            // test must idle it before effects show.
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(callback));
        }

        @Implements(MediaController.TransportControls.class)
        public static class Controls {
            /**
             * Each transport control maps to the callback method of the same action, with its
             * arguments passed through.
             */
            @Implementation protected void prepare() { post(MediaSession.Callback::onPrepare); }
            @Implementation protected void play() { post(MediaSession.Callback::onPlay); }
            @Implementation protected void pause() { post(MediaSession.Callback::onPause); }
            @Implementation protected void stop() { post(MediaSession.Callback::onStop); }
            @Implementation protected void skipToNext() { post(MediaSession.Callback::onSkipToNext); }
            @Implementation protected void skipToPrevious() { post(MediaSession.Callback::onSkipToPrevious); }
            @Implementation protected void fastForward() { post(MediaSession.Callback::onFastForward); }
            @Implementation protected void rewind() { post(MediaSession.Callback::onRewind); }
            @Implementation protected void seekTo(long pos) { post(c -> c.onSeekTo(pos)); }
            @Implementation protected void playFromMediaId(String id, Bundle extras) { post(c -> c.onPlayFromMediaId(id, extras)); }
            @Implementation protected void sendCustomAction(String action, Bundle args) { post(c -> c.onCustomAction(action, args)); }
        }

        /** Keeps the flags the session sets, as the system would. */
        @Implements(MediaSession.class)
        public static class Session extends ShadowMediaSession {
            /**
             * Static and shared with the Controller shadow; the last setFlags from any session is
             * what every controller reports.
             */
            private static int flags;

            @Implementation
            protected void setFlags(int sessionFlags) {
                flags = sessionFlags;
            }
        }

        @Implements(MediaController.class)
        public static class Controller extends ShadowMediaController {
            @Implementation
            protected long getFlags() {
                return Session.flags;
            }

            @Implementation
            protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
                post(c -> c.onCommand(command, args, cb));
            }

            @Implementation
            protected boolean dispatchMediaButtonEvent(KeyEvent event) {
                // The key event is wrapped in an ACTION_MEDIA_BUTTON intent under EXTRA_KEY_EVENT,
                // the form onMediaButtonEvent receives; the call always reports the event as
                // handled.
                post(c -> c.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
                return true;
            }
        }
    }
}
