/*
 * Coordinator behavior that slides a footer view in step with how far the app bar has scrolled.
 * Each time the app bar moves, its Y position divided by its first toolbar's layout height gives a
 * fraction. The footer is then translated by that fraction of its own height plus its bottom
 * margin. It skips the move only while the shared playback manager reports the footer locked and
 * the footer still sits at rest.
 */
package audiorec.com.gui.playback;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import lib.audio.player.service.control.PlaybackManager;

public class ScrollingPlaylistFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    private View footer;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        if (dependency instanceof AppBarLayout) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footer.getLayoutParams();
            int bottomMargin = params.bottomMargin;

            float offset;

            int translationOffsetY = footer.getHeight() + bottomMargin;
            AppBarLayout appBarLayout = (AppBarLayout) dependency;
            // The app bar's first child must be a Toolbar with a fixed pixel layout height, since
            // that height is used as the full scroll distance.
            Toolbar toolbar = (Toolbar) appBarLayout.getChildAt(0);
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            float toolbarMaxHeight = toolbarLayoutParams.height;

            // Example: footer height 100 and bottom margin 20 give 120. An app bar Y of -28 with a
            // 56 px toolbar gives -0.5, so translationY becomes 60 and the footer moves down by
            // half its travel.
            float translation = dependency.getY() / toolbarMaxHeight;

            offset = footer.getTranslationY();

            // leave the footer alone while it is locked and not yet moved
            if (!PlaybackManager.getInstance().isFooterLocked() || offset != 0)
                footer.setTranslationY(-translationOffsetY * translation);
        }

        return true;
    }

}
