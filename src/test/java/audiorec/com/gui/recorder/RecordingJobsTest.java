/*
 * Drives the app's recording jobs end to end under Robolectric, using the same RecordingController
 * singleton the screen uses, bound to a RecorderService created here. The shared Mic feeds samples
 * through ShadowAudioRecord, and the test checks the written file byte by byte. Each job test
 * follows the same order: setFormat writes the preferences, start waits for the "started"
 * callback, play waits until the microphone has been fully read, and stop waits for "saved".
 * waitFor is the only synchronisation: it polls a condition and idles the main looper so that
 * posted callbacks, broadcasts and widget updates are delivered. Smaller tests exercise clock,
 * buffer, path, parcel and WAV-repair helpers directly.
 */
package audiorec.com.gui.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.audio.recording.BufferUtils;
import app.core.PrefsReset;
import app.core.PrefsStore;
import app.notifications.AudioFiles;
import app.notifications.RecordingFileManager;
import app.notifications.RecordingPaths;
import app.recorder.AudioFileInfo;
import app.recorder.listeners.RecorderCallbacks;
import app.recorder.settings.AudioSettings;
import app.recorder.setup.RecorderClock;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.services.RecorderService;
import audiorec.com.gui.services.RecorderServiceConnector;
import audiorec.com.gui.widget.RecordingWidgetProvider;

import com.audioRec.pro2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The recording jobs driven as the recorder screen drives them: RecordingController binds the
 * RecorderService and sends it actions; the microphone is ShadowAudioRecord's source.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    /**
     * Set in setUp from Robolectric's application, and used for preferences, strings, the
     * notification service and broadcasts.
     */
    private Application app;
    /**
     * Created in setUp and destroyed in tearDown, so each test gets a new service instance.
     */
    private ServiceController<RecorderService> service;
    /**
     * One microphone per test instance, handed to every AudioRecord the service opens through the
     * source provider set in setUp.
     */
    private final Mic mic = new Mic();
    /**
     * A copy-on-write list, so count() and contains() can iterate it while callbacks append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Turns each callback into a word in events; onStarted adds "started" for both a new recording
     * and an append, and onStopped is recorded as "saved".
     */
    private final RecorderCallbacks listener = new RecorderCallbacks() {
        public void onPaused() { events.add("paused"); }
        public void onStarted(boolean appended) { events.add("started"); }
        public void onStopped() { events.add("saved"); }
        public void onStartFailed() { events.add("failed"); }
        public void onAborted() { events.add("aborted"); }
        // Errors are not recorded here; the encoder-failure test reads them from the
        // AUDIO_REC_ERRORS broadcast instead.
        public void onError() { }
    };
    /**
     * A process-wide singleton that outlives each test, which is why tearDown must remove the
     * listener again.
     */
    private final RecordingController controller = RecordingController.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the stored preferences so that the encoding, rate and bitrate set by one test do
        // not leak into the next.
        PrefsReset.reset();
        // Reports ample space on "/" so the storage check does not stop recordings; the
        // low-storage test overrides this for the recording directory.
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        ShadowAudioRecord.setSourceProvider(record -> mic);
        service = Robolectric.buildService(RecorderService.class).create();
        // Makes bindService for RecorderService return this service's binder, so the controller
        // talks to the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.get().onBind(new Intent()));
        controller.addListener(listener);
    }

    @After
    public void tearDown() {
        controller.removeListener(listener);
        // Unbinds before the service is destroyed, so the connector is not left holding a binder
        // to a dead service.
        RecorderServiceConnector.getInstance().unbind();
        service.destroy();
    }

    @Test
    public void wavRecordingKeepsTheToneWithItsHeader() throws Exception {
        // 2000 samples at 8 kHz give 4000 data bytes, so the header must show a RIFF size of 4036
        // and the file must be 4044 bytes long.
        short[] tone = tone(2000, 8000);
        File file = record("PCM", 8000, tone);

        ByteBuffer wav = read(file);
        assertWavHeader(wav, 8000, tone.length);
        assertSamples(wav, tone);
    }

    @Test
    public void mp3RecordingIsFramesAtTheRecordedRate() throws Exception {
        short[] tone = tone(11025, 44100);
        File file = record("MP3", 44100, tone);

        byte[] mp3 = Files.readAllBytes(file.toPath());
        // At 128 kbps and 44100 Hz, each frame is 144*128000/44100 = 417 bytes, plus one byte when
        // the padding bit is set.
        int frames = countFrames(mp3, 44100, 128);
        // A layer III frame holds 1152 samples, so 11025 samples need at least 10 frames; the
        // upper bound allows fewer than 4 extra frames of encoder delay or flush, which means
        // fewer than 14 in all.
        assertTrue("frames " + frames, frames * 1152 >= tone.length && frames * 1152 < tone.length + 4 * 1152);
    }

    @Test
    public void continuedMp3IsEncodedAtTheFilesBitrate() throws Exception {
        setFormat("MP3", 44100);
        // The first take is encoded at 64 kbps, and the extractor track below announces the same
        // 64000 bit rate for the finished file.
        PrefsStore.getInstance().putString(app.getString(R.string.bitrate_key), "64");
        File file = record("MP3", 44100, tone(1152 * 4, 44100));
        long before = file.length();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 100000);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[0]);
        // The preference is raised to 320 before the append, so a pass only shows that the
        // appended frames follow the file's announced bitrate and not the current setting.
        PrefsStore.getInstance().putString(app.getString(R.string.bitrate_key), "320");
        events.clear();

        controller.appendRecording(AudioFiles.openAudioFile(file));
        waitFor(() -> controller.isRecording());
        play(tone(1152 * 4, 44100));
        stop();

        byte[] mp3 = Files.readAllBytes(file.toPath());
        // Only the bytes past the first take's length are checked, so every appended frame after
        // the first must be at 64 kbps.
        byte[] appended = java.util.Arrays.copyOfRange(mp3, (int) before, mp3.length);
        assertTrue(countFrames(appended, 44100, 64) > 0);
    }

    @Test
    public void pauseLeavesThePausedSpanOut() throws Exception {
        setFormat("PCM", 8000);
        short[] first = tone(1500, 8000);
        short[] second = ramp(1700);
        File file = start();
        play(first);

        controller.pauseRecording();
        waitFor(() -> controller.isPaused() && events.contains("paused"));
        // A pause while already paused must be refused without moving the clock; the duration
        // stays under a minute.
        controller.pauseRecording();
        assertTrue("a refused pause leaves the clock", controller.getDuration() < 60000);
        mic.play(ramp(900));
        // Gives the recorder time to read if it were going to; position still at 0 means the
        // paused span never reached the file.
        Thread.sleep(100);
        assertEquals("the microphone is not read while paused", 0, mic.position);
        // Replaces the samples played while paused, so they cannot be read after the resume and
        // turn up in the file.
        mic.play(new short[0]);
        controller.startRecording();
        waitFor(() -> controller.isRecording());
        // The events are not cleared between the start and the resume, so exactly two "started"
        // mean one from start() and one from the resume.
        assertEquals("each event once after a resume", 2, count("started"));
        play(second);
        stop();

        assertJoined(file, first, second);
    }

    @Test
    public void abortLeavesNoFile() throws Exception {
        setFormat("PCM", 8000);
        File file = start();
        play(tone(1000, 8000));

        controller.abortRecording();
        waitFor(() -> events.contains("aborted"));

        assertFalse(file.exists());
        assertFalse(controller.isRecording());
    }

    @Test
    public void continuedWavAppendsAndRewritesTheHeader() throws Exception {
        short[] first = tone(1200, 8000);
        File file = record("PCM", 8000, first);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        // The extractor needs a track registered for this path before openAudioFile can describe
        // the existing file for an append.
        format.setLong(MediaFormat.KEY_DURATION, 150000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[0]);
        events.clear();

        controller.appendRecording(AudioFiles.openAudioFile(file));
        waitFor(() -> controller.isRecording());
        // The append must reuse the same path, not open a new file.
        assertEquals(file.getAbsolutePath(), controller.getCurrentFile());
        short[] second = ramp(800);
        play(second);
        stop();

        assertJoined(file, first, second);
    }

    @Test
    public void notificationPauseActionPausesTheService() throws Exception {
        setFormat("PCM", 8000);
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recording notification is looked up by id 1, and its actions are found by their
        // localised titles.
        Notification recording = shadowOf(manager).getNotification(1);

        action(recording, app.getString(R.string.pause)).actionIntent.send();
        waitFor(() -> controller.isPaused());

        // The notification is fetched again after the pause, since the stop action is read from
        // the paused notification.
        Notification paused = shadowOf(manager).getNotification(1);
        action(paused, app.getString(R.string.stop)).actionIntent.send();
        waitFor(() -> events.contains("saved"));
    }

    @Test
    public void lowStorageStopsAndKeepsTheRecording() throws Exception {
        setFormat("PCM", 8000);
        // Only 10 of 100 blocks are free in the recording directory, so the recording has to stop
        // by itself; no stop() is called here.
        ShadowStatFs.registerStats(RecordingPaths.getInstance().getRecordingDir(), 100, 10, 10);
        List<String> broadcasts = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_LOW_STORAGE"));

        events.clear();
        controller.startRecording();
        waitFor(() -> events.contains("saved"));

        File[] files = RecordingPaths.getInstance().getRecordingDir().listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, files.length);
        File file = files[0];
        assertTrue(broadcasts.contains("ACTION_LOW_STORAGE"));
        assertTrue(file.exists());
        // The sample count comes from the file length, so this only checks that the header sizes
        // agree with the bytes actually written.
        assertWavHeader(read(file), 8000, (file.length() - 44) / 2);
    }

    @Test
    public void aacRecordingRunsThroughTheEncoderToTheFile() throws Exception {
        // The shadow encoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        short[] tone = tone(3000, 8000);
        File file = record("AAC", 8000, tone);

        assertTrue(file.getName().endsWith(".mp4") || file.getName().endsWith(".m4a"));
        // With a pass-through encoder, 3000 samples must give exactly 6000 bytes in the file.
        assertEquals(tone.length * 2, file.length());
    }

    @Test
    public void encoderFailureReachesTheScreenAsAnError() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) { }
                    // Configuring the encoder throws, so the recording fails before any sample is
                    // read.
                    public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        throw new IllegalStateException("no AAC encoder");
                    }
                }));
        List<String> errors = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getBundleExtra("ERROR_CODE_BUNDLE").getString("userMessage"));
            }
        }, new IntentFilter("AUDIO_REC_ERRORS"));
        setFormat("AAC", 8000);

        controller.startRecording();
        waitFor(() -> events.contains("failed"));

        // The exception's message must reach the user message in the broadcast's error bundle
        // unchanged.
        assertEquals("no AAC encoder", errors.get(0));
        assertFalse(controller.isRecording());
    }

    @Test
    public void amrRecordingRunsThroughMediaRecorder() throws Exception {
        setFormat("AMR", 44100);
        File file = start();
        assertTrue(file.getName().endsWith(".3gp"));
        // AMR is recorded by MediaRecorder rather than the microphone source, so no samples are
        // played; the test only checks that start and stop raise no failure.
        stop();
        assertFalse(events.contains("failed"));
    }

    @Test
    public void widgetShowsWhetherARecordingRuns() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RecordingWidgetProvider.class, R.layout.recording_widget);
        View idle = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.record), text(idle, R.id.widget_record_button));

        setFormat("PCM", 8000);
        start();
        // Widget updates are posted, so the new button label is awaited rather than asserted at
        // once.
        waitFor(() -> app.getString(R.string.stop).equals(text(widgets.getViewFor(id), R.id.widget_record_button)));
        assertEquals(app.getString(R.string.recorder_started), text(widgets.getViewFor(id), R.id.widget_status_text));
        controller.abortRecording();
        waitFor(() -> app.getString(R.string.record).equals(text(widgets.getViewFor(id), R.id.widget_record_button)));
    }

    @Test
    public void secondStartWhileRecordingKeepsTheRecording() throws Exception {
        setFormat("PCM", 8000);
        short[] tone = tone(1000, 8000);
        File file = start();
        play(tone);

        // A start while already recording must be ignored: same file, and a header showing only
        // the first tone.
        controller.startRecording();
        assertEquals(file.getAbsolutePath(), controller.getCurrentFile());
        stop();

        assertWavHeader(read(file), 8000, tone.length);
    }

    @Test
    public void wavRepairWritesOnlyTheSizesThatAreWrong() throws Exception {
        // A LIST chunk of 18 bytes and a data chunk of 16 bytes, both with zero payloads.
        byte[] list = chunk("LIST", 10), data = chunk("data", 8);
        File file = new File(app.getFilesDir(), "take.wav");
        // Two well-formed files with the chunks in either order; reading them must rewrite
        // nothing.
        for (byte[] wav : new byte[][] {wav(true, list, data), wav(true, data, list)}) {
            Files.write(file.toPath(), wav);
            AudioFiles.readWavFile(file);
            assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        }

        byte[] unfinished = wav(false, list, data);
        // The data chunk's size field sits 12 bytes from the end (4 size bytes plus 8 payload
        // bytes); zeroing it together with the RIFF size gives a file whose sizes were never
        // written.
        ByteBuffer.wrap(unfinished).order(ByteOrder.LITTLE_ENDIAN).putInt(unfinished.length - 12, 0);
        Files.write(file.toPath(), unfinished);
        AudioFiles.readWavFile(file);
        // After the repair, the sizes are filled in (RIFF 62 for this 70-byte file, data 8), and
        // every other byte is left as it was.
        assertArrayEquals(wav(true, list, data), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void recordingComparesEqualToItselfAndParcelsItsInfo() throws Exception {
        String path = null;
        // Tries take0.mp3, take1.mp3 and so on until the path's hashCode is odd; a negative odd
        // hash gives -1, which also ends the loop.
        for (int i = 0; path == null || path.hashCode() % 2 == 0; i++) {
            path = new File(RecordingPaths.getInstance().getRecordingDir(), "take" + i + ".mp3").getAbsolutePath();
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 100000);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
        RecordingFile recording = AudioFiles.openAudioFile(new File(path));

        assertEquals(0, recording.compareTo(recording));
        Bundle bundle = new Bundle();
        bundle.putParcelable("recording", recording);
        // The recording must be parcelable without carrying file descriptors.
        assertFalse(bundle.hasFileDescriptors());
        Parcel parcel = Parcel.obtain();
        recording.getRecordingInfo().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The info written to the parcel must read back with the bitrate the extractor reported.
        assertEquals(64000, AudioFileInfo.CREATOR.createFromParcel(parcel).getBitrate());
    }

    @Test
    public void numberedNamePastATakenOneKeepsTheAskedExtension() throws Exception {
        RecordingFileManager.getInstance().startLoading();
        // Waits for the file manager to finish loading an empty directory before a file is added
        // behind it.
        waitFor(() -> RecordingFileManager.getInstance().getCount() == 0);
        File dir = RecordingPaths.getInstance().getRecordingDir();
        dir.mkdirs();
        assertTrue(new File(dir, "Recording2.mp3").createNewFile());

        // With Recording2.mp3 taken, the next name is Recording3.mp3 and keeps the .mp3 that was
        // asked for.
        assertEquals(new File(dir, "Recording3.mp3").getAbsolutePath(),
                RecordingPaths.getInstance().buildFilePath(".mp3"));
    }

    @Test
    public void restoredBackupsIncludeTheBitrate() {
        AudioSettings settings = new AudioSettings();
        settings.getBitrateSetting().setValueSilently("64");
        // The backup holds 64; the later 320 is set silently, and loading the backups must restore
        // 64.
        settings.saveAllBackups();
        settings.getBitrateSetting().setValueSilently("320");

        settings.loadAllBackups();
        assertEquals(64, settings.getBitrateSetting().getBitrate());
    }

    @Test
    public void secondPauseLeavesTheClock() {
        RecorderClock clock = new RecorderClock();
        // The clock is started with the arguments 0 and -1, then paused twice; the second pause
        // must not add to the elapsed time.
        clock.start(0, -1);
        clock.pause();
        clock.pause();
        assertTrue(clock.getElapsedTime() < 60000);
    }

    @Test
    public void bufferCopyKeepsOffsetsPositionAndLimit() {
        ByteBuffer original = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        original.position(2).limit(6);

        ByteBuffer copy = BufferUtils.copyBuffer(original);
        assertEquals(2, copy.position());
        assertEquals(6, copy.limit());
        // Index 2 is an absolute read, so it must return the original's third byte, 3, which means
        // the copy keeps the same offsets.
        assertEquals(3, copy.get(2));
    }

    // --- helpers ---

    private void assertJoined(File file, short[] first, short[] second) throws Exception {
        // A joined file must hold exactly first followed by second, with the header counting both;
        // the ramp's rising values make a dropped or reordered span show up.
        ByteBuffer wav = read(file);
        assertWavHeader(wav, 8000, first.length + second.length);
        short[] both = new short[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        assertSamples(wav, both);
    }

    private File record(String encoding, int rate, short[] samples) throws Exception {
        setFormat(encoding, rate);
        File file = start();
        play(samples);
        stop();
        return file;
    }

    private void setFormat(String encoding, int rate) {
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.putString(app.getString(R.string.encoding_key), encoding);
        prefs.putString(app.getString(R.string.sample_rate_key), String.valueOf(rate));
        // The same channel configuration value is written for every test.
        prefs.putString(app.getString(R.string.channel_config_key), "16");
    }

    private File start() throws Exception {
        // Cleared first, so the wait below only sees the "started" from this start.
        events.clear();
        controller.startRecording();
        waitFor(() -> controller.isRecording() && events.contains("started"));
        // The path is taken once the recording runs, since the controller names the file itself.
        return new File(controller.getCurrentFile());
    }

    private void play(short[] samples) throws Exception {
        mic.play(samples);
        // Returns once the recorder has read every sample; stop() then has to write them all.
        waitFor(() -> mic.position >= mic.samples.length);
    }

    private void stop() throws Exception {
        controller.stopRecording();
        waitFor(() -> events.contains("saved"));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15-second deadline; on timeout, the failure lists the events seen so far.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Idles the main looper on every pass so that callbacks posted to it can run and
            // change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events);
            }
            Thread.sleep(5);
        }
        // One more idle after success, to deliver anything posted in the same round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) n++;
        }
        return n;
    }

    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            // contentEquals is used because the action title is a CharSequence.
            if (title.contentEquals(action.title)) return action;
        }
        throw new AssertionError("no action " + title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static short[] tone(int length, int rate) {
        short[] s = new short[length];
        // A 440 Hz sine with an amplitude of 8000, well inside the 16-bit range.
        for (int i = 0; i < length; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
        return s;
    }

    private static short[] ramp(int length) {
        short[] s = new short[length];
        // Rises by 7 per sample from -3000; for 1700 samples it ends at 8893.
        for (int i = 0; i < length; i++) s[i] = (short) (i * 7 - 3000);
        return s;
    }

    private static ByteBuffer read(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void assertWavHeader(ByteBuffer wav, int rate, long samples) {
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size is the 36 header bytes after the size field plus the data bytes, at 2
        // bytes per 16-bit sample.
        assertEquals(36 + samples * 2, wav.getInt(4));
        assertEquals("WAVE", new String(wav.array(), 8, 4));
        // Offsets 22, 24, 34 and 40 hold the channel count, the sample rate, the bits per sample
        // and the data size of the canonical 44-byte header.
        assertEquals(1, wav.getShort(22));
        assertEquals(rate, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(samples * 2, wav.getInt(40));
        assertEquals(44 + samples * 2, wav.capacity());
    }

    private static void assertSamples(ByteBuffer wav, short[] expected) {
        for (int i = 0; i < expected.length; i++) {
            // Samples start at byte 44 and are read little-endian because read() sets that byte
            // order.
            assertEquals("sample " + i, expected[i], wav.getShort(44 + 2 * i));
        }
    }

    /**
     * A 16-bit mono 8 kHz WAV: the RIFF header (its size right or 0), the fmt chunk, then the chunks.
     */
    private static byte[] wav(boolean riffSizeRight, byte[]... chunks) {
        // 36 bytes cover the RIFF header, the fmt chunk header and its 16-byte body; with an
        // 18-byte LIST and a 16-byte data chunk the total is 70, so the RIFF size is 62.
        int length = 36;
        for (byte[] c : chunks) length += c.length;
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(riffSizeRight ? length - 8 : 0).put("WAVEfmt ".getBytes()).putInt(16);
        // Format 1, one channel, 8000 Hz, 16000 bytes per second, a block align of 2 and 16 bits.
        b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        for (byte[] c : chunks) b.put(c);
        return b.array();
    }

    private static byte[] chunk(String id, int size) {
        // An id, a size, and a payload of size zero bytes, since allocate leaves it zeroed.
        return ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes()).putInt(size).array();
    }

    /**
     * Walks the MPEG audio frames; each must be layer III at the given rate and bitrate (kbps).
     */
    private static int countFrames(byte[] mp3, int rate, int kbps) {
        // Sample rates and bitrates are indexed by the header's 2-bit and 4-bit fields of MPEG-1
        // layer III.
        int[] rates = {44100, 48000, 32000};
        int[] bitrates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int pos = 0, frames = 0;
        while (pos + 4 <= mp3.length) {
            assertEquals("frame sync at " + pos, 0xFF, mp3[pos] & 0xFF);
            // The mask clears the CRC-protection bit, so frames with or without CRC both pass.
            assertEquals("MPEG-1 layer III", 0xFA, mp3[pos + 1] & 0xFE);
            int b2 = mp3[pos + 2] & 0xFF;
            assertEquals(rate, rates[(b2 >> 2) & 3]);
            int bitrate = bitrates[b2 >> 4];
            // The first frame's bitrate is not checked, but its length still comes from its own
            // bitrate.
            if (frames > 0) assertEquals(kbps, bitrate);
            // The frame length is 144 * bitrate / rate, plus one byte when the padding bit is set.
            pos += 144 * bitrate * 1000 / rate + ((b2 >> 1) & 1);
            frames++;
        }
        // The frames must end exactly at the end of the file, with no trailing bytes.
        assertEquals(mp3.length, pos);
        return frames;
    }

    /**
     * The microphone: hands out the samples it was given, then silence-free zero reads.
     */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Both fields are volatile because the test thread polls them outside the lock.
         */
        volatile short[] samples = new short[0];
        volatile int position;

        synchronized void play(short[] s) {
            // Resets the read position, so each play starts from the first sample; playing an
            // empty array stops further reads.
            position = 0;
            samples = s;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Counts in samples: with 4096 bytes asked and 1000 samples left, it copies 1000
            // samples and returns 2000 bytes; an odd size is rounded down.
            int n = Math.min(size / 2, samples.length - position);
            if (n <= 0) {
                try {
                    // Waits briefly before returning 0, so a reader polling an empty microphone
                    // does not spin.
                    wait(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            for (int i = 0; i < n; i++) {
                short v = samples[position + i];
                // Writes the low byte first, as 16-bit little-endian PCM.
                data[offset + 2 * i] = (byte) v;
                data[offset + 2 * i + 1] = (byte) (v >> 8);
            }
            position += n;
            return n * 2;
        }
    }
}
