/*
 * Makes each subclass sheet open fully expanded: on start, it takes the BottomSheetBehavior of the
 * view that holds getMainLayout() and sets it to STATE_EXPANDED.
 */
package audiorec.com.gui.tools

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BottomSheetFragmentBase : BottomSheetDialogFragment() {

    abstract fun getMainLayout(): View

    override fun onStart() {
        super.onStart()
        val parent = this.getMainLayout().parent as View
        val behavior = BottomSheetBehavior.from(parent)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
