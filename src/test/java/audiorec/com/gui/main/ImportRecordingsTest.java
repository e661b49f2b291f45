/*
 * Checks that a file handed back by the system picker is copied byte for byte into the recordings
 * folder. Setup grants storage permissions, points the recordings-directory key at a fresh folder,
 * and writes a 5000-byte source file in the cache directory. The picker's result is fed to
 * onActivityResult directly; the copy finishes off the test thread, so the test polls for it.
 */
package audiorec.com.gui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.core.PrefsReset;

import com.audioRec.pro2.R;

/** Import: the file the system picker hands back (request 3) is copied into the recordings folder. */
@RunWith(RobolectricTestRunner.class)
public class ImportRecordingsTest {

    @Test
    public void aPickedFileIsCopiedIntoTheRecordingsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // bindService calls for the media browser service action return false, so the activity's
        // attempt to bind that service is refused.
        shadowOf(app).declareActionUnbindable("android.media.browse.MediaBrowserService");
        File recordings = new File(app.getFilesDir(), "recs");
        assertTrue(recordings.mkdirs());
        PrefsReset.reset().putString(app.getString(R.string.dirs_key), recordings.getAbsolutePath());
        File picked = new File(app.getCacheDir(), "song.mp3");
        byte[] content = new byte[5000];
        // The cast wraps every 256 bytes, so the content is not uniform and a copy with misplaced
        // bytes fails the comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(content);
        }

        AudioRecActivity activity = Robolectric.buildActivity(AudioRecActivity.class).setup().get();
        // Request code 3 with RESULT_OK and a file Uri as data, as the import picker started from
        // the drawer would return.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File copy = new File(recordings, "song.mp3");
        // Waits up to about 5 s until the copy exists and has the full length, so a partly written
        // file is not read.
        for (int i = 0; i < 500 && !(copy.exists() && copy.length() == content.length); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }
}
