package audiorec.com.gui.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecuiShotTmp extends RecorderScreenTest {
    @Test
    public void shot() throws Exception {
        java.lang.reflect.Method m = RecorderScreenTest.class.getDeclaredMethod("startScreen", boolean.class);
        m.setAccessible(true);
        m.invoke(this, true);
        java.lang.reflect.Field f = RecorderScreenTest.class.getDeclaredField("activity");
        f.setAccessible(true);
        android.app.Activity a = (android.app.Activity) f.get(this);
        save(a, "/tmp/recui-idle.png");
        java.lang.reflect.Method s = RecorderScreenTest.class.getDeclaredMethod("startRecording");
        s.setAccessible(true);
        s.invoke(this);
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50); }
        save(a, "/tmp/recui-rec.png");
    }
    private void save(android.app.Activity a, String p) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(p)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
