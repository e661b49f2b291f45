package audiorec.com.gui.views

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

/**
 * A [GridLayoutManager] that does not support predictive item animations.
 */
class CustomGridLayoutManager(context: Context, spanCount: Int) :
    GridLayoutManager(context, spanCount) {
    /**
     * Returning false makes RecyclerView run simple item animations instead of predictive ones.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
