/*
 * Extends the app-bar scrolling behavior of a CoordinatorLayout. After the base class repositions
 * the child relative to the app bar, the behavior sets the bottom padding of an optional content
 * view to that view's top offset. Every layout-dependency and view-change event is also passed on
 * to a list of further scrolling behaviors. The list starts empty and contentView starts null, so
 * until they are set only the base behavior acts.
 */
package audiorec.com.gui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class ToolbarScrollBehavior extends AppBarLayout.ScrollingViewBehavior {
    private View contentView;
    private List<AppBarLayout.ScrollingViewBehavior> childBehaviors = new ArrayList<>(5);

    public ToolbarScrollBehavior() {

    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The extra behaviors see each dependency check, but their answers are discarded. Only the
        // base class result decides whether the child depends on the view.
        for (int i = 0; i < childBehaviors.size(); ++i) {
            childBehaviors.get(i).layoutDependsOn(parent, child, dependency);
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The base class runs first so that the child is already moved when contentView.getTop()
        // is read. For example, a top of 56 px gives a bottom padding of 56 px.
        boolean result = super.onDependentViewChanged(parent, child, dependency);
        if (contentView != null) {
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                    contentView.getPaddingRight(), contentView.getTop());
        }
        // The extra behaviors are notified after the padding change, and their return values are
        // ignored. The result returned is the base class's.
        for (int i = 0; i < childBehaviors.size(); ++i) {
            childBehaviors.get(i).onDependentViewChanged(parent, child, dependency);
        }
        return result;
    }

    /**
     * This is the constructor the framework uses when the behavior is named in a layout attribute.
     */
    public ToolbarScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
