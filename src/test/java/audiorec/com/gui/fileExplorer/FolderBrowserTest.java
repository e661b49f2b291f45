/*
 * Drives ARFileExplorerActivity against real folders under the app's files directory, with storage
 * permissions granted and dirs_key pointing at the old folder. Listing, loading and moving
 * complete asynchronously, so each step waits with waitFor. waitFor sleeps and drains the main
 * looper until a condition holds. A receiver keeps every folder-changed and files-loaded broadcast
 * in heard. loads() counts the load broadcasts to tell when a fresh RecordingFileManager load has
 * finished.
 */
package audiorec.com.gui.fileExplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.PrefsReset;
import app.core.PrefsStore;
import app.notifications.RecordingFileManager;

import com.audioRec.pro2.R;

/** The recordings-folder browser opened from the drawer: it saves the chosen folder itself. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

    private Application app;
    private PrefsStore prefs;
    private File oldDir;
    private File newDir;
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PrefsReset.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File base = new File(app.getFilesDir(), "browse");
        oldDir = new File(base, "old");
        newDir = new File(base, "new");
        // Each folder gets one known subfolder, sub or inner, so a listing can be recognised by
        // waiting for that name.
        assertTrue(new File(oldDir, "sub").mkdirs() && new File(newDir, "inner").mkdirs());
        prefs.putString(app.getString(R.string.dirs_key), oldDir.getAbsolutePath());
        // One receiver, registered for both actions, keeps all broadcasts in arrival order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ACTION_FILES_FOLDER_CHANGED"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("ACTION_FILES_LOADED"));
    }

    static void waitFor(BooleanSupplier condition) {
        // Makes at most 500 tries with a 10 ms sleep each, about 5 seconds in all. Idling after
        // each sleep runs work posted back to the main thread. The closing assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void writeWav(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 1044 zero bytes; in the first test RecordingFileManager lists such a file as
            // one recording.
            out.write(new byte[1044]);
        }
    }

    private int loads() {
        int count = 0;
        for (Intent intent : heard) {
            if ("ACTION_FILES_LOADED".equals(intent.getAction())) count++;
        }
        return count;
    }

    private void loadRecordings() {
        // The count is taken before startLoading, so only a load that ends afterwards satisfies
        // the wait.
        int before = loads();
        RecordingFileManager.getInstance().startLoading();
        waitFor(() -> loads() > before);
    }

    private ARFileExplorerActivity openBrowser() {
        // Opens the browser at oldDir with SET_RESULT_FOR_PARENT false; the tests below check that
        // the browser then saves the chosen folder itself.
        Intent intent = new Intent(app, ARFileExplorerActivity.class)
                .putExtra("SET_RESULT_FOR_PARENT", false)
                .putExtra("StartPathKey", oldDir.getAbsolutePath());
        return Robolectric.buildActivity(ARFileExplorerActivity.class, intent).setup().get();
    }

    /**
     * Returns -1 when no listed FileEntry has that name; the waits use it as their readiness
     * check.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileEntry) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    /** From the start folder: up to the parent, then into the new folder, then "select". */
    private void chooseNewFolder(ARFileExplorerActivity activity) {
        ListView list = activity.findViewById(R.id.current_folder_listview);
        // Waiting for sub confirms oldDir is listed. The return image then shows base, where new
        // appears, and inner confirms newDir is open before select.
        waitFor(() -> indexOf(list, "sub") >= 0);
        activity.findViewById(R.id.return_imageview).performClick();
        waitFor(() -> indexOf(list, "new") >= 0);
        int row = indexOf(list, "new");
        list.performItemClick(null, row, row);
        waitFor(() -> indexOf(list, "inner") >= 0);
        shadowOf(activity).clickMenuItem(R.id.select_menu_item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingAFolderSetsItAndReloadsTheList() throws IOException {
        // Recordings load while oldDir is still empty, and take.wav is written to newDir only
        // afterwards. The count taken before selecting lets the wait catch the reload that follows
        // the change.
        loadRecordings();
        writeWav(new File(newDir, "take.wav"));
        ARFileExplorerActivity activity = openBrowser();
        int before = loads();

        chooseNewFolder(activity);
        waitFor(() -> loads() > before);

        assertEquals(newDir.getAbsolutePath(), prefs.getString(app.getString(R.string.dirs_key), ""));
        assertTrue(activity.isFinishing());
        // The folder-changed broadcast carries both the new and the old path.
        Intent changed = heard.stream().filter(i -> "ACTION_FILES_FOLDER_CHANGED".equals(i.getAction())).findFirst().get();
        assertEquals(newDir.getAbsolutePath(), changed.getStringExtra("new_files_folder_path"));
        assertEquals(oldDir.getAbsolutePath(), changed.getStringExtra("old_files_folder_path"));
        // The reload after the change lists only newDir's take.wav.
        assertEquals(1, RecordingFileManager.getInstance().getFileList().size());
        assertEquals(new File(newDir, "take.wav").getAbsolutePath(), RecordingFileManager.getInstance().getFileList().get(0).getPath());
    }

    @Test
    public void newFolderIsCreatedInTheShownFolder() {
        ARFileExplorerActivity activity = openBrowser();
        ListView list = activity.findViewById(R.id.current_folder_listview);
        waitFor(() -> indexOf(list, "sub") >= 0);

        // The add button opens new_folder_dialog. The name typed in its rename field is created
        // inside the folder being shown, oldDir.
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("new_folder_dialog")).getDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.rename_editText)).setText("takes");
        dialog.findViewById(R.id.positive_button).performClick();

        waitFor(() -> indexOf(list, "takes") >= 0);
        assertTrue(new File(oldDir, "takes").isDirectory());
    }

    @Test
    public void movingRecordingsMovesTheFiles() throws IOException {
        // Here oldDir holds a recording when it is loaded, and selecting newDir brings up
        // moving_files_dialog.
        writeWav(new File(oldDir, "take.wav"));
        loadRecordings();
        ARFileExplorerActivity activity = openBrowser();

        chooseNewFolder(activity);
        MoveRecordingsDialog dialog = (MoveRecordingsDialog) activity.getSupportFragmentManager().findFragmentByTag("moving_files_dialog");
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        // The move finishes asynchronously; the wait ends when the file exists in newDir and
        // isMoving reports false.
        waitFor(() -> new File(newDir, "take.wav").exists() && !RecordingFileManager.getInstance().isMoving());
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button is pressed only after the move. The test then expects the old file
        // gone, the new path saved and the browser finishing.
        dialog.getDialog().findViewById(R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(oldDir, "take.wav").exists());
        assertEquals(newDir.getAbsolutePath(), prefs.getString(app.getString(R.string.dirs_key), ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterARotationTheMoveStartsFromTheRecordingFolder() throws IOException {
        writeWav(new File(oldDir, "take.wav"));
        loadRecordings();
        ActivityController<ARFileExplorerActivity> controller = Robolectric.buildActivity(ARFileExplorerActivity.class,
                new Intent(app, ARFileExplorerActivity.class).putExtra("SET_RESULT_FOR_PARENT", false)
                        .putExtra("StartPathKey", oldDir.getAbsolutePath())).setup();
        ListView list = controller.get().findViewById(R.id.current_folder_listview);
        waitFor(() -> indexOf(list, "sub") >= 0);
        // The listing does not show take.wav, even though oldDir holds it.
        assertEquals(-1, indexOf(list, "take.wav"));
        controller.get().findViewById(R.id.return_imageview).performClick();
        waitFor(() -> indexOf(list, "new") >= 0);
        list.performItemClick(null, indexOf(list, "new"), indexOf(list, "new"));
        waitFor(() -> indexOf(list, "inner") >= 0);

        // recreate() rebuilds the activity as a rotation would; the new activity must reopen
        // newDir, which the wait for inner confirms.
        ARFileExplorerActivity activity = controller.recreate().get();
        ListView shown = activity.findViewById(R.id.current_folder_listview);
        waitFor(() -> indexOf(shown, "inner") >= 0);
        shadowOf(activity).clickMenuItem(R.id.select_menu_item);
        shadowOf(Looper.getMainLooper()).idle();

        MoveRecordingsDialog dialog = (MoveRecordingsDialog) activity.getSupportFragmentManager().findFragmentByTag("moving_files_dialog");
        // The dialog's arguments must name oldDir, the recording folder, as the source, even
        // though the browser had moved away from it before the rebuild.
        assertEquals(oldDir.getAbsolutePath(), dialog.getArguments().getString("old_folder_path"));
        assertEquals(newDir.getAbsolutePath(), dialog.getArguments().getString("new_folder_path"));
    }
}
