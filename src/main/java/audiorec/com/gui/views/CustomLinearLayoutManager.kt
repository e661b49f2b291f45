package audiorec.com.gui.views

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A [LinearLayoutManager] that does not support predictive item animations.
 */
class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    /**
     * Predictive animations stay off, so only simple change animations run.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
