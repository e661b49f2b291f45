package audiorec.com.gui.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Every hook is a no-op by default. PresenterFragment delivers its stop event through onFragmentStop.
 */
abstract class FragmentPresenter<T: Fragment>(val fragment: T) {
    open fun onCreate(savedState: Bundle?) {}
    open fun onViewCreated(view: View, savedState: Bundle?) {}
    open fun onViewRestore(view: View, savedState: Bundle?) {}
    open fun onSaveState(outState: Bundle?) {}
    open fun onPause() {}
    open fun onResume() {}
    open fun onFragmentStop() {}
    open fun onDestroyView() {}
    open fun onDestroy() {}
    open fun onDetach() {}
}
