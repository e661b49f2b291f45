/*
 * Drives full screen through the view's system UI visibility flags. The constructor builds
 * showFlags, hideFlags and toggleMask from the flags bits. showSystemUi installs the listener and
 * applies showFlags, while hideSystemUi only applies hideFlags, so changes are reported only after
 * showSystemUi has run once. Before Jelly Bean, the listener also hides or shows the action bar
 * and FLAG_FULLSCREEN by hand.
 */
package audiorec.com.gui.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiFullScreenHelper extends LegacyFullScreenHelper {

    private View.OnSystemUiVisibilityChangeListener listener =
            new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int vis) {
                    // Any masked bit set counts as hidden. For example, with bit 2 of flags set, a
                    // change with HIDE_NAVIGATION on lands here even when LOW_PROFILE is off.
                    if ((vis & toggleMask) != 0) {

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            if (activity.getActionBar() != null)
                                activity.getActionBar().hide();
                            activity.getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        visibilityListener.onVisibilityChanged(false);
                        systemUiVisible = false;
                    } else {
                        // Reapplying showFlags puts the layout flags back after the system clears
                        // the hide bits, for example when a touch clears HIDE_NAVIGATION.
                        view.setSystemUiVisibility(showFlags);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            if (activity.getActionBar() != null)
                                activity.getActionBar().show();
                            activity.getWindow().setFlags(
                                    0,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        visibilityListener.onVisibilityChanged(true);
                        systemUiVisible = true;
                    }
                }
            };
    /**
     * Holds the state last reported to the listener.
     */
    private boolean systemUiVisible;
    private int showFlags = 0;
    /**
     * Low profile is always part of hiding and of the mask, so dimming alone already counts as
     * hidden.
     */
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int toggleMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected SystemUiFullScreenHelper(Activity activity, View view, int flags) {
        super(activity, view, flags);

        // flag 2: hide the status bar
        if ((this.flags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // The mask 6 tests the bits worth 2 and 4, so bit 2 alone also hides the navigation bar
        // along with the status bar.
        if ((this.flags & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            toggleMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void showSystemUi() {
        // Installs the listener, then applies the show flags; the listener hears of the change.
        view.setOnSystemUiVisibilityChangeListener(listener);
        view.setSystemUiVisibility(showFlags);
    }

    @Override
    public void hideSystemUi() {
        view.setSystemUiVisibility(hideFlags);
    }

}
