/*
 * Drives the player screen by tying the recordings list, the play controls, the seek bar, the loop
 * and shuffle toggles and multi-selection to a media browser connection to MusicService. The
 * lifecycle order matters: onCreate runs setupPlayback, which builds the media browser helper,
 * PlaybackController and selection callback, and then registers the controller callback;
 * onViewRestore looks up the views and builds the list and selection tracker; onStart connects and
 * starts watching files; onFragmentStop undoes this. File changes reported by FilesPresenter
 * reload the adapter through refreshRecordings, and media controller callbacks push playback state
 * and metadata into PlaybackController, the adapter and the controls. Actions from the bottom
 * sheet or from the selection action mode all go to the same share, rename, trim, delete, append
 * and ringtone helpers.
 */
package audiorec.com.gui.playback.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import audiorec.com.audioreccommons.files.data.RecordingFile
import audiorec.com.gui.main.AudioRecActivity
import audiorec.com.gui.main.FragmentPresenter
import audiorec.com.gui.playback.service.MusicService
import audiorec.com.gui.playback.trim.TrimActivity
import audiorec.com.gui.playback.ui.CustomSeekBarLayout
import audiorec.com.gui.playback.ui.MediaControlsLayout
import audiorec.com.gui.tools.ActionSelectionListener
import audiorec.com.gui.tools.ActionsBottomSheet
import audiorec.com.gui.tools.AppUtils
import audiorec.com.gui.tools.RingtoneSetter
import audiorec.com.gui.tools.ShareRecording
import audiorec.com.gui.tools.filesRecycler.FilesPresenter
import audiorec.com.gui.tools.filesRecycler.RecordingItemDetailsLookup
import audiorec.com.gui.tools.filesRecycler.RecordingKeyProvider
import audiorec.com.gui.tools.filesRecycler.RecordingSelectionChecker
import audiorec.com.gui.views.CustomGridLayoutManager
import audiorec.com.gui.views.CustomLinearLayoutManager

import app.core.PrefsStore
import app.files.AppUtils as DisplayUtils
import app.resource.ids.ResourceIds
import app.dialogs.DeleteRecordingsDialog
import app.dialogs.RenameRecordingDialog
import app.dialogs.SdCardWarningDialog
import app.notifications.RecordingPaths
import app.player.session.MediaBrowserHelper

import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy

import com.audioRec.pro2.R

import java.io.File
import java.lang.ref.WeakReference

/**
 * Presenter for PlayerFragment that also receives per-recording actions through
 * ActionSelectionListener.onActionSelected.
 */
class PlayerFragmentPresenter(fragment: PlayerFragment) :
    FragmentPresenter<PlayerFragment>(fragment), ActionSelectionListener {

    /**
     * Readable from outside but assigned only in setupPlayback during onCreate, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var playbackControls: PlaybackController
        private set
    /**
     * Created only when the layout has a bottom bar, since it is built around that view.
     */
    private lateinit var recyclerViewScrollListener: BottomBarScrollListener
    private lateinit var mediaControlsLayoutCallback: MediaPlaybackControls
    private lateinit var actionModeProxy: SelectionActionCallback

    /**
     * Keys are RecordingFile objects, parceled into the saved state so a selection survives
     * recreation.
     */
    private lateinit var selectionTracker: SelectionTracker<RecordingFile>
    private lateinit var emptyStateView: PlayerEmptyStateView

    /**
     * Nullable because the inflated layout may not contain it; the padding and slide logic skip
     * their work when it is null.
     */
    private var bottomLayout: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var playerUiControls: MediaControlsLayout
    private lateinit var seekbar: CustomSeekBarLayout
    private var shuffleView: View? = null
    private var playbackLoopView: View? = null
    private lateinit var recordingsFolderText: TextView
    private lateinit var recordingsFolderText2: TextView

    /**
     * Built at construction time, but the click listener reads mediaBrowserHelper and
     * playbackControls only when an item is tapped, which is after onCreate has set them.
     */
    private val recordingsAdapter: PlaylistAdapter = PlaylistAdapter(object : PlaylistItemViewHolder.ItemActionListener {
            override fun onItemClick(recordingFile: RecordingFile) {
                val transportControls = mediaBrowserHelper.getTransportControls()
                // Tapping the recording that is already playing pauses it, and any other tap
                // starts the tapped file. For example, while A plays, tapping A pauses it and
                // tapping B plays B; when nothing plays, tapping A plays A.
                if (playbackControls.isPlaying) {
                    if (TextUtils.equals(recordingFile.path, playbackControls.mediaId)) {
                        transportControls?.pause()
                    } else {
                        playbackControls.playRecording(recordingFile, fragment.activity!!)
                    }
                } else { //not playing
                    playbackControls.playRecording(recordingFile, fragment.activity!!)
                }
            }

            // Opens the per-recording action sheet with this fragment as target and request code
            // 1.
            override fun onOverflowClick(recording: RecordingFile) {
                val actionsBottomSheet = ActionsBottomSheet()
                actionsBottomSheet.setRecording(recording)
                actionsBottomSheet.setTargetFragment(fragment, 1)
                actionsBottomSheet.show(fragment.parentFragmentManager, "action_bottom_sheet")
            }
        })

    /**
     * Kept so onFragmentStop can cancel a storage check that is still pending.
     */
    private var storageTask: StorageDirsTask? = null
    private lateinit var mediaBrowserHelper: MediaBrowserHelper
    private lateinit var mediaBrowserListener: MediaControllerCompat.Callback

    /**
     * Every file event except the two permission events rebuilds the whole adapter list through
     * refreshRecordings, instead of applying the single change.
     */
    val filesPresenter: FilesPresenter = FilesPresenter(4).apply {
        setView(object : FilesPresenter.FilesView {
            override fun onFilesRemoved(removed: List<String>) {
                refreshRecordings()
            }

            override fun onFileAdded(path: String) {
                refreshRecordings()
            }

            // Lets the empty-state view explain why no recordings are listed.
            override fun onPermissionDenied() {
                showPermissionRationale()
            }

            override fun onFilesLoaded() {
                refreshRecordings()
            }

            override fun onPermissionRationale() {
                onSelectionDone()
            }

            override fun onFilesFolderChanged(newPath: String?, oldPath: String?) {
                refreshRecordings()
            }

            override fun onFileRenamed(oldPath: String?, newPath: String?) {
                refreshRecordings()
            }

            override fun onFileModified(path: String) {
                refreshRecordings()
            }

        })
    }

    /**
     * setupPlayback must run first, because it assigns the helper and the listener that are
     * registered on the next line.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupPlayback()
        mediaBrowserHelper.registerCallback(mediaBrowserListener)
    }

    /**
     * The views are looked up before the setup calls that use them, and the recycler view gets its
     * adapter before the selection tracker is built from it.
     */
    override fun onViewRestore(v: View, savedInstanceState: Bundle?) {
        super.onViewRestore(v, savedInstanceState)
        emptyStateView = PlayerEmptyStateView(this, v)
        recordingsFolderText = v.findViewById<TextView>(ResourceIds.recordingsFolderText)
        bottomLayout = v.findViewById<ConstraintLayout>(ResourceIds.bottomLayout)
        recyclerView = v.findViewById<RecyclerView>(ResourceIds.recyclerView)
        playerUiControls = v.findViewById<View>(ResourceIds.playerControls) as MediaControlsLayout
        seekbar = v.findViewById<View>(ResourceIds.playerSeekbar) as CustomSeekBarLayout
        shuffleView = v.findViewById<ImageView>(ResourceIds.shuffleImageView)
        playbackLoopView = v.findViewById<ImageView>(ResourceIds.playbackLoopImageView)
        recordingsFolderText2 = v.findViewById<TextView>(ResourceIds.recordingsFolderText2)
        setupPlaybackLoopButton()
        setupShuffleButton()
        setupRecyclerView()
        setupSelectionTracker(savedInstanceState)
    }

    /**
     * The selection is saved only when the framework supplies a bundle.
     */
    override fun onSaveState(outState: Bundle?) {
        super.onSaveState(outState)
        if (outState != null) selectionTracker.onSaveInstanceState(outState)
    }

    /**
     * Unregisters the controller callback that was registered in onCreate before the base teardown
     * runs.
     */
    override fun onDestroy() {
        mediaBrowserHelper.unregisterCallback(mediaBrowserListener)
        super.onDestroy()
    }

    /** Called from PlayerFragment.onStart. */
    fun onStart() {
        // Control callbacks are attached only while started; onFragmentStop sets them back to
        // null.
        playerUiControls.setCallback(mediaControlsLayoutCallback)
        mediaBrowserHelper.connect()
        seekbar.attachProgressListener()
        filesPresenter.register(fragment.context!!)
        // Needs the fragment view to exist already. This also starts the background
        // storage-directory check.
        bindExternalStorageWarning(
            fragment.view!!.findViewById(ResourceIds.externalCardBackground)
        )
        // Reloads the list so that files changed while the fragment was stopped are shown.
        refreshRecordings()
    }

    /**
     * Mirrors onStart in the same order, so nothing keeps a connection or a receiver after stop.
     */
    override fun onFragmentStop() {
        playerUiControls.setCallback(null)
        mediaBrowserHelper.disconnect()
        seekbar.detachProgressListener()
        filesPresenter.unregister(fragment.context!!)
        if (storageTask != null && !storageTask!!.isCancelled) {
            // With cancel(false) a doInBackground that is already running may finish, but
            // AsyncTask then calls onCancelled instead of onPostExecute, so the labels are not
            // touched.
            storageTask!!.cancel(false)
            storageTask = null
        }
        super.onFragmentStop()
    }

    fun searchRecordings(query: String) {
        // Filtering is left entirely to the adapter.
        recordingsAdapter.applyFilter(query)
    }

    fun setSortOrder(order: Int) {
        // Stored under the same key that refreshRecordings reads, so the chosen order is reused on
        // every later reload.
        PrefsStore.getInstance().putInt("player_fragment_sort_by_key", order)
        recordingsAdapter.sort(order)
    }

    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        filesPresenter.onRequestPermissionsResult(requestCode, grantResults, fragment.activity!!)
    }

    fun openTrimmer(recording: RecordingFile) {
        // Playback is paused before the trimmer opens so the file is not playing while it is
        // edited.
        playbackControls.pause()
        val intent = Intent(fragment.activity, TrimActivity::class.java)
        // The recording goes both as an object extra and as its absolute path string. The activity
        // starts only if the fragment is still attached.
        intent.putExtra("file_path", recording)
        intent.putExtra("file_path_string", recording.file.absolutePath)
        if (fragment.activity != null) {
            fragment.activity!!.startActivity(intent)
        }
    }

    fun setRingtone(recordingFile: RecordingFile) {
        val context = fragment.context
        if (context != null) {
            var result = false
            // Any exception thrown by RingtoneSetter leaves result false, so the user sees the
            // failure toast instead of a crash.
            try {
                result =
                    RingtoneSetter(context, recordingFile, fragment.fragmentManager!!, fragment).setAsRingtone()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Toast
                .makeText(
                    context,
                    if (result) context.getString(R.string.ringtone_succedd) else context.getString(
                        R.string.ringtone_failed
                    ),
                    Toast.LENGTH_LONG
                )
                .show()
        }
    }

    override fun onActionSelected(action: Int, recording: RecordingFile) {
        // Codes 0 to 5 map to share, rename, trim, delete, append and ringtone; any other code
        // does nothing. Single items are wrapped in an iterator so they reuse the multi-item
        // helpers.
        when (action) {
            0 -> shareRecordings(listOf(recording).iterator())
            1 -> showRenameDialog(recording)
            2 -> openTrimmer(recording)
            3 -> deleteRecordings(listOf(recording).iterator())
            4 -> showAppendDialog(recording)
            5 -> setRingtone(recording)
        }
    }

    private fun showRenameDialog(recording: RecordingFile) {
        val activity = fragment.activity
        if (activity != null) {
            // Skips the dialog when the activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed)
                RenameRecordingDialog.newInstance(recording, false)
                    .show(activity.supportFragmentManager, "rename_dialog")
        }
    }

    private fun showAppendDialog(recording: RecordingFile) {
        // The recorder page hosts the dialog, so OK continues the recording there.
        val recorderFragment = (fragment.activity as? AudioRecActivity)?.recorderFragment ?: return
        AppUtils.showAppendDialog(fragment.context, recording, recorderFragment.getAppendHandler())
    }

    /**
     * Converts each recording to a share URI and sends them all in one share. Nothing happens
     * without a context.
     */
    private fun shareRecordings(iterator: Iterator<RecordingFile>) {
        val uris: ArrayList<Uri> = ArrayList()
        val context = fragment.context
        if (context != null) {
            while (iterator.hasNext()) {
                uris.add(iterator.next().getShareUri(context))
            }
            ShareRecording(fragment.activity!!, uris).share()
        }
    }

    /**
     * Copies the iterator into a list for the confirmation dialog; this method only shows the
     * dialog and deletes no file itself.
     */
    private fun deleteRecordings(iterator: Iterator<RecordingFile>) {
        val activity = fragment.activity
        if (activity != null) {
            val list: ArrayList<RecordingFile> = ArrayList()
            while (iterator.hasNext()) {
                list.add(iterator.next())
            }
            if (!activity.isFinishing && !activity.isDestroyed)
                DeleteRecordingsDialog.newInstance(list).show(fragment.parentFragmentManager, "delete_dialog")
        }
    }

    /**
     * The toggle's selected state comes from the stored preference and not from the view, so it
     * stays correct after recreation.
     */
    private fun setupPlaybackLoopButton() {
        playbackLoopView?.isSelected = PrefsStore.getInstance().getBoolean(
            "PLAYBACK_LOOP_KEY",
            false
        )
        playbackLoopView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The new state is the inverse of the stored flag. For example, a stored false
                // makes isLoopActive true.
                val isLoopActive = !PrefsStore.getInstance()
                    .getBoolean(
                        "PLAYBACK_LOOP_KEY", /* defaultValue= */
                        false
                    )
                v.isSelected = isLoopActive
                // Turning the loop on clears shuffle in both the preference and its view; turning
                // it off leaves shuffle unchanged.
                if (isLoopActive) {
                    // Disable shuffle when starting a playback loop.
                    PrefsStore.getInstance().putBoolean("SHUFFLE_KEY", false)
                    shuffleView?.isSelected = false
                }
                PrefsStore.getInstance().putBoolean("PLAYBACK_LOOP_KEY", isLoopActive)
                // Called after both keys are stored, so the transport controls get the final
                // combination of modes.
                playbackControls.applyPlaybackModes(mediaBrowserHelper.getTransportControls())
                val message =
                    if (isLoopActive) R.string.playback_loop_enabled else R.string.playback_loop_disabled
                Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupShuffleButton() {
        // Works the same way as the loop toggle, but with the roles of the two keys swapped.
        shuffleView?.isSelected = PrefsStore.getInstance().getBoolean("SHUFFLE_KEY", false)
        shuffleView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val isShuffleActive = !PrefsStore.getInstance()
                    .getBoolean("SHUFFLE_KEY", false)
                v.isSelected = isShuffleActive
                // When shuffle turns on, the loop is cleared and the modes are applied once. They
                // are applied again after SHUFFLE_KEY is written, so the last call sees shuffle on
                // and the loop off.
                if (isShuffleActive) {
                    // Shuffle and loop are mutually exclusive.
                    PrefsStore.getInstance().putBoolean("PLAYBACK_LOOP_KEY", false)
                    playbackControls.applyPlaybackModes(mediaBrowserHelper.getTransportControls())
                    playbackLoopView?.isSelected = false
                }
                PrefsStore.getInstance().putBoolean("SHUFFLE_KEY", isShuffleActive)
                playbackControls.applyPlaybackModes(mediaBrowserHelper.getTransportControls())
            }
        })
    }

    @SuppressLint("Range")
    private fun setupRecyclerView() {
        // A boolean resource picks between a two-column grid and a plain list.
        val usePlayerListGrid = fragment.resources.getBoolean(R.bool.usePlayerListGrid)
        val layoutManager: LinearLayoutManager =
            if (usePlayerListGrid) CustomGridLayoutManager(fragment.requireActivity(), 2)
            else CustomLinearLayoutManager(fragment.requireActivity())
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(recordingsAdapter)
        if (usePlayerListGrid) {
            val innerMargin = DisplayUtils.dpToPx(8f, fragment.context).toInt()
            val topMargin = DisplayUtils.dpToPx(16f, fragment.context).toInt()
            val outerLeftMargin = DisplayUtils.dpToPx(16f, fragment.context).toInt()
            val outerRightMargin = DisplayUtils.dpToPx(16f, fragment.context).toInt()
            // This decoration assumes exactly two columns. Even positions (left column) get the
            // 16dp outer margin on the left and 8dp on the right, odd positions the reverse, and
            // every item gets 16dp on top. At a density of 2, position 4 gets left 32px, right
            // 16px and top 32px.
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val itemPosition = (view.layoutParams as RecyclerView.LayoutParams)
                        .viewLayoutPosition
                    if (itemPosition % 2 == 0) {
                        outRect.right = innerMargin
                        outRect.left = outerLeftMargin
                    } else {
                        outRect.left = innerMargin
                        outRect.right = outerRightMargin
                    }
                    outRect.top = topMargin
                }
            })
        }
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            View.MeasureSpec.AT_MOST
        )
        // All bottom-bar handling is skipped when the layout has no bottom bar.
        val layout = bottomLayout
        if (layout != null) {
            layout.measure(0, widthMeasureSpec)
            val vto = layout.viewTreeObserver
            // After the first layout pass the list's bottom padding is set to the bar's height so
            // the last items can scroll clear of it. The listener then removes itself so this runs
            // only once.
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    recyclerView.setPadding(
                        recyclerView.paddingLeft, recyclerView.paddingTop,
                        recyclerView.paddingRight, layout.height
                    )
                    layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
            recyclerViewScrollListener = BottomBarScrollListener(layout, this)
            // The bar view and this presenter are passed on to the scroll listener.
            recyclerView.addOnScrollListener((recyclerViewScrollListener)
            )
        }
    }

    private fun bindExternalStorageWarning(view: View) {
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sdCardWarningDialog = SdCardWarningDialog.newInstance()
                sdCardWarningDialog.show(
                    fragment.requireActivity().supportFragmentManager, "warningDialogSd"
                )
            }
        })
        // The check needs API 19 because getExternalFilesDirs was added in that API level.
        if (Build.VERSION.SDK_INT >= 19) {
            storageTask = StorageDirsTask(this)
            storageTask!!.execute()
        }
    }

    /**
     * The labels show only when a second storage directory exists and its path equals the current
     * recordings directory. For example, with [internal, card] and recordings on the card they are
     * visible. With a single entry, a null array or a null second entry they are hidden.
     */
    private fun updateFolderLabels(dirs: Array<File>?) {
        if (dirs != null && dirs.size > 1) {
            val isShowWarningText = dirs[1]
                ?.absolutePath == RecordingPaths.getInstance().recordingsDirectory.absolutePath
            recordingsFolderText.visibility =
                if (isShowWarningText) View.VISIBLE else View.GONE
            recordingsFolderText2.visibility =
                if (isShowWarningText) View.VISIBLE else View.GONE
        } else {
            recordingsFolderText.visibility = View.GONE
            recordingsFolderText2.visibility = View.GONE
        }
    }

    /**
     * The key provider and item lookup connect the tracker to the adapter's RecordingFile items.
     */
    private fun setupSelectionTracker(bundle: Bundle?) {
        val keyProvider = RecordingKeyProvider(recordingsAdapter)
        val itemDetailsLookup = RecordingItemDetailsLookup(recyclerView)
        selectionTracker = SelectionTracker.Builder(
            "my-selection-id",
            recyclerView, keyProvider,
            itemDetailsLookup,
            StorageStrategy.createParcelableStorage(RecordingFile::class.java)
        ).build()
        // Lets the adapter ask the tracker whether an item is selected when it binds a row.
        recordingsAdapter.setSelectionPredicate(object : RecordingSelectionChecker {
            override fun isRecordingSelected(item: RecordingFile): Boolean {
                return selectionTracker.isSelected(item)
            }
        })
        // Each change to a single item sends the whole current selection to the action-mode
        // callback.
        selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<RecordingFile>() {
            override fun onItemStateChanged(key: RecordingFile, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                actionModeProxy.updateSelection(selectionTracker.selection)
            }
        })
        // Restoring runs last, after the tracker, the predicate and the observer are in place.
        selectionTracker.onRestoreInstanceState(bundle)
    }

    private fun onSelectionDone() {
    }

    private fun setupPlayback() {
        // Needs an attached activity, which is why this runs from onCreate.
        actionModeProxy = SelectionActionCallback(fragment.activity!!)
        actionModeProxy.listener = object : SelectionActionCallback.SelectionListener {
            // Each action in the action mode runs the same helper as the bottom sheet and then
            // clears the selection, ending the multi-select state.
            override fun renameRecording(item: RecordingFile) {
                showRenameDialog(item)
                selectionTracker.clearSelection()
            }

            override fun shareRecordings(items: Iterator<RecordingFile>) {
                this@PlayerFragmentPresenter.shareRecordings(items)
                selectionTracker.clearSelection()
            }

            override fun trimRecording(item: RecordingFile) {
                openTrimmer(item)
                selectionTracker.clearSelection()
            }

            override fun setAsRingtone(item: RecordingFile) {
                setRingtone(item)
                selectionTracker.clearSelection()
            }

            override fun deleteRecordings(items: Iterator<RecordingFile>) {
                this@PlayerFragmentPresenter.deleteRecordings(items)
                selectionTracker.clearSelection()
            }

            override fun continueRecording(item: RecordingFile) {
                showAppendDialog(item)
                selectionTracker.clearSelection()
            }

            override fun selectAll() {
                // Items that are already selected are skipped, so only new selections reach the
                // tracker.
                for (recording in recordingsAdapter.allRecordings) {
                    if (selectionTracker.isSelected(recording)) continue
                    selectionTracker.select(recording)
                }
            }

            override fun clearSelection() {
                selectionTracker.clearSelection()
            }
        }
        val mediaControllerCallback: MediaControllerCompat.Callback =
            object : MediaControllerCompat.Callback() {
                // Every state update goes to the controller, the adapter and the controls.
                // Entering PLAYING also brings back the bottom bar if it was scrolled away.
                override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                    super.onPlaybackStateChanged(state)
                    playbackControls.setPlaybackState(state)
                    val isPlaying =
                        state != null && state.state == PlaybackStateCompat.STATE_PLAYING
                    if (isPlaying) slideBottomLayoutIntoPlace()
                    recordingsAdapter.updateState(state, playbackControls.getMetadata())
                    playerUiControls.setPlaying(isPlaying)
                }

                // Null metadata only clears the title. Otherwise the metadata is stored first, so
                // the adapter is refreshed with the stored playback state and the new item.
                override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                    if (metadata == null) {
                        val tv =
                            fragment.view!!.findViewById<TextView>(ResourceIds.recordingNameText)
                        tv?.text = ""
                    } else {
                        val tv =
                            fragment.view!!.findViewById<TextView>(ResourceIds.recordingNameText)
                        tv?.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                        playbackControls.setMetadata(metadata)
                        recordingsAdapter.updateState(playbackControls.getPlaybackState(), metadata)
                    }
                }
            }

        // Stored for onCreate to register and onDestroy to unregister.
        this.mediaBrowserListener = mediaControllerCallback
        // The helper subclass gives itself to the seek bar once connected. When children load, it
        // queues each item on the media controller in list order and then calls prepare; with no
        // controller it does nothing.
        mediaBrowserHelper = object : MediaBrowserHelper(
            fragment.context!!,
            MusicService::class.java
        ) {
            override fun onConnected(mediaController: MediaControllerCompat) {
                super.onConnected(mediaController)
                seekbar.setMediaBrowserHelper(this)
            }

            override fun onChildrenLoaded(
                parentId: String,
                children: List<MediaBrowserCompat.MediaItem>
            ) {
                super.onChildrenLoaded(parentId, children)
                val mediaController = getMediaController() ?: return
                for (i in children.indices) {
                    mediaController.addQueueItem(children[i].description)
                }
                mediaController
                    .transportControls
                    .prepare()
            }
        }
        // Both objects take the helper, so they must be built after it.
        playbackControls = PlaybackController(mediaBrowserHelper)
        mediaControlsLayoutCallback = MediaPlaybackControls(
            fragment.activity,
            mediaBrowserHelper,
            playbackControls
        )
    }

    /**
     * Animates the bar back only when it is offset. The list padding is reset after the
     * animation's duration, when the bar has settled.
     */
    private fun slideBottomLayoutIntoPlace() {
        val layout = bottomLayout
        if (layout != null && layout.translationY != 0f) {
            val animator = layout.animate().translationY(0f)
            animator.setInterpolator(AccelerateInterpolator(1f)).start()
            layout.postDelayed(object : Runnable {
                override fun run() {
                    recyclerView.setPadding(
                        recyclerView.paddingLeft, recyclerView.paddingTop,
                        recyclerView.paddingRight, layout.height
                    )
                }
            }, animator.duration)
        }
    }

    /**
     * Rebuilds the list from FilesPresenter with the stored sort order (2 when none is stored),
     * then refreshes the empty-state view.
     */
    private fun refreshRecordings() {
        recordingsAdapter.updateRecordings(
            filesPresenter.getRecordings(),
            PrefsStore.getInstance().getInt("player_fragment_sort_by_key", 2)
        )
        emptyStateView.updateEmptyState()
    }

    private fun showPermissionRationale() {
        emptyStateView.showPermissionRationale()
    }

    /**
     * Holds the presenter only through a WeakReference, so a pending task does not keep a
     * destroyed presenter alive.
     */
    class StorageDirsTask(presenter: PlayerFragmentPresenter) :
        AsyncTask<Void?, Void?, Array<File>?>() {

        private val presenterReference: WeakReference<PlayerFragmentPresenter>

        init {
            presenterReference = WeakReference(presenter)
        }

        /**
         * Runs off the main thread and returns null when the presenter is gone or the fragment has
         * no activity.
         */
        override fun doInBackground(vararg voids: Void?): Array<File>? {
            val dirs: Array<File>?
            val presenter = presenterReference.get()
            val fragment = presenter?.fragment
            dirs =
                if (fragment == null || fragment.activity == null) null else fragment.activity!!.getExternalFilesDirs(
                    null
                )
            return dirs
        }

        /**
         * Updates the labels only if the fragment is still attached and not being removed. A null
         * result hides both labels.
         */
        override fun onPostExecute(externalFilesDirs: Array<File>?) {
            super.onPostExecute(externalFilesDirs)
            val presenter = presenterReference.get()
            if (presenter != null && !presenter.fragment
                    .isRemoving && !presenter.fragment.isDetached
            )
                presenter.updateFolderLabels(externalFilesDirs)
        }
    }
}
