/*
 * Hides or shows views with a circular reveal centred on each view, shrinking to a zero radius or
 * growing from one. The single-view calls wrap the view in an array and delegate to the varargs
 * forms. Below Lollipop, or when building the animators throws IllegalStateException, visibility
 * is set directly with no animation. On the animated path, null entries and views already in the
 * target state are skipped, and the remaining animators all run together in one AnimatorSet.
 */
package audiorec.com.gui.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;

import app.files.AppUtils;

import java.util.ArrayList;

public class AnimationUtils {

    /**
     * Hide single view with animated reveal effect
     *
     * @param view the single view to hide
     */
    public static void hide(View view) {
        hide(new View[]{view});
    }

    /**
     * Show single view with animated reveal effect
     *
     * @param view the single view to show
     */
    public static void show(View view) {
        show(new View[]{view});
    }

    /**
     * Hide views with animated reveal
     *
     * @param views the view to hide
     */
    public static void hide(final View... views) {
        // A null array is a no-op.
        if (views == null) return;

        if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // for older devices just hide the views
            for (View view : views) {
                // INVISIBLE rather than GONE keeps the view's layout space, matching what the
                // animated path leaves behind.
                view.setVisibility(View.INVISIBLE);
            }
            return;
        }

        try {
            ArrayList<Animator> animateList = new ArrayList<>(views.length);

            for (final View view : views) {
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    int cx = view.getWidth() / 2;
                    int cy = view.getHeight() / 2;

                    // The distance from the centre to a corner covers the whole view. For example,
                    // a 200x100 view gives cx=100, cy=50 and a radius of about 111.8.
                    float initialRadius = (float) Math.hypot(cx, cy);

                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(view, cx, cy,
                                    initialRadius, 0);

                    // Visibility switches only when the shrink ends, so the view stays drawn while
                    // the circle clips it away.
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.INVISIBLE);
                        }
                    });

                    animateList.add(anim);
                }
            }

            // Nothing starts when every entry was null or already hidden.
            AnimatorSet animSet = new AnimatorSet();
            if (animateList.size() > 0) {
                animSet.playTogether(animateList);
                animSet.start();
            }
        } catch (IllegalStateException e) {
            Log.e("AnimationUtils", e.getMessage(), e);

            // if everything fails, just set the visibility for the views
            for (View view : views) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Show views with reveal animation
     *
     * @param views the views to show
     */
    public static void show(final View... views) {
        if (views == null) return;

        if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
            }
            return;
        }

        try {
            ArrayList<Animator> animateList = new ArrayList<>(views.length);

            for (final View view : views) {
                // Views that are INVISIBLE or GONE animate, while views that are already VISIBLE
                // are left alone.
                if (view != null && view.getVisibility() != View.VISIBLE) {
                    int cx = view.getWidth() / 2;
                    int cy = view.getHeight() / 2;

                    float finalRadius = (float) Math.hypot(cx, cy);

                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);

                    // The view becomes visible at the start, so the growing circle is drawn from
                    // the first frame.
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            view.setVisibility(View.VISIBLE);
                        }
                    });

                    animateList.add(anim);
                }
            }

            if (animateList.size() > 0) {
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(animateList);
                animSet.start();
            }
        } catch (IllegalStateException e) {
            // When a reveal cannot be created, every view is made visible without animation.
            Log.e("AnimationUtils", e.getMessage(), e);
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
