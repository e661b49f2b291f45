/*
 * Drives the trim screen end to end under Robolectric, checking its output against slices of a
 * known source. Each test writes a four-second 8 kHz WAV whose sample values count up, marks a
 * range on the range bar and picks keep or remove. It then taps trim, waits until the recordings
 * list holds the output, and compares the output's bytes with slices of the source. Because every
 * sample equals its own index, a byte slice taken from data pins down exactly which seconds
 * survived. One test turns the screen while the overwrite question is open, and one calls the trim
 * manager directly to see a full removal fail exactly once.
 */
package audiorec.com.gui.playback;

import static audiorec.com.gui.playback.PlaybackTestSupport.concat;
import static audiorec.com.gui.playback.PlaybackTestSupport.waitFor;
import static audiorec.com.gui.playback.PlaybackTestSupport.wav;
import static audiorec.com.gui.playback.PlaybackTestSupport.wavHeader;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.widget.EditText;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.PrefsReset;
import app.notifications.AudioFiles;
import app.notifications.RecordingFileManager;
import audiorec.com.gui.playback.trim.PlayerRangeBar;
import audiorec.com.gui.playback.trim.TrimActivity;
import audiorec.com.gui.playback.trim.TrimDialogFragment;
import audiorec.com.gui.playback.trim.TrimInfo;
import audiorec.com.gui.playback.trim.TrimManager;
import audiorec.com.gui.tools.ProgressCallback;

import com.audioRec.pro2.R;

/** Trim: the trim screen cuts a recording to the marked seconds, or cuts them out, into a new listed file. */
@RunWith(RobolectricTestRunner.class)
public class TrimTest {

    /**
     * Samples per second; one second of 16-bit mono audio is 2 * RATE bytes, which is why the
     * expected slices start and end at multiples of 2 * RATE.
     */
    private static final int RATE = 8000;
    private Application app;
    private File dir;
    /**
     * Raw little-endian PCM bytes of take.wav without its header, from which every expected output
     * is built.
     */
    private byte[] data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dir = new File(app.getFilesDir(), "recs");
        // mkdirs must return true, so the folder is new for each test and holds only what that
        // test writes.
        assertTrue(dir.mkdirs());
        PrefsReset.reset().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        // Four seconds whose samples count up, so every byte tells where it came from.
        short[] samples = new short[4 * RATE];
        // The largest index, 31,999, still fits in a short, so no value wraps and each sample is
        // unique.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) i;
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) bytes.putShort(s);
        data = bytes.array();
        wav(new File(dir, "take.wav"), RATE, samples);
    }

    /** Marks seconds 1 to 3 of the source on the trim screen and trims it to "cut". */
    private File trim(File source, boolean removeSelection, String extension) throws Exception {
        // Seconds 1 to 3 of a four-second file leave one second on each side, so keeping and
        // removing give outputs of equal length.
        return trim(source, removeSelection, extension, 1, 3);
    }

    /**
     * Opens TrimActivity on the source, sets the range in whole seconds, names the output cut and
     * presses trim, returning once the recordings list holds the output path so callers can read
     * the file straight away.
     */
    private File trim(File source, boolean removeSelection, String extension, int from, int to) throws Exception {
        Intent intent = new Intent(app, TrimActivity.class).putExtra("file_path", AudioFiles.openAudioFile(source));
        TrimActivity activity = Robolectric.buildActivity(TrimActivity.class, intent).setup().get();
        PlayerRangeBar bar = activity.findViewById(R.id.range_bar);
        // Five ticks match the marks 0 to 4 of a four-second recording, so the bar knows the
        // duration before the range is set.
        waitFor(() -> bar.getTickCount() == 5);
        bar.setLeftProgress(from);
        bar.setRightProgress(to);
        ((EditText) activity.findViewById(R.id.trimmedFileName_editText)).setText("cut");
        // Checking this radio button makes the selection the part to cut out rather than the part
        // to keep.
        if (removeSelection) ((RadioButton) activity.findViewById(R.id.keepUnselectedArea_radioButton)).setChecked(true);
        activity.findViewById(R.id.trim_button).performClick();
        File out = new File(dir, "cut" + extension);
        waitFor(() -> RecordingFileManager.getInstance().findByPath(out.getAbsolutePath()) != null);
        return out;
    }

    @Test
    public void keepsExactlyTheSelectedSamplesWithARightHeader() throws Exception {
        File out = trim(new File(dir, "take.wav"), false, ".wav");
        // Seconds 1 to 3 are bytes 16,000 to 48,000 (2 bytes × 8,000 samples per second), so
        // 32,000 bytes follow a header that must declare exactly that length.
        byte[] kept = Arrays.copyOfRange(data, 2 * RATE, 6 * RATE);
        assertArrayEquals(concat(wavHeader(RATE, kept.length), kept), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void removingTheSelectionKeepsTheRest() throws Exception {
        File out = trim(new File(dir, "take.wav"), true, ".wav");
        // Cutting seconds 1 to 3 leaves bytes 0 to 16,000 and 48,000 to 64,000, joined with no gap
        // into 32,000 bytes.
        byte[] rest = concat(Arrays.copyOfRange(data, 0, 2 * RATE), Arrays.copyOfRange(data, 6 * RATE, 8 * RATE));
        assertArrayEquals(concat(wavHeader(RATE, rest.length), rest), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void removingASelectionAtTheStartKeepsEverySecondAfterIt() throws Exception {
        File out = trim(new File(dir, "take.wav"), true, ".wav", 0, 1);
        // Removing seconds 0 to 1 keeps bytes 16,000 to 64,000, the last three seconds.
        byte[] rest = Arrays.copyOfRange(data, 2 * RATE, 8 * RATE);
        assertArrayEquals(concat(wavHeader(RATE, rest.length), rest), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void anMp3GoesThroughTheExtractorToAFile() throws Exception {
        File mp3 = new File(dir, "song.mp3");
        // The first 3,000 bytes of the PCM data become both the MP3 file's content and the
        // extractor's single track.
        byte[] frames = Arrays.copyOf(data, 3000);
        try (FileOutputStream os = new FileOutputStream(mp3)) {
            os.write(frames);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        // The extractor's 4,000,000 µs and the player's 4,000 ms both give four seconds, so the
        // bar again gets five ticks and the 1-to-3 range applies.
        format.setLong(MediaFormat.KEY_DURATION, 4_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getAbsolutePath()), format, frames);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));

        File out = trim(mp3, false, ".mp3");
        // The expected output is the track's bytes exactly, with no WAV header added.
        assertArrayEquals(frames, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aTurnWhileAskingToOverwriteAsksAgainAndTrims() throws Exception {
        File out = new File(dir, "cut.wav");
        // A one-byte file already named cut.wav makes the trim ask before overwriting it.
        Files.write(out.toPath(), new byte[]{1});
        Intent intent = new Intent(app, TrimActivity.class)
                .putExtra("file_path", AudioFiles.openAudioFile(new File(dir, "take.wav")));
        ActivityController<TrimActivity> screen = Robolectric.buildActivity(TrimActivity.class, intent).setup();
        PlayerRangeBar bar = screen.get().findViewById(R.id.range_bar);
        waitFor(() -> bar.getTickCount() == 5);
        bar.setLeftProgress(1);
        bar.setRightProgress(3);
        ((EditText) screen.get().findViewById(R.id.trimmedFileName_editText)).setText("cut");
        screen.get().findViewById(R.id.trim_button).performClick();
        // Idling lets the overwrite question appear before the activity is recreated.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Recreating the activity, as a rotation does, must keep the dialog under the tag
        // trim_dialog with its confirm button visible.
        screen.recreate();
        TrimDialogFragment dialog = (TrimDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("trim_dialog");
        View confirm = dialog.getDialog().findViewById(R.id.positive_button);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        waitFor(() -> RecordingFileManager.getInstance().findByPath(out.getAbsolutePath()) != null);
        byte[] kept = Arrays.copyOfRange(data, 2 * RATE, 6 * RATE);
        // Confirming replaces the one-byte file with seconds 1 to 3 and a matching header.
        assertArrayEquals(concat(wavHeader(RATE, kept.length), kept), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void removingTheWholeFileFailsOnce() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        TrimInfo info = new TrimInfo();
        info.audioFile = AudioFiles.openAudioFile(new File(dir, "take.wav"));
        info.outputPath = new File(dir, "cut.wav").getAbsolutePath();
        // With the end at the full 4,000 ms, the start left at its default and the rest kept,
        // nothing would remain, so the trim must report an error.
        info.endMillis = 4000;
        info.keepUnselected = true;
        TrimManager.getInstance().trim(info, new ProgressCallback() {
            @Override public void onError() { failures.incrementAndGet(); }
            @Override public void onProgress(double progress) { }
            @Override public void onCancel() { }
            @Override public void onFinish() { }
        });
        waitFor(() -> failures.get() > 0);
        // The pause gives a second error report time to arrive, so a repeated report fails the
        // count of one.
        Thread.sleep(300);
        assertEquals(1, failures.get());
    }
}
