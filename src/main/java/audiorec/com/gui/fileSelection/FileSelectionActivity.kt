/*
 * A screen for choosing recordings, with a FileSelectionFragment as its presenter. onCreate sets
 * the themed style, creates the presenter before super.onCreate, and restores its state after the
 * layout is set. The search box in the options menu sends each text change to the presenter's
 * search, and permission results are passed on only from API 23 upward.
 */
package audiorec.com.gui.fileSelection

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import audiorec.com.gui.main.PresenterActivity
import com.audioRec.pro2.R
import app.core.PrefsStore
import app.files.AppUtils

class FileSelectionActivity: PresenterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val theme = PrefsStore.getInstance().getInt("selected_theme_key", AppUtils.getProFlag("pro2"))
        when (theme) {
            1 -> setTheme(R.style.AppTheme_Dark_FileSelection)
            else -> setTheme(R.style.AppTheme_FileSelection)
        }

        // The presenter is assigned before super.onCreate so it already exists while the base
        // class runs its own onCreate, and the !! below relies on this assignment.
        presenter = FileSelectionFragment(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_file_selection)
        // savedInstanceState is null on a first launch and is passed through unchanged.
        presenter!!.onRestoreState(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        // Uses the platform's search label as the hint, and turning off iconified-by-default keeps
        // the field expanded.
        searchView.queryHint = getString(android.R.string.search_go)
        searchView.isIconifiedByDefault = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Searches on every keystroke, with null text becoming an empty string, and the safe
            // cast skips the call if the presenter is not a FileSelectionFragment.
            override fun onQueryTextChange(newText: String?): Boolean {
                (presenter as? FileSelectionFragment)?.search(newText ?: "")
                return true
            }

            // Submitting adds nothing to what text changes already did, and returning true marks
            // it handled.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Below API 23 nothing is forwarded, and super is not called on any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (presenter as? FileSelectionFragment)?.onRequestPermissionsResult(requestCode, grantResults)
        }
    }

    companion object {

    }
}
