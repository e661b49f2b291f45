/*
 * Checks that the file-selection screen returns the absolute paths of the recordings the user
 * picks. The test writes two files into a new folder and points the recordings-directory
 * preference at it. It starts the shared loader and waits for its "files loaded" broadcast before
 * building the activity, so the list has entries to show. It then lays the list out until both
 * rows exist, selects them with real touch events, triggers the action mode's select item, and
 * reads the result the shadow activity recorded.
 */
package audiorec.com.gui.fileSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.core.PrefsReset;
import app.notifications.RecordingFileManager;

import com.audioRec.pro2.R;

/** Export: the picker opened from the drawer returns the chosen recordings' paths. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectionActivityTest {

    /**
     * Polls up to 500 times, sleeping 10 ms and running queued main-looper tasks on each pass, so
     * broadcasts and results posted from other threads get delivered; after about 5 s the final
     * assert fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends a down and an up at the row's centre through the list itself, so its own touch
     * handling tells a click from a long press.
     */
    private static void press(RecyclerView list, View row, boolean longPress) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for the long-press timeout plus 100 ms lets the posted long-press check fire; 50
        // ms stays under the timeout and counts as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
        long up = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click the up event posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu of the action mode that the selection started. */
    private static ActionMenuView findModeMenu(View view) {
        // Depth-first search from the given view; the first ActionMenuView whose menu holds the
        // select item wins, and any other ActionMenuView in the window, whose menu lacks it, is
        // passed over.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.select) != null) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = findModeMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void selectedRecordingsAreReturnedAsTheirPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(app.getFilesDir(), "recs");
        // mkdirs returns false if the folder already exists, so this also asserts a fresh files
        // directory.
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"alpha.wav", "beta.wav"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[1044]);
            }
        }
        // Clears stored preferences and sets the recordings-directory key, so the loader scans
        // this folder.
        PrefsReset.reset().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        AtomicInteger loads = new AtomicInteger();
        // Registered before startLoading, so the broadcast cannot go out before anyone listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.incrementAndGet();
            }
        }, new IntentFilter("ACTION_FILES_LOADED"));
        RecordingFileManager.getInstance().startLoading();
        waitFor(() -> loads.get() > 0);

        FileSelectionActivity activity = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.fileSelectionRecycler);
        // RecyclerView attaches row views only during layout, so each poll measures it at exactly
        // 480 by 800 and lays it out, until both rows are attached.
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 2;
        });
        // Long press on the first row starts the selection, a tap adds the second, "select" in its menu returns both.
        press(list, list.getChildAt(0), true);
        press(list, list.getChildAt(1), false);
        // The action mode's menu is searched from the decor view, because it is not inside the
        // activity's content view.
        ActionMenuView modeMenu = findModeMenu(activity.getWindow().getDecorView());
        modeMenu.getMenu().performIdentifierAction(R.id.select, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the paths as a CharSequence list under "selected_keys"; they are
        // sorted before comparing, so the order of selection does not matter, and the expected
        // list is already in sorted order.
        ArrayList<CharSequence> paths = shadowOf(activity).getResultIntent().getCharSequenceArrayListExtra("selected_keys");
        ArrayList<String> expected = new ArrayList<>();
        for (String name : new String[]{"alpha.wav", "beta.wav"}) {
            expected.add(new File(dir, name).getAbsolutePath());
        }
        ArrayList<String> got = new ArrayList<>();
        for (CharSequence path : paths) got.add(path.toString());
        java.util.Collections.sort(got);
        assertEquals(expected, got);
        assertTrue(activity.isFinishing());
    }
}
