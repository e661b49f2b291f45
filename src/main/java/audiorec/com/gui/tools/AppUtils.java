/*
 * Holds stateless UI helpers used across screens, for permissions, navigation to the store and
 * system settings, popup menus, layout geometry and theme lookups. None keeps fields of its own.
 * The append helper reads and writes a shared preference and consults the RecordingController
 * singleton before it shows its dialog.
 */
package audiorec.com.gui.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.PrefsStore;
import app.recorder.ErrorReport;
import app.dialogs.ContinueRecordingDialog;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.recorder.RecordingController;

import com.audioRec.pro2.R;

public class AppUtils {

    /**
     * Every permission must be granted for a true result. An empty list returns true.
     */
    public static boolean hasPermissions(final Context context, final String... permissions) {
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the fragment, so the result arrives at that fragment's
     * onRequestPermissionsResult with the same requestCode.
     */
    public static void requestPermissions(Fragment fragment, final int requestCode, final String... permissions) {
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Maps cloud type code 0 or 1 to a localized string resource, and any other code gives an
     * empty string.
     */
    public static String getCloudName(final Context context, final int cloudServiceType) {
        switch (cloudServiceType) {
            case 0:
                return context.getString(R.string.dropbox);

            case 1:
                return context.getString(R.string.google_drive);
        }

        return "";
    }

    public static void showAppendDialog(Context context, final RecordingFile currentRecFile, androidx.fragment.app.FragmentManager fragManager) {
        // With no current file there is nothing to append to, so neither the dialog nor the toast
        // appears.
        if (currentRecFile == null)
            return;

        RecordingController recController = RecordingController.getInstance();

        // Appending is offered only while the controller is neither recording nor paused, and
        // otherwise a short toast says it could not continue.
        if (!recController.isRecording() && !recController.isPaused()) {
            // The IS_USING_APPEND flag makes the feature report fire once: the first use sets it,
            // and later uses find it true and skip the report.
            boolean checked = PrefsStore.getInstance().getBoolean("IS_USING_APPEND", false);

            if (!checked) {
                PrefsStore.getInstance().putBoolean("IS_USING_APPEND", true);
                app.files.AppUtils.report(new ErrorReport("feature", "append"));
            }

            ContinueRecordingDialog.newInstance(currentRecFile).show(fragManager, "append_dialog");
        } else {
            Toast.makeText(context, R.string.could_not_continue_recording, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always targets the pro2 listing, whatever package is running. If no app handles the market
     * scheme the web URL is tried, and a second ActivityNotFoundException propagates to the
     * caller.
     */
    public static void openAppStore(final Activity activity) {
        try {
            //Pentru a citi direct informatia din aplicatia de Play Store
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.audioRec.pro2")));
        } catch (ActivityNotFoundException e) {
            //Citim informatia de pe site-ul oficial android market (accesul se va face browser-ului default al device-ului)
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.audioRec.pro2")));
        }
    }

    public static void showPopupMenu(Context context, int menuResId, View anchor, PopupMenu.OnMenuItemClickListener listener) {
        // Passes -1 as the only disabled id, and because non-positive ids are skipped, no item is
        // removed.
        showPopupMenu(context, menuResId, anchor, listener, -1);
    }

    public static void showPopupMenu(Context context, int menuResId, View anchor, PopupMenu.OnMenuItemClickListener listener,
                                     int... disabledItemsIds) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());

        // Items are removed rather than disabled, so they are not shown at all. Menu.removeItem
        // does nothing for an id the menu does not contain.
        for (int i : disabledItemsIds)
            if (i > 0)
                popupMenu.getMenu().removeItem(i);

        popupMenu.show();
    }

    public static boolean isTablet(Context context) {
        // Reads a boolean resource, so the answer follows whichever resource qualifier the device
        // configuration selects.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * True when the bottom of upper reaches the top of lower on screen. For example, upper at y=100
     * with height 50 gives 150, and lower at y=140 overlaps. A 0 on either edge counts as no overlap.
     */
    public static boolean isOverlapping(View upper, View lower) {
        int upperPos[] = new int[2], lowerPos[] = new int[2];

        // upper is measured unconstrained so its natural height is used, whatever its current layout.
        upper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        upper.getLocationOnScreen(upperPos);
        lower.getLocationOnScreen(lowerPos);

        int upperBottom = upperPos[1] + upper.getMeasuredHeight();
        int lowerTop = lowerPos[1];

        return upperBottom >= lowerTop && upperBottom != 0 && lowerTop != 0;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getThemeDrawable(int drawableId, Resources.Theme theme, int themeId, Context context) {
        // Resolve the drawable attribute from the given theme style.
        TypedArray typedArray = theme.obtainStyledAttributes(themeId, new int[]{drawableId});
        // Index 0 is the single attribute requested above, and 0 is returned when the theme does
        // not define it.
        int resId = typedArray.getResourceId(0, 0);

        // From Lollipop the theme is passed in so theme attributes inside the drawable resolve
        // against it. Older releases only offer the one-argument overload.
        Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getResources().getDrawable(resId, theme) :
                context.getResources().getDrawable(resId);
        // Recycling happens only after resId has been read, because the TypedArray must not be
        // used once it is recycled.
        typedArray.recycle();

        return drawable;
    }

    public static String getAppName() {
        // The display name depends only on whether the running package matches the pro2 variant.
        return app.files.AppUtils.isProPackage("pro2") ? "AudioRec PRO" : "AudioRec";
    }

    public static void openAppSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens the details page of this app's own package, and any exception
            // from starting it is printed and swallowed.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getThemeResourceId(int attr, Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value, and
        // resourceId stays 0 when that value is not a resource.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }
}
