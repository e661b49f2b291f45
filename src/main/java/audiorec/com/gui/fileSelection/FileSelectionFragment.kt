/*
 * Shows the recordings in a file-picker list and returns the chosen file paths to the calling
 * activity as a RESULT_OK intent under "selected_keys". A tap returns one path, and the selection
 * toolbar returns several. FilesPresenter reports file changes and permission events. Every file
 * event reloads the whole list through loadRecordings, which refreshes the cached array and the
 * adapter using the stored sort key. The selection tracker is built lazily from the recycler view,
 * so onRestoreState attaches the layout manager and adapter before its first use. Each selection
 * change is pushed to the ActionModeCallback toolbar, which drives select-all, clear, confirm and
 * sort.
 */
package audiorec.com.gui.fileSelection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.PrefsStore
import app.resource.ids.ResourceIds
import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.main.ActivityPresenter
import audiorec.com.gui.tools.AppUtils
import audiorec.com.gui.tools.SortByBottomSheet
import audiorec.com.gui.tools.filesRecycler.FileRecyclerAdapter
import audiorec.com.gui.tools.filesRecycler.FilesPresenter
import audiorec.com.gui.tools.filesRecycler.RecordingItemDetailsLookup
import audiorec.com.gui.tools.filesRecycler.RecordingKeyProvider
import audiorec.com.gui.tools.filesRecycler.RecordingSelectionChecker
import com.audioRec.pro2.R
import com.google.android.material.snackbar.Snackbar

class FileSelectionFragment(
        activity: FileSelectionActivity

) : ActivityPresenter<FileSelectionActivity>(activity),
        SortByBottomSheet.SortSelectedListener {

    /**
     * A single tap skips multi-selection and finishes at once with a one-element list holding that
     * recording's path.
     */
    private val adapter = RecordingAdapter(object : FileRecyclerAdapter.ItemClickListener {
        override fun onItemClick(recording: RecordingFile) {
            finishWithSelection(arrayListOf(recording.path))
        }
    })

    /**
     * Set only by loadRecordings, so onSelectAll relies on a load having already run.
     */
    private lateinit var recordings: Array<RecordingFile>

    private val selectionToolbar = ActionModeCallback(activity).apply {
        setListener(object : ActionModeCallback.SelectionListener {
            override fun onSelectAll() {
                // Walks the full fetched array, so it covers every recording whatever filter
                // search has applied to the adapter.
                recordings.forEach {
                    if (!selectionTracker.isSelected(it)) {
                        selectionTracker.select(it)
                    }
                }
            }

            override fun onClearSelection() {
                selectionTracker.clearSelection()
            }

            override fun onConfirmSelection() {
                // Paths are gathered in the tracker's iteration order. An empty selection still
                // finishes with RESULT_OK and an empty list.
                val selected = arrayListOf<CharSequence>()
                for (recording in selectionTracker.selection) {
                    selected.add(recording.path)
                }
                finishWithSelection(selected)
            }

            override fun onSort() {
                // Falls back to -1 here, while loadRecordings falls back to 2 for the same key.
                // The value reaches the bottom sheet as "sort_key".
                val sortPref = PrefsStore.getInstance().getInt("file_selection_sort_by_key", -1)
                val bottomSheet = SortByBottomSheet()
                val bundle = Bundle()
                bundle.putInt("sort_key", sortPref)
                bottomSheet.arguments = bundle
                bottomSheet.show(activity.supportFragmentManager, "selection_bottom_sheet")
            }
        })
    }

    /**
     * Each file event triggers a full reload rather than patching the adapter, so adds, renames,
     * removals, folder changes and edits all take the same path.
     */
    private val filesPresenter = FilesPresenter(4).apply {
        setView(object : FilesPresenter.FilesView {
            override fun onFilesLoaded() {
                loadRecordings()
            }

            override fun onFileAdded(fileFullPath: String) {
                loadRecordings()
            }

            override fun onFileRenamed(oldPath: String?, newPath: String?) {
                loadRecordings()
            }

            override fun onFilesRemoved(filesFullPaths: List<String>) {
                loadRecordings()
            }

            override fun onFilesFolderChanged(newPath: String?, oldPath: String?) {
                loadRecordings()
            }

            override fun onFileModified(fileFullPath: String) {
                loadRecordings()
            }

            override fun onPermissionRationale() {
                showGrantPermissionSnackbar()
            }

            // A denial offers the app settings page instead of asking again.
            override fun onPermissionDenied() {
                showOpenSettingsSnackbar()
            }
        })
    }

    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // Registered here and unregistered in onDestroy, so events arrive only between the two
        // calls.
        filesPresenter.register(activity)
    }

    override fun onSaveState(outState: Bundle?) {
        super.onSaveState(outState)
        // The selection is saved only when a bundle is supplied.
        outState?.let { selectionTracker.onSaveInstanceState(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        filesPresenter.unregister(activity)
    }

    override fun onStart() {
        super.onStart()
        // Runtime permission checks exist only from API 23. While the permission is missing, the
        // grant snackbar reappears on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

            showGrantPermissionSnackbar()
        }
    }

    override fun onRestoreState(savedState: Bundle?) {
        super.onRestoreState(savedState)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.findViewById<RecyclerView>(ResourceIds.fileSelectionRecycler)!!.apply {
            layoutManager = LinearLayoutManager(activity)
        }

        // Loads before the adapter is attached, so the recycler receives an already filled
        // adapter.
        loadRecordings()
        activity.findViewById<RecyclerView>(ResourceIds.fileSelectionRecycler)!!.apply {
            adapter = this@FileSelectionFragment.adapter
        }

        // The adapter asks the tracker about each recording so that rows can render their selected
        // state.
        adapter.setSelectionPredicate(object : RecordingSelectionChecker {
            override fun isRecordingSelected(recording: RecordingFile): Boolean {
                return selectionTracker.isSelected(recording)
            }
        })
        // This is the first access that builds the lazy tracker, which needs the recycler and
        // adapter already set up above. Each item change sends the whole current selection to the
        // toolbar.
        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<RecordingFile>() {
            override fun onItemStateChanged(key: RecordingFile, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                val selectionItems = selectionTracker.selection
                selectionToolbar.onSelectionChanged(selectionItems)
            }
        })
        // Restoring runs after the observer and predicate are in place.
        selectionTracker.onRestoreInstanceState(savedState)
    }

    fun onRequestPermissionsResult(requestCode:  Int, grantResults: IntArray) {
        filesPresenter.onRequestPermissionsResult(requestCode, grantResults, activity)
    }

    /**
     * Keys are the RecordingFile objects themselves, resolved through RecordingKeyProvider from
     * the adapter. They are stored as Parcelables so they can go into the saved-state bundle under
     * the given selection id.
     */
    private val selectionTracker by lazy {
        SelectionTracker.Builder(
                "my-selection-id",
                activity.findViewById<RecyclerView>(ResourceIds.fileSelectionRecycler)!!,
                RecordingKeyProvider(adapter),
                RecordingItemDetailsLookup(activity.findViewById<RecyclerView>(ResourceIds.fileSelectionRecycler)!!),
                StorageStrategy.createParcelableStorage(RecordingFile::class.java)
        ).build()
    }

    /**
     * The key is persisted first, so later reloads in loadRecordings keep the same order.
     */
    override fun onSortSelected(sortKey: Int) {
        PrefsStore.getInstance().putInt("file_selection_sort_by_key", sortKey)
        adapter.sort(sortKey)
    }

    /**
     * Only the adapter filters, and the cached recordings array stays complete.
     */
    fun search(query: String) {
        adapter.applyFilter(query)
    }

    /**
     * Paths travel as a CharSequence list, and the activity closes right after the result is set.
     */
    private fun finishWithSelection(selectedItems: ArrayList<CharSequence>) {
        activity.setResult(
                Activity.RESULT_OK,
                Intent().apply { putCharSequenceArrayListExtra("selected_keys", selectedItems) })
        activity.finish()
    }

    /**
     * Indefinite, so the snackbar stays until dismissed or its action is tapped. The action asks
     * the presenter to request the permission, and onRequestPermissionsResult hands the outcome
     * back to it.
     */
    private fun showGrantPermissionSnackbar() {
        Snackbar.make(
                activity.findViewById<RecyclerView>(ResourceIds.fileSelectionRecycler)!!,
                R.string.read_external_storage_permission_explanation,
                Snackbar.LENGTH_INDEFINITE
        ).apply {
            setAction(R.string.grant_action) {
                filesPresenter.requestStoragePermission(activity)
            }
            setActionTextColor(ContextCompat.getColor(activity, R.color.snackBarActionColor))
            show()
        }
    }

    /**
     * Leads to the system settings page for this app, where the permission can be granted by hand.
     */
    private fun showOpenSettingsSnackbar() {
        Snackbar.make(
                activity.findViewById<RecyclerView>(ResourceIds.fileSelectionRecycler)!!,
                R.string.read_external_storage_permission_rationale,
                Snackbar.LENGTH_INDEFINITE
        ).apply {
            setAction(R.string.open_action) {
                AppUtils.openAppSettings(activity)
            }
            setActionTextColor(ContextCompat.getColor(activity, R.color.snackBarActionColor))
            show()
        }
    }

    /**
     * Replaces the cached array and the adapter contents in one step, using sort key 2 when none
     * was ever saved.
     */
    private fun loadRecordings() {
        recordings = filesPresenter.getRecordings()
        adapter.updateRecordings(
                recordings,
                PrefsStore.getInstance().getInt(
                        "file_selection_sort_by_key",
                        2
                )
        )
    }
}
