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
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.core.PrefsReset;
import app.notifications.RecordingFileManager;

import com.audioRec.pro2.R;

/** Export: the picker opened from the drawer returns the chosen recordings' paths. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectionActivityTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tappingARecordingReturnsItsPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(app.getFilesDir(), "recs");
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"alpha.wav", "beta.wav"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[1044]);
            }
        }
        PrefsReset.reset().putString(app.getString(R.string.dirs_key), dir.getAbsolutePath());
        AtomicInteger loads = new AtomicInteger();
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
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 2;
        });
        View first = list.getChildAt(0);
        String name = ((android.widget.TextView) first.findViewById(R.id.fileNameTextView)).getText().toString();
        first.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<CharSequence> paths = shadowOf(activity).getResultIntent().getCharSequenceArrayListExtra("selected_keys");
        assertEquals(1, paths.size());
        assertEquals(new File(dir, name + ".wav").getAbsolutePath(), paths.get(0).toString());
        assertTrue(activity.isFinishing());
    }
}
