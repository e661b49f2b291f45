/*
 * Fragment base that builds its presenter in onAttach and forwards lifecycle events to it. Most
 * hooks call the presenter before super, while onCreate and onDestroyView call it after.
 * onDestroyView also runs clearCache, which subclasses may extend.
 */
package audiorec.com.gui.main

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import java.util.HashMap

abstract class PresenterFragment<T: FragmentPresenter<*>>: Fragment() {

    private var cache: HashMap<Any, Any>? = null
    private var presenter: T? = null

    abstract fun createPresenter(): T
    abstract fun onBackPressed(): Boolean

    /**
     * Returns null until the fragment has been attached.
     */
    protected fun getPresenter() = presenter

    override fun onPause() {
        presenter?.onPause()
        super.onPause()
    }

    override fun onResume() {
        presenter?.onResume()
        super.onResume()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A new presenter replaces the old one on every attach. Hooks that run before the first
        // attach find it null and do nothing.
        presenter = createPresenter()
    }

    override fun onStop() {
        presenter?.onFragmentStop()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.onDestroyView()
        clearCache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter?.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetach() {
        presenter?.onDetach()
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        presenter?.onSaveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter?.onViewCreated(view, savedInstanceState)
        super.onViewCreated(view, savedInstanceState)
    }

    // Drops the cached view lookups.
    open fun clearCache() {
        cache?.clear()
    }
}
