/*
 * Hosts the recording list screen and hands nearly every interaction to its presenter: search and
 * sort from the options menu, permission results, list actions, trimming, ringtone and playback
 * requests. Each presenter call uses a safe call, so anything arriving while getPresenter()
 * returns null is dropped. A selected list item goes outward through recordingListener, while
 * playRecording drives the presenter's playback controls directly with the current activity. The
 * sort sheet is seeded from the sort key stored in PrefsStore, and applySort passes a chosen order
 * on to the presenter.
 */
package audiorec.com.gui.playback.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.main.PresenterFragment
import audiorec.com.gui.tools.ActionSelectionListener
import audiorec.com.gui.tools.AppUtils
import audiorec.com.gui.tools.SortByBottomSheet
import app.core.PrefsStore
import app.player.ConfirmDialog
import app.player.PlaybackCallback
import app.audio.ui.player.PlayerListCallbacks
import com.audioRec.pro2.R

/** Fragment with the recording list */
class PlayerFragment : PresenterFragment<PlayerFragmentPresenter>(), PlayerListCallbacks,
    ActionSelectionListener, ConfirmDialog.ConfirmCallback {
    /**
     * Set from outside the fragment; while it is null, list selections here and the record and
     * import buttons of the empty state do nothing.
     */
    var recordingListener: PlaybackCallback? = null

    companion object {}

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu?.run {
            val chronometerItem = findItem(R.id.recorder_options_menu_item)
            val sortItem = findItem(R.id.player_sort_menu_item)
            val searchItem = findItem(R.id.search)
            // The chronometer item is only shown on tablets; context!! throws if this runs while
            // the fragment is detached.
            chronometerItem?.isVisible = AppUtils.isTablet(context!!)
            sortItem?.isVisible = true
            searchItem?.isVisible = true
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true)
    }

    // The presenter's connect and disconnect work follows the visible lifetime of the screen.
    override fun onStart() {
        super.onStart()
        // Runs after the base class start, so the presenter already exists by the time it is asked
        // to start.
        getPresenter()?.onStart()
    }

    fun openTrimmer(recording: RecordingFile) {
        getPresenter()?.openTrimmer(recording)
    }

    override fun onConfirm() {
        // opens the system screen where the app can be allowed to modify system settings
        val settingsIntent =
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        // Request code 1 identifies this settings request when a result comes back.
        startActivityForResult(settingsIntent, 1)
    }

    fun pausePlayer() {
        getPresenter()?.playbackControls?.pause()
    }

    override fun createPresenter(): PlayerFragmentPresenter {
        return PlayerFragmentPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val contentView = inflater.inflate(R.layout.player_fragment, container, false)

        // setup UI components
        getPresenter()?.onViewRestore(contentView, savedInstanceState)

        return contentView
    }

    fun setRingtone(recording: RecordingFile) {
        getPresenter()?.setRingtone(recording)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.run {
            findItem(R.id.search)?.let { searchItem ->
                searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    // Clearing the query with submit set to true fires onQueryTextChange with an
                    // empty string, so collapsing the search resets the list to an unfiltered
                    // search.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        (searchItem.actionView as SearchView).setQuery("", true)
                        return true
                    }
                })
                (searchItem.actionView as SearchView).apply {
                    queryHint = getString(android.R.string.search_go)
                    // Keeps the search field expanded inside the action view instead of collapsing
                    // it to an icon.
                    isIconifiedByDefault = false
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            // Submitting needs no extra work because filtering already runs on
                            // every text change.
                            return true
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            // Every keystroke triggers a search, and a null text is treated as an
                            // empty query.
                            getPresenter()?.searchRecordings(newText ?: "")
                            return true
                        }
                    })
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            R.id.player_sort_menu_item -> {
                // Showing a dialog after the state is saved, or while the fragment is being
                // removed, would fail, so the sort sheet is skipped and the click falls through to
                // super.
                if (!isStateSaved && !isRemoving) {
                    val prefs = PrefsStore.getInstance()
                    // Defaults to -1 when no sort order has been saved; the value reaches the
                    // sheet as "sort_key".
                    val current = prefs.getInt("player_fragment_sort_by_key", -1)
                    val bottomSheet = SortByBottomSheet().apply {
                        arguments = Bundle().apply {
                            putInt("sort_key", current)
                        }
                    }
                    bottomSheet.show(requireFragmentManager(), "selection_bottom_sheet")
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the request code and grant results reach the presenter; the permission names are
        // not passed on.
        getPresenter()?.onPermissionResult(requestCode, grantResults)
    }

    override fun onRecordingSelected(recording: RecordingFile) {
        // Playback is delegated to the listener here, unlike playRecording, which plays through
        // the presenter's controls.
        recordingListener?.playRecording(recording)
    }

    fun playRecording(recording: RecordingFile) {
        activity?.let {
            getPresenter()?.playbackControls?.playRecording(recording, it)
        }
    }

    override fun onActionSelected(actionId: Int, recording: RecordingFile) {
        getPresenter()?.onActionSelected(actionId, recording)
    }

    /**
     * Returning false leaves back presses unhandled by this fragment.
     */
    override fun onBackPressed(): Boolean = false

    fun applySort(sort: Int) {
        getPresenter()?.setSortOrder(sort)
    }
}
