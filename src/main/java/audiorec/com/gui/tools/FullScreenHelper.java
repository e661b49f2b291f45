/*
 * Abstracts showing and hiding the system UI around an activity's view. The factory picks
 * SystemUiFullScreenHelper from Honeycomb on and LegacyFullScreenHelper before it. Subclasses read
 * the shared activity, view and flags bit field, and report each change through
 * visibilityListener. That listener starts as a shared no-op, so it can be called without a null
 * check.
 */
package audiorec.com.gui.tools;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullScreenHelper {

    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
        }
    };
    protected VisibilityListener visibilityListener = noOpListener;
    protected Activity activity;
    protected View view;
    protected int flags;

    protected FullScreenHelper(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    public static FullScreenHelper create(Activity activity, View view,
                                          int flags) {
        FullScreenHelper helper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            helper = new SystemUiFullScreenHelper(activity, view, flags);
        else
            helper = new LegacyFullScreenHelper(activity, view, flags);
        return helper;
    }

    public abstract void showSystemUi();

    public abstract void hideSystemUi();

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }
}
