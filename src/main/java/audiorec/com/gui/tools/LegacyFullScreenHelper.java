/*
 * Toggles full screen through window flags and tells the listener after each call. The factory
 * uses it before Honeycomb, and it is also the base of the newer helper. Bit 2 of flags controls
 * FLAG_FULLSCREEN, and when bit 1 is clear, showing also sets the in-screen and no-limits layout
 * flags.
 */
package audiorec.com.gui.tools;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullScreenHelper extends FullScreenHelper {

    protected LegacyFullScreenHelper(Activity activity, View view, int flags) {
        super(activity, view, flags);
    }

    @Override
    public void hideSystemUi() {
        // flag 2: hide the status bar
        if ((flags & 2) != 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The listener hears false even when bit 2 is clear and no window flag changed.
        visibilityListener.onVisibilityChanged(false);
    }

    @Override
    public void showSystemUi() {
        // setFlags with the same value and mask turns on both layout flags, and they are never
        // cleared here.
        if ((flags & 1) == 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // Undoes hideSystemUi: the status bar comes back and the listener is told visible.
        if ((flags & 2) != 0) {
            // A value of 0 with the FLAG_FULLSCREEN mask clears just that flag and leaves the
            // other window flags untouched.
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        visibilityListener.onVisibilityChanged(true);
    }

}
