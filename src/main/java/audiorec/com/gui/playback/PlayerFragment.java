/*
 * Shows the recordings held by the shared FilesManager in a list or two-column grid and plays them
 * through a MediaBrowserHelper bound to MusicService. File events arrive as local broadcasts
 * through a FileEventsReceiver, and each one refreshes the adapter from FilesManager. Taps, long
 * presses, the overflow popup and the selection action mode (SelectionActionCallback) open dialogs
 * or the trim screen, or send calls to the transport controls. MediaControllerCallback keeps
 * playbackState and mediaMetadata current for the adapter and the controls, while
 * RecyclerScrollListener slides bottomLayout with the scroll and adjusts the list's bottom
 * padding. The click listener and the browser helper are created in c(Bundle) and are used later
 * by the view-building and list methods, so c(Bundle) has to run first.
 */
package audiorec.com.gui.playback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import audiorec.com.audioreccommons.files.data.AppendableRecording;
import audiorec.com.audioreccommons.files.data.AudioFile;
import audiorec.com.audioreccommons.files.data.ResumableRecording;
import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.BaseFragment;
import audiorec.com.gui.playback.browser.MediaBrowserHelper;
import audiorec.com.gui.playback.service.MusicService;
import audiorec.com.gui.playback.trim.TrimActivity;
import audiorec.com.gui.playback.ui.CustomSeekBarLayout;
import audiorec.com.gui.playback.ui.MediaControlsCallback;
import audiorec.com.gui.playback.ui.MediaControlsLayout;
import audiorec.com.gui.playback.ui.PlayerSeekBar;
import audiorec.com.gui.recorder.RecorderManager;
import audiorec.com.gui.tools.ShareRecording;
import audiorec.com.gui.views.CustomGridLayoutManager;
import audiorec.com.gui.views.CustomLinearLayoutManager;

import com.audioRec.pro2.R;

import common.audio.shared.app.AppContext;
import common.audio.shared.app.Preferences;
import common.audio.shared.utils.ResourceUtils;
import common.audio.shared.utils.SkipSettings;
import common.audio.ui.dialogs.DeleteDialog;
import common.audio.ui.dialogs.RenameDialog;
import common.audio.ui.dialogs.SdCardWarningDialog;
import common.audio.ui.dialogs.WarningDialog;
import common.audio.ui.dialogs.base.DialogResultListener;
import common.audio.ui.files.manager.FilesManager;
import common.audio.ui.files.manager.StorageLocations;
import common.audio.ui.receivers.FileEventsReceiver;
import common.audio.ui.utils.AppUtils;
import common.audio.ui.utils.ShareHelper;
import common.audio.ui.utils.SpacingItemDecoration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Fragment used to play a recording.
 */

public class PlayerFragment extends BaseFragment implements PlayerFragmentCallbacks {

    /**
     * Receives recordings reported through onRecordingSelected. The fragment forwards to at most
     * one registered listener, and Y() clears it by passing null.
     */
    public interface OnRecordingSelectedListener {
        void onRecordingSelected(AudioFile fileInfo);
    }

    /**
     * Bundle key under which e(Bundle) stores selectedRecording and a(View, Bundle) reads it back,
     * so the overflow actions still find their recording after recreation.
     */
    private static final String EXTRA_FILE_PATH = "Audiorec_SelectedRecording";

    /**
     * Loop and shuffle toggles. Their selected state mirrors the PLAYBACK_LOOP_KEY and SHUFFLE_KEY
     * preferences, and ButtonClickListener keeps the two mutually exclusive: turning one on turns
     * the other off.
     */
    private ImageView loopImageView;
    private ImageView shuffleButton;
    /**
     * Its updates are started in e0() and stopped in f0(); it gets the browser helper once
     * BrowserHelper.onConnected runs.
     */
    private CustomSeekBarLayout seekBarLayout; //seekbar

    /**
     * Shows the title from the current metadata and is emptied when null metadata arrives.
     */
    private TextView recordingNameText;
    private TextView noDataText;
    private RecyclerView recyclerView;

    /**
     * Labels under the skip buttons; updateSkipLabels fills them from SkipSettings each time d0()
     * runs.
     */
    private TextView nextButtonDescription;
    private TextView prevButtonDescription;
    /**
     * The two folder texts and the alert image appear only when the second external files folder
     * matches the external folder from StorageLocations (see updateExternalStorageViews).
     */
    private TextView folderText;
    private TextView folderText2;
    private ImageView pathAlertImage;
    /**
     * Its click opens SdCardWarningDialog through ButtonClickListener, but the listener is
     * attached only after the folder lookup returns a non-null array.
     */
    private View externalCardBackground;
    /**
     * Shown in place of the recycler while storage permission is missing; updatePermissionViews
     * never leaves both visible.
     */
    private CardView permissionsCard;

    /**
     * Registered for eight local broadcast actions in registerFileReceivers, and unregistered and
     * released in Y().
     */
    private FileEventsReceiver fileEventReceiver;
    /**
     * Non-null only while selection mode is open: SelectionActionCallback sets it in
     * onCreateActionMode and clears it in onDestroyActionMode.
     */
    private ActionMode actionMode;

    /**
     * Background lookup of the external files folders. a0() cancels it, and onFolderChanged
     * replaces it with a fresh task.
     */
    private LoadExternalDirsTask loadFilesTask;
    private View.OnClickListener clickListener;
    /**
     * Panel holding the playback controls. Its translationY runs from 0 (fully shown) to its own
     * height (fully hidden), and the list's bottom padding is kept at the part of it still
     * visible.
     */
    private ViewGroup bottomLayout;
    /**
     * Stays null until setupRecycler runs, and refreshList uses that to skip file events that
     * arrive before the view exists.
     */
    private PlaylistAdapter adapter;

    private MediaControllerCallback mediaControllerCallback;
    private MediaControlsCallback controlsCallback;
    private MediaBrowserHelper mediaBrowserHelper;
    /**
     * Last values pushed by MediaControllerCallback. Both are null until the first callback, and
     * isPlaying and getCurrentMediaId treat null as not playing and no current item.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat mediaMetadata;
    private MediaControlsLayout mediaControls;

    /**
     * Cached copy of FilesManager's selected count. updateActionMode and selectAll refresh it, and
     * onPrepareActionMode builds the "selected/total" title from it.
     */
    private int selectedCount;

    /**
     * The recording whose overflow menu was opened last.
     * Kept in the saved state so the menu actions still work after recreation.
     */
    private AudioFile selectedRecording;
    /**
     * Set by the permission result when storage was the only permission asked for and it was
     * denied. d0() clears it when it shows the warning dialog, so the dialog appears once per
     * denial.
     */
    private boolean permissionDenied;

    /**
     * Holds the fragment only weakly; setupRecycler attaches it only when bottomLayout exists,
     * because every branch of the listener reads bottomLayout.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerScrollListener(this);

    /**
     * Updates the "+5 sec" and "-5 sec" labels.
     */
    private void updateSkipLabels() {
            // Without a context the skip settings can't be read, so the labels keep their previous
            // text.
            Context ctx = u();
            if (ctx == null) {
                    return;
            }

            if (nextButtonDescription != null) {
                    // The configured forward seconds from SkipSettings are passed along with the
                    // plus_5_sec resource, so the label follows the setting rather than a fixed
                    // five.
                    nextButtonDescription.setText(a(R.string.plus_5_sec, SkipSettings.getForwardSeconds(ctx)));
            }

            if (prevButtonDescription != null) {
                    prevButtonDescription.setText(a(R.string.minus_5_sec, SkipSettings.getRewindSeconds(ctx)));
            }
    }



    private void setupPermissionButton() {
        // Request code 2 is the code that the permission-result handler a(int, String[], int[])
        // checks, so the answer comes back to this fragment's handler.
        permissionsCard.findViewById(R.id.grant_access_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.requestStoragePermission(PlayerFragment.this, 2);
                    }
                });
    }

    private void setupRecycler() {
        // FilesManager's list may still be null here if nothing has loaded yet; refreshList,
        // called at the end of this method and on every file event, hands the adapter the current
        // list.
        adapter = new PlaylistAdapter(k(), FilesManager.getInstance().getFiles(), this,
                this);

        // A boolean resource chooses between a two-column grid and a single-column list.
        boolean isGridLayout =
                u().getResources().getBoolean(R.bool.usePlayerListGrid);
        RecyclerView.LayoutManager layoutManager;
        if (isGridLayout) {
            layoutManager = new CustomGridLayoutManager(k(), 2);
        } else {
            layoutManager = new CustomLinearLayoutManager(k());
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        if (isGridLayout) {
            // With two columns, even positions sit in the left column and odd positions in the
            // right, so only the outer edge of each cell gets the 10dp margin.
            recyclerView.a(new RecyclerView.ItemDecoration() {
                @Override
                public void a(Rect outRect, View view, RecyclerView parent,
                        RecyclerView.State state) {
                    int itemPosition =
                            ((RecyclerView.LayoutParams)view.getLayoutParams())
                                    .a();
                    // For example, position 4 is even and gets a 10dp left inset, while position 5
                    // gets a 10dp right inset.
                    if (itemPosition % 2 == 0) {
                        outRect.left = (int)ResourceUtils.dpToPx(10, u());
                    } else {
                        outRect.right = (int)ResourceUtils.dpToPx(10, u());
                    }

                    // larger top spacing for the first row
                    if (itemPosition < 2) {
                        outRect.top = (int)ResourceUtils.dpToPx(10, u());
                    } else {
                        outRect.top = (int)ResourceUtils.dpToPx(3, u());
                    }

                    // last two items
                    if (itemPosition >= parent.getAdapter().a() - 2) {
                        outRect.bottom = (int)ResourceUtils.dpToPx(10, u());
                    } else {
                        outRect.bottom = (int)ResourceUtils.dpToPx(3, u());
                    }
                }
            });
        }
        updateNoDataText();

        // A 5dp spacing decoration is added in both layouts, on top of the grid insets above.
        int padding = (int)ResourceUtils.dpToPx(5, k());
        SpacingItemDecoration separatorTop = new SpacingItemDecoration(padding, padding);
        recyclerView.a(separatorTop);

        // Append padding to the list so the bottomLayout won't overlap list's content
        if (bottomLayout != null) {
            // Measures bottomLayout early, but the padding is taken from getHeight() in the
            // one-shot layout listener below, after layout has run.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    View.MeasureSpec.AT_MOST);
            bottomLayout.measure(0,
                    heightSpec);

            // The listener removes itself after its first pass, so it sets the padding only once;
            // later padding changes come from the scroll listener and animatePanelIn.
            bottomLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    recyclerView.setPadding(
                                            recyclerView.getPaddingLeft(),
                                            recyclerView.getPaddingTop(),
                                            recyclerView.getPaddingRight(),
                                            bottomLayout.getHeight());

                                    bottomLayout.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(
                                                    this);
                                }
                            });

            // Added only inside this branch because the scroll listener reads bottomLayout without
            // checking for null.
            recyclerView.a(scrollListener);
        }

        updatePermissionViews();

        refreshList();
    }

    private void updatePermissionViews() {
        // The permission check decides which of the card and the list is visible; the two views
        // always take opposite visibility.
        if (AppUtils.hasStoragePermission(k())) {
            permissionsCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            permissionsCard.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void updateNoDataText() {

        // The label appears only when a list exists and is empty. A null list, meaning nothing has
        // loaded, hides it. Its text is loading or no_data depending on whether FilesManager
        // reports a load in progress.
        boolean isLoading = FilesManager.getInstance().isLoading();
        Vector<AudioFile> list = FilesManager.getInstance().getFiles();
        boolean showLabel = (list != null) &&
                FilesManager.getInstance().getFiles().size() == 0;
        if (showLabel) {
            noDataText.setText(isLoading ? R.string.loading :
                    R.string.no_data);
        }
        noDataText.setVisibility(showLabel ? View.VISIBLE : View.GONE);
    }

    private void refreshList() {
        // A null adapter means setupRecycler hasn't run. File events that arrive earlier are
        // dropped, and setupRecycler's own call to this method catches up later.
        if (adapter == null) { // fragment not created
            return;
        }
        updateNoDataText();
        adapter.setFiles(FilesManager.getInstance().getFiles());
    }

    private String getCurrentMediaId() {
        // playItem sends the file path as the media id, so onClick can compare this value with
        // AudioFile.getPath to find out whether the tapped item is the current one.
        return mediaMetadata != null ?
                mediaMetadata.d(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) :
                null;
    }

    private void updateActionMode() {
        // A count above zero either retitles the open mode and invalidates it, which makes
        // onPrepareActionMode rebuild the menu, or opens a new mode on the host's toolbar. A count
        // of zero finishes any open mode.
        selectedCount = FilesManager.getInstance().getSelectedCount();
        if (selectedCount > 0) {
            if (actionMode != null) {
                actionMode.setTitle(selectedCount + "");
                actionMode.invalidate();
            } else if (k() != null) {
                ((AudioRecActivity)k()).toolbar
                        .startActionMode(
                                new SelectionActionCallback(this));
            }
        } else if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void registerFileReceivers() {
        // With no host activity nothing is registered and fileEventReceiver stays null.
        if (k() == null) {
            return;
        }

        fileEventReceiver = new FileEventsReceiver();
        fileEventReceiver.setListener(this);

        // Uses the application context's LocalBroadcastManager; Y() unregisters from the same
        // instance. selectAll also broadcasts ACTION_FILES_SELECTED there, so its changes reach
        // this receiver.
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(k().getApplicationContext());
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILES_LOADED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILES_SORTED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILE_ADDED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILE_RENAMED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILES_REMOVED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILES_SELECTED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILE_MODIFIED"));
        localBroadcastManager.registerReceiver(fileEventReceiver,
                new IntentFilter("ACTION_FILES_FOLDER_CHANGED"));
    }

    private boolean isPlaying() {
        // Only STATE_PLAYING counts as playing; a null state, as before the first callback, counts
        // as not playing.
        return playbackState != null &&
                playbackState.g() == PlaybackStateCompat.STATE_PLAYING;
    }
    
    // starts looking up the external storage folders
    private void loadFiles() {
            folderText.setOnClickListener(clickListener);

            // The task runs off the main thread, and the field keeps a reference so a0() and
            // onFolderChanged can cancel it.
            loadFilesTask = new LoadExternalDirsTask();
            loadFilesTask.execute();
    }

    @Override
    public void Y() {
        // Undoes the registrations made in c(Bundle) and registerFileReceivers, and clears the
        // recording listener, before the superclass method runs.
        mediaBrowserHelper.unregisterCallback(mediaControllerCallback);

        if (k() != null) {
            LocalBroadcastManager.getInstance(k().getApplicationContext())
                    .unregisterReceiver(fileEventReceiver);
        }
        fileEventReceiver.release();

        setRecordingListener(null);
        super.Y();
    }

    @Override
    public void a0() {
        super.a0();

        // cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask doesn't
        // call onPostExecute, so the views are not updated afterwards.
        if (loadFilesTask != null && !loadFilesTask.isCancelled()) {
            loadFilesTask.cancel(false);
            loadFilesTask = null;
        }
    }

    @Override
    public void d0() {
        super.d0();

        updateSkipLabels();

        // Starts a load only when nothing has ever loaded (null list), no load is running and read
        // permission is granted, so coming back to the screen doesn't start duplicate loads.
        if (FilesManager.getInstance().getFiles() == null &&
                !FilesManager.getInstance().isLoading()     &&
                ContextCompat.checkSelfPermission(k(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
            FilesManager.getInstance()
                    .loadFiles();
        }

        // The flag comes from the permission result. The dialog waits until the host is neither
        // finishing nor destroyed and z() is non-null, and the flag is cleared before the dialog
        // is shown.
        if (permissionDenied) {
            Activity activity = k();
            if (activity != null &&
                    !activity.isFinishing() &&
                    !activity.isDestroyed() &&
                    z() != null) {
                permissionDenied = false;
                WarningDialog perDeniedDialog = WarningDialog.newInstance(
                        DialogResultListener.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
                perDeniedDialog.setMessage(a(R.string.user_denied_audio_perm));
                perDeniedDialog.setPositiveButtonText(a(R.string.open_settings));
                // This fragment is handed to the dialog together with code 2; onDialogResult
                // reacts to this dialog id by opening the app's settings page.
                perDeniedDialog.a(this, 2);
                perDeniedDialog.a(z(), "show warning dialog");
            }
        } else {
            // Re-checks the permission so the card and the list follow a grant made in system
            // settings while the user was away.
            updatePermissionViews();
        }
    }

    @Override
    public void e0() {
        super.e0();

        // Re-syncs selection mode with selection changes that happened while the fragment was
        // away.
        updateActionMode();

        // Seek updates start and the browser connects here, and f0() undoes both in reverse order.
        // The controls get their callback only while connected and lose it again in f0().
        seekBarLayout.startUpdates();
        mediaBrowserHelper.connect();
        // Set the ControlsCallback for the controls
        mediaControls.setCallback(controlsCallback);
    }

    @Override
    public void f0() {
        seekBarLayout.stopUpdates();

        mediaBrowserHelper.disconnect();

        // Remove the ControlsCallback
        mediaControls.setCallback(null);

        super.f0();
    }

    @Override
    public void onClick(View v) {
        // The tag is the PlaylistViewHolder set on the row views; untagged views are ignored.
        PlaylistAdapter.PlaylistViewHolder playlistViewHolder =
                (PlaylistAdapter.PlaylistViewHolder)v.getTag();
        if (playlistViewHolder == null) {
            return;
        }
        
        AudioFile fileInfo = playlistViewHolder.audioFile;
        switch (v.getId()) {
            case R.id.overflow_button:
                selectedRecording = fileInfo;

                // Appendable and resumable recordings pass only item_select_all_acb to the popup
                // helper, while ordinary recordings also pass item_continue_recording, so the two
                // kinds get differently configured popups.
                boolean isSpecialFile = selectedRecording instanceof AppendableRecording || selectedRecording instanceof ResumableRecording;
                if (isSpecialFile) {
                    AppUtils.showPopupMenu(k(),
                            R.menu.recording_selection, v,
                            this, R.id.item_select_all_acb);
                } else {
                    AppUtils.showPopupMenu(k(),
                            R.menu.recording_selection, v,
                            this, R.id.item_select_all_acb, R.id.item_continue_recording);
                }
                break;
            case R.id.list_item_root_layout:
                // While items are selected, a tap toggles selection just like a long press instead
                // of playing.
                if (FilesManager.getInstance().getSelectedCount() > 0) {
                    onLongClick(v);
                } else if (fileInfo != null) {
                    MediaControllerCompat.TransportControls transportControls = mediaBrowserHelper.getTransportControls();
                    if (transportControls != null) {
                        // If A is playing, tapping A makes the same call on the controls as
                        // pause(), while tapping B plays B. When nothing is playing, any tap plays
                        // the tapped item.
                        if (isPlaying()) {
                            // pause if the clicked item is the one that's playing
                            if (TextUtils.equals(fileInfo.getPath(),
                                    getCurrentMediaId())) {
                                transportControls.b();
                            }
                            else {
                                playItem(fileInfo, transportControls);
                            }
                        } else {
                            playItem(fileInfo, transportControls);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        PlaylistAdapter.PlaylistViewHolder playlistViewHolder =
                (PlaylistAdapter.PlaylistViewHolder)v.getTag();
        if (playlistViewHolder == null) {
            return false;
        }

        AudioFile recording = playlistViewHolder.audioFile;
        // Toggles the row's selection. updateActionMode then re-reads FilesManager's count to
        // open, retitle or close selection mode. Returning true consumes the long press.
        recording.setSelected(!recording.isSelected());
        adapter.c();
        updateActionMode();

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every action works on selectedRecording, which is set when the overflow button is tapped
        // and restored from the bundle after recreation. The method returns false for every item.
        FragmentActivity activity = k();

        switch (item.getItemId()) {
            case R.id.item_continue_recording:
                AppUtils.continueRecording(selectedRecording, t());
                break;
                
            case R.id.item_trim_acb:
                if(selectedRecording != null)
                    openTrimScreen(selectedRecording, "PlayerFragment - din meniul contextual");
                break;
                
            case R.id.item_delete_acb:
                // Dialogs are shown only while the host activity exists and is neither finishing
                // nor destroyed.
                if (activity != null &&
                        !activity.isFinishing() &&
                        !activity.isDestroyed()) {
                    DeleteDialog.newInstance(
                            new AudioFile[]{selectedRecording})
                            .a(activity.e(),
                                    "delete_dialog");
                }
                break;
                
            case R.id.item_rename_acb:
                if (activity != null &&
                        !activity.isFinishing() &&
                        !activity.isDestroyed()) {
                    RenameDialog.Companion
                            .newInstance(selectedRecording, false)
                            .a(activity.e(),
                                    "rename_dialog");
                }
                break;
                
            case R.id.item_set_as_ringtone_acb:
                AppUtils.setAsRingtone(k(),
                        selectedRecording);
                break;
                
            case R.id.item_share_acb:
                new ShareHelper(k(), selectedRecording)
                        .share();
                break;
        }
        return false;
    }

    /**
     * Pauses the current playback.
     */
    public void pausePlayback()
    {
        MediaControllerCompat.TransportControls 
        transportControls = mediaBrowserHelper.getTransportControls();
        // Null while the browser is not connected, when nothing plays.
        if (transportControls != null) {
            pause(transportControls);
        }
    }
    
    @Override
    public void b(Menu menu) {
        if (menu != null && k() != null) {
            // The sort item is shown only while read permission is granted, and the recorder
            // options item is hidden when AppUtils reports there are none. Items missing from the
            // menu are skipped.
            int read_external_storage_permission_status =
                    ContextCompat.checkSelfPermission(k(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);

            // if read permission is granted display the sort item
            MenuItem recorderOptions = menu.findItem(R.id.recorder_options_menu_item);
            MenuItem sortItem = menu.findItem(R.id.player_sort_menu_item);

            if (recorderOptions != null && !AppUtils.hasRecorderOptions()) {
                recorderOptions.setVisible(false);
            }

            if (sortItem != null) {
                sortItem.setVisible(read_external_storage_permission_status ==
                        PackageManager.PERMISSION_GRANTED);
            }
        }
        super.b(menu);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        f(true);

        // Receivers are registered before any view exists, which is why refreshList checks for a
        // null adapter.
        registerFileReceivers();

        controlsCallback = new ControlsCallback();
        // The helper must exist before the controller callback is registered on it, and it
        // connects only later, in e0().
        mediaBrowserHelper = new BrowserHelper(u());
        mediaControllerCallback = new MediaControllerCallback();
        mediaBrowserHelper.registerCallback(mediaControllerCallback);
        // Must be created before the view-building method, which attaches it to the loop and
        // shuffle buttons.
        clickListener = new ButtonClickListener(this);
    }

    @Override
    public void e(Bundle outState) {
        // store the selected item so it survives recreation
        if (outState == null) {
            outState = new Bundle();
        }

        // A null selectedRecording is stored as null, and after recreation it comes back as null.
        outState.putParcelable(EXTRA_FILE_PATH, selectedRecording);
        super.e(outState);
    }

    @Override
    public void onFilesLoaded() {
        refreshList();
    }

    @Override
    public void onFilesSorted() {
        refreshList();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates without attaching to the container. The fields found here are read by
        // setupRecycler and loadFiles, which run next in a(View, Bundle).
        View view = inflater.inflate(R.layout.player_fragment,
                container, false);
        recyclerView = view.findViewById(R.id.recyclerView);

        folderText = view.findViewById(R.id.recordingsFolderText);
        folderText2 = view.findViewById(R.id.recordingsFolderText2);
        pathAlertImage = view.findViewById(R.id.recordingsPathAlertImage);
        externalCardBackground = view.findViewById(R.id.external_card_background);
        bottomLayout = view.findViewById(R.id.bottomLayout);
        recordingNameText = view.findViewById(R.id.recording_name_text);
        permissionsCard = view.findViewById(R.id.files_permissions_card);
        noDataText = view.findViewById(R.id.no_data_textView);
        nextButtonDescription = view.findViewById(R.id.nextButtonDescription);
        prevButtonDescription = view.findViewById(R.id.prevButtonDescription);
        mediaControls = view.findViewById(R.id.player_controls);
        seekBarLayout = view.findViewById(R.id.player_seekbar);

        PlayerSeekBar seekBar = view.findViewById(R.id.seekBar1);

        loopImageView = view.findViewById(R.id.playbackLoop_ImageView);
        if (loopImageView != null) {
            loopImageView.setOnClickListener(clickListener);
            // Initial selected state comes from the stored preferences, so the icons match the
            // loop and shuffle modes that applyPlaybackOptions will send.
            loopImageView.setSelected(
                    Preferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false));
        }
        shuffleButton = view.findViewById(R.id.shuffle_ImageView);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(clickListener);
            shuffleButton.setSelected(
                    Preferences.getInstance().getBoolean("SHUFFLE_KEY", false));
        }
        return view;
    }

    private boolean launchExternalPlayer(AudioFile fileInfo) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileInfo.getUri(u()),
            "audio/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent
            .FLAG_GRANT_READ_URI_PERMISSION);
            // Any failure, such as no app handling the intent, is logged, shown as a toast and
            // reported as false; playItem then falls back to the built-in player.
            try {
                    ((FragmentActivity)
                    k()).startActivity(intent);
                    return true;
            } catch (Exception e1) {
                    Log.e(PlayerFragment.class.getName(), e1.getMessage(), e1);
                    Toast.makeText(k(), "External player not found!",
                    Toast.LENGTH_LONG).show();
            }
             
            return false;
    }

    @Override
    public boolean b(MenuItem item) {
        int id = item.getItemId();

        FragmentManager fm = z();
        Activity activity = k();
        // The sort dialog opens only with a fragment manager and a live host; every other item, or
        // a dead host, goes to the superclass.
        if (id == R.id.player_sort_menu_item &&
                fm != null &&
                activity != null &&
                !activity.isFinishing() &&
                !activity.isDestroyed()) {
            SortDialog d = new SortDialog();
            d.a(fm, "sort_dialog");
            return true;
        }
        return super.b(item);
    }
    
    private void applyPlaybackOptions(MediaControllerCompat.TransportControls transportControls) {
            if (transportControls == null) {
                return;
            }

            Preferences preferences = Preferences.getInstance();

            boolean loop = preferences.getBoolean("PLAYBACK_LOOP_KEY", false);
            boolean autoPlay = Preferences.getInstance().getBoolean(AppContext.context.getString(R.string.auto_play_key), false);
            boolean shuffle = Preferences.getInstance().getBoolean("SHUFFLE_KEY", false);

            // Loop takes precedence over auto-play. With loop=false and autoPlay=true the repeat
            // mode is REPEAT_MODE_ALL; with loop=true it is REPEAT_MODE_ONE whatever autoPlay
            // says; with both false it is REPEAT_MODE_NONE.
            transportControls.a((loop ? PlaybackStateCompat.REPEAT_MODE_ONE : autoPlay ? PlaybackStateCompat.REPEAT_MODE_ALL : PlaybackStateCompat.REPEAT_MODE_NONE));
            // Shuffle maps directly to SHUFFLE_MODE_ALL or SHUFFLE_MODE_NONE.
            transportControls.b((shuffle ? PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE));
    }

    /**
     * Handles the external-storage card and the loop and shuffle toggles; any other view id does
     * nothing.
     */
    private static class ButtonClickListener implements
    View.OnClickListener {
            WeakReference<PlayerFragment> fragmentRef;
            final PlayerFragment fragment;

            public ButtonClickListener(PlayerFragment fragment) {
                    fragmentRef = new WeakReference<>(fragment);
                    this.fragment = fragmentRef.get();
            }

            @Override
            public void onClick(View v) {
                    if (v.getId() == R.id
                    .external_card_background) {
                            SdCardWarningDialog
                            .newInstance()
                            .a
                            (fragment.k().e(), "warningDialogSd");
                    } else if (v.getId() == R.id.playbackLoop_ImageView) {
                            // The new value is the inverse of the stored preference, not of the
                            // view's state. With loop stored false it becomes true, shuffle is
                            // cleared in both the preferences and the view, and the new modes are
                            // sent.
                            boolean loop = !Preferences.getInstance().getBoolean("PLAYBACK_LOOP_KEY", false);

                            v.setSelected(loop);
                            if (loop) 
                            {
                                    Preferences.getInstance().putBoolean("SHUFFLE_KEY", false);
                                    fragment.shuffleButton.setSelected(false);
                            }

                            Preferences.getInstance().putBoolean("PLAYBACK_LOOP_KEY", loop);

                            // Does nothing while the helper has no transport controls, because
                            // applyPlaybackOptions returns early on null; the preference still
                            // takes effect on the next playItem.
                            fragment.applyPlaybackOptions(fragment.mediaBrowserHelper.getTransportControls());
                            
                            Toast.makeText(fragment.k(), (loop ? R.string.playback_loop_enabled : R.string.playback_loop_disabled),
                            Toast.LENGTH_SHORT).show();
                    } 
                    else if (v.getId() == R.id.shuffle_ImageView)
                    {
                            boolean shuffle = !Preferences.getInstance().getBoolean("SHUFFLE_KEY", false);

                            v.setSelected(shuffle);
                            // Turning shuffle on clears loop. applyPlaybackOptions runs once after
                            // loop is cleared and again after SHUFFLE_KEY is stored, and the
                            // second call is the one that carries the new shuffle value.
                            if (shuffle)
                            {
                                    Preferences.getInstance().putBoolean
                                    ("PLAYBACK_LOOP_KEY", false);
                                    fragment.applyPlaybackOptions(fragment.mediaBrowserHelper.getTransportControls());
                                    fragment.loopImageView.setSelected(false);
                            }
                            
                            Preferences.getInstance().putBoolean("SHUFFLE_KEY", shuffle);
                            fragment.applyPlaybackOptions(fragment.mediaBrowserHelper.getTransportControls());
                    }
            }
    }

    private class BrowserHelper extends MediaBrowserHelper {
            BrowserHelper(Context context) {
                    // Binds the helper to MusicService. Once connected, the seek bar gets the
                    // fragment's helper so it can follow playback.
                    super(context, MusicService.class);
            }

            @Override
            protected void onConnected(MediaControllerCompat mediaController) 
            {
                    seekBarLayout.setMediaBrowserHelper(PlayerFragment.this
                    .mediaBrowserHelper);
            }

            @Override
            protected void onChildrenLoaded(String parentId,
            List<? extends MediaBrowserCompat.MediaItem> children) {
                    super.onChildrenLoaded(parentId, children);

                    MediaControllerCompat mediaControllerCompat = getMediaController();

                    // Each child goes to the controller together with its index i, so positions 0
                    // to n-1 follow the order in which the browser delivered the children.
                    for (int i = 0; i < children.size(); i++) {
                            mediaControllerCompat.a(children.get(i).a(), i);
                    }
                    mediaControllerCompat.c().d();
            }
    }

    
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        
           @Override
           public void a(PlaybackStateCompat playbackState) {
                   // The state is stored first so that isPlaying and the adapter see the new
                   // value.
                   PlayerFragment.this.playbackState = playbackState;
                   boolean isPlaying = playbackState != null &&
                           playbackState.g() ==
                                   PlaybackStateCompat.STATE_PLAYING;

                   // The panel is slid back in only when playback starts; pausing or stopping
                   // leaves it wherever scrolling put it.
                   if (isPlaying) {
                           animatePanelIn();
                   }

                   // update the playlist with the new state
                   adapter.updatePlaybackState(playbackState,
                           mediaMetadata);

                   // update the play/pause controls
                   mediaControls.setPlaying
                   (isPlaying);
           }

           @Override
           public void a(MediaMetadataCompat metadata) 
           {
                   // Null metadata only empties the title and returns; mediaMetadata keeps its
                   // previous value.
                   if (metadata == null) {
                        if (recordingNameText != null) {
                            recordingNameText.setText("");
                        }
                        return;
                   }

                    if (recordingNameText != null) {
                        recordingNameText.setText(metadata.d(
                        MediaMetadataCompat.METADATA_KEY_TITLE));
                    }

                   // Stored before the adapter is updated, so getCurrentMediaId already returns
                   // the new id when rows compare against it.
                   mediaMetadata = metadata;

                   // update the playlist with the new metadata
                   adapter.updatePlaybackState(
                           playbackState, metadata);
           }
       
            /**
             * Slides the bottom layout back into view.
             * Called when playback has been started.
             */
            private void animatePanelIn() {
                    // A null panel, or one already at translation 0, needs no animation.
                    if (bottomLayout == null ||
                    bottomLayout.getTranslationY() == 0) {
                            return;
                    }

                    ViewPropertyAnimator bottomLayoutAnimator =
                    bottomLayout.animate().translationY(0);
                    bottomLayoutAnimator
                    .setInterpolator(new AccelerateInterpolator(1))
                    .start();

                    // Append padding to the list so
                     // the bottomLayout won't overlap list's content
                    bottomLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                    recyclerView
                                    .getPaddingTop(),
                                    recyclerView.getPaddingRight(),
                                    bottomLayout.getHeight());
                            }
                    }, bottomLayoutAnimator.getDuration());
            }
    }

    /**
     * Animate the bottom layout when the recycle view is scrolled.
     * Animate the bottom layout in and out of the view.
     */
    private static class RecyclerScrollListener extends RecyclerView.OnScrollListener {
            private WeakReference<PlayerFragment> fragmentRef;

            RecyclerScrollListener(PlayerFragment fragment) {
                    this.fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public void a(RecyclerView recyclerView, int newState) {
                    super.a(recyclerView, newState);
                    // If the fragment is gone, the event is logged and ignored.
                    if (fragmentRef == null || fragmentRef.get() == null) {
                            Log.e("PlayerFragment", "player " +
                            "weakInstance is" +
                            " null!!!!", new NullPointerException());
                            return;
                    }

                    final PlayerFragment fragment = fragmentRef.get();
                    // When scrolling stops with the panel partly hidden, it snaps to the nearer
                    // end. With height 200 and translation 60, deltaUp is 60 and deltaDown 140, so
                    // it slides back to 0 and the padding becomes 200 once the animation ends.
                    // With translation 150, deltaUp is 150 and deltaDown 50, so the padding drops
                    // to 0 at once and the panel slides out. A tie at 100 shows the panel.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (fragment.bottomLayout.getTranslationY
                            () != 0) {
                                    float deltaUp =
                                    Math.abs(
                                    fragment.bottomLayout.getTranslationY() -
                                    0);
                                    float deltaDown = Math.abs(fragment
                                    .bottomLayout
                                    .getTranslationY() -
                                    fragment
                                    .bottomLayout
                                    .getHeight());
                                    if (Math.min(deltaDown, deltaUp) == deltaUp) {
                                            ViewPropertyAnimator animator =
                                            fragment.bottomLayout.animate().translationY(0);
                                            animator
                                            .setInterpolator(new AccelerateInterpolator(1))
                                            .start();

                                            // Append padding to the list so the bottomLayout
                                            // won't overlap list's content
                                            fragment.bottomLayout.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                            fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(),
                                                            fragment.recyclerView.getPaddingTop(),
                                                            fragment.recyclerView.getPaddingRight(),
                                                            fragment.bottomLayout.getHeight());
                                                    }
                                            }, animator.getDuration());
                                    } else {
                                            fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(),
                                            fragment.recyclerView.getPaddingTop(),
                                            fragment.recyclerView.getPaddingRight(),
                                            0);

                                            fragment.bottomLayout.animate()
                                            .translationY(fragment.bottomLayout.getHeight())
                                            .setInterpolator(new DecelerateInterpolator(1))
                                            .start();
                                    }
                            }
                    }
            }

            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                    super.a(recyclerView, dx, dy);

                    // Vertical-only movement matters. While something is playing, the panel stays
                    // where it is.
                    if (dy == 0) {
                            return;
                    }
                    if (fragmentRef.get() == null) {
                            return;
                    }

                    if (fragmentRef.get().isPlaying()) {
                            return;
                    }

                    final PlayerFragment fragment = fragmentRef.get();

                    float maxTranslateY = fragment.bottomLayout.getHeight();
                    // Only when the panel is fully shown: if the rows below the first visible one
                    // can't fill twice the panel's height, it is not hidden. With 10 rows of
                    // 100px, a 150px panel and first visible index 7, the two remaining rows give
                    // 200 < 300, so the method returns.
                    if (fragment.recyclerView.getChildCount() > 0 &&
                            fragment.bottomLayout.
                                getTranslationY() == 0) {
                            int itemSize = fragment.recyclerView.getChildAt(0).getHeight();
                            // The cast requires the list's layout manager to be a
                            // LinearLayoutManager or a subclass of it, which holds for both
                            // managers set in setupRecycler only if they extend it.
                            int firstVisibleItem = ((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).G();

                            int remainingItems = fragment.recyclerView.getAdapter().a() -
                                    firstVisibleItem - 1;
                            if (remainingItems * itemSize < fragment.bottomLayout.getHeight() * 2) {
                                    return;
                            }
                    }

                    // A fully hidden panel ignores further downward scroll, and a fully shown one
                    // ignores upward scroll.
                    if (fragment.bottomLayout.getTranslationY() >= maxTranslateY && dy > 0) {
                            return;
                    }
                    if (fragment.bottomLayout.getTranslationY() <= 0 && dy < 0) {
                            return;
                    }
                    // The panel moves one pixel per scrolled pixel, clamped to the range 0 to its
                    // height. With height 200, translation 50 and dy 30 it moves to 80, and the
                    // list's bottom padding becomes 120.
                    float newYPos = fragment.bottomLayout.getTranslationY() + dy;

                    if (newYPos > maxTranslateY) {
                            newYPos = maxTranslateY;
                    }
                    if (newYPos < 0) {
                            newYPos = 0;
                    }

                    fragment.bottomLayout.setTranslationY(newYPos);

                    // Append padding to the list so the bottomLayout
                    // won't overlap list's content
                    fragment.recyclerView.setPadding(fragment.recyclerView.getPaddingLeft(),
                            fragment.recyclerView.getPaddingTop(),
                            fragment.recyclerView.getPaddingRight(),
                            (int) (maxTranslateY - newYPos));
            }
    }

    /**
     *
     * @param recording - Recording that is to be played.
     */
    public void playRecording(AudioFile recording) {
            // Does nothing while the browser isn't connected and so has no transport controls.
            MediaControllerCompat.TransportControls
            transportControls = mediaBrowserHelper.getTransportControls();
            if (transportControls != null) {
                    playItem(recording, transportControls);
            }
    }

    /**
     * Called when files were removed.
     *
     * @param actions - the affected files
     */
    @Override
    public void onFilesRemoved(List<String> removedPaths) {
        refreshList();
        
        List<AudioFile> list = FilesManager.getInstance().getFiles();
        // A null list, or an empty list while selection mode is open, finishes the mode; otherwise
        // updateActionMode recounts the selection, which also closes the mode when nothing is left
        // selected.
        if (list == null ||
                (list.size() == 0 &&
                        actionMode != null)) {
            //all items have been deleted from the list. finish acb if needed
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            updateActionMode();
        }
    }

    /**
     * After the view is created:
     * <ol>
     * <li>Look up the external storage folders
     * <li>Setup the list for displaying the files
     * <li>Setup the permission button
     * </ol>
     *
     * @param view The fragment root view
     * @param savedInstanceState The saved state
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        // Restores the recording of the last overflow menu so onMenuItemClick still has a target
        // after recreation.
        if (savedInstanceState != null) {
            selectedRecording =
                    savedInstanceState.getParcelable(EXTRA_FILE_PATH);
        }

        // The folder lookup and the list setup both rely on the views found by the inflating
        // method, and the list setup also reads bottomLayout, so this runs after inflation.
        loadFiles();

        setupRecycler();

        setupPermissionButton();
    }

    @Override
    public void onFileRenamed(String fromPath, String toPath) {
        refreshList();
    }

    /**
     * Set through setRecordingListener and cleared in Y(); onRecordingSelected skips it when null.
     */
    private OnRecordingSelectedListener recordingListener;

    public void setRecordingListener(OnRecordingSelectedListener listener) {
        recordingListener = listener;
    }

    @Override
    public void onFileModified(String fileName) {
        refreshList();
    }

    /**
     * Plays the given item, or starts playback when no item is given.
     * Opens the item in an external player if that option is enabled.
     *
     * @param recording Recording to play.
     * @param transportControls Media transport controls.
     */
    public void playItem(AudioFile recording, MediaControllerCompat.TransportControls
            transportControls) {
        // An external player is tried only when the preference is on and a recording is given; if
        // the launch fails, playback continues internally below.
        String externalPlayerKey =
                a(R.string.external_player_key);

        boolean launchExternalPlayer = Preferences.getInstance().getBoolean(externalPlayerKey, false);
        if (launchExternalPlayer               &&
                (recording != null &&
                        launchExternalPlayer(recording))) {
            return;
        }

        // The current loop, auto-play and shuffle preferences are sent before every start, so
        // changes made while stopped take effect.
        applyPlaybackOptions(transportControls);

        // With no recording the no-argument call on the controls is used, which the play button
        // relies on. With a recording, its path goes as the media id, the same value
        // getCurrentMediaId compares against.
        if (recording == null) {
            transportControls.c();
        } else {
            String mediaId = recording.getPath();
            transportControls.a(
                    mediaId, null);
        }
    }

    /**
     * Used to pause the file playback.
     */
    public void pause(MediaControllerCompat.TransportControls transportControls) {
        // Callers pass non-null controls: pausePlayback and the click handlers check the helper's
        // controls first.
        transportControls.b();
    }

    /**
     * Shows or hides the external storage warning once the external
     * files folders are known.
     *
     * @param externalFilesDir The external files folders
     */
    private void updateExternalStorageViews(File[] externalFilesDir) {
        boolean externalPathExists = false;
        // Index 1 is the second external files folder. A one-element array or a null entry there
        // leaves externalPathExists false, so the warning views are hidden.
        if (externalFilesDir != null && 
            externalFilesDir.length > 1 &&
                externalFilesDir[1] != null) 
        {
            String currentPath =
                    externalFilesDir[1].getAbsolutePath();
            String externalPath = StorageLocations.getInstance()
                    .getExternalDir()
                    .getAbsolutePath();
            externalPathExists = currentPath.equals(externalPath);
        }
        
        // A null array, as when the lookup could not run, hides the three views and leaves the
        // card without a click listener.
        if (externalFilesDir != null) {
            pathAlertImage.setVisibility(externalPathExists ? View.VISIBLE : View.GONE);
            folderText.setVisibility(externalPathExists ? View.VISIBLE : View.GONE);
            folderText2.setVisibility(externalPathExists ?
                    View.VISIBLE : View.GONE);
            externalCardBackground.setOnClickListener(clickListener);
        } else 
        {
            pathAlertImage.setVisibility(View.GONE);
            folderText.setVisibility(View.GONE);
            folderText2.setVisibility(View.GONE);
        }
    }

        @Override
    public void a(int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Code 2 is the code used by the grant button in setupPermissionButton; any other code
        // goes to the superclass.
        if (requestCode == 2) {
            for (int i = 0; i < permissions.length; i++) {
                // On a grant, files are loaded, the card is swapped for the list, and the options
                // menu is invalidated so b(Menu) shows the sort item again.
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    FilesManager.getInstance()
                            .loadFiles();
                    updatePermissionViews();
                    if (k() != null) {
                        k().invalidateOptionsMenu();
                    }
                } else if (permissions[i].equals(
                        Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        grantResults[i] == PackageManager.PERMISSION_DENIED &&
                        permissions.length == 1) {
                    permissionDenied = true;
                }
            }
            } else {
                super.a(requestCode, permissions, grantResults);
            }
    }

    /**
     * If there are no items left selected then finish the acb
     */
    @Override
    public void onFilesSelected(List<String> fileNames) 
    {
        // Refreshes the rows first, so the selection marks are drawn before updateActionMode
        // recounts them.
        refreshList();
        updateActionMode();
    }

    
    @Override
    public void onFileAdded(String filePath) {
        refreshList();
    }

    @Override
    public void onFolderChanged(String oldFile, String newFile) {

        //refresh the list
        FilesManager.getInstance().loadFiles();

        // FilesManager reloads in every case, but the folder lookup restarts only when P() and U()
        // both return false. Any running task is cancelled first, so only the new task's result
        // reaches the views.
        if (!P() && !U()) {
            if (loadFilesTask != null && !loadFilesTask.isCancelled()) {
                loadFilesTask.cancel(false);
            }
            loadFilesTask = new LoadExternalDirsTask();
            loadFilesTask.execute();
        }
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int result, DialogResultListener.DialogId dialogId) {
        if (dialogId == DialogResultListener.DialogId.DIALOG_ID_PERMISSIONS_DENIED) {
            try {
                // Opens this app's details page in system settings so the user can grant storage
                // access; any failure to start it is only printed.
                Intent intent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + u().getPackageName()));
                a(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRecordingSelected(AudioFile fileInfo) {
        // The fragment acts only as a relay: without a registered listener, the selection is
        // dropped.
        if (recordingListener != null) {
            recordingListener.onRecordingSelected(fileInfo);
        }
    }

    /**
     * Drives the toolbar action mode for multi-selection. It writes the fragment's actionMode and
     * selectedCount, and it reads the selection from FilesManager instead of from the adapter.
     */
    private static class SelectionActionCallback implements ActionMode.Callback {
            WeakReference<PlayerFragment> fragmentRef;
            final PlayerFragment fragment;

            SelectionActionCallback(PlayerFragment fragment) {
                    this.fragmentRef = new WeakReference<>(fragment);
                    this.fragment = fragmentRef.get();
            }

            private void deleteSelected() {
                    FragmentActivity activity = fragment.k();
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            // Hands every selected file to one DeleteDialog, but only while the
                            // host activity is alive.
                            DeleteDialog.newInstance(FilesManager.getInstance().getSelectedFiles()).a(activity.e
                            (), "delete_dialog");
                    }
            }

            private void renameSelected() {
                    FragmentActivity activity = fragment.k();
                    // Rename works on the single file FilesManager reports as selected; a null
                    // result shows no dialog.
                    AudioFile fileInfo = FilesManager.getInstance().getSelectedFile();

                    if (fileInfo != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            RenameDialog.Companion.newInstance(fileInfo, false).a
                            (activity.e(), "rename_dialog");
                    }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.item_delete_acb) {
                            deleteSelected();
                            return true;
                    } else if (itemId == R.id.item_rename_acb) {
                            renameSelected();
                            return true;
                    } 
                    else if (itemId == R.id.item_share_acb) {
                            // Shares every selected file, as delete does.
                            ArrayList<Uri> uris = new ArrayList<>();
                            // Walks the whole list and collects the URI of every selected file for
                            // a single share.
                            for (AudioFile fileInfo : FilesManager.getInstance().getFiles()) {
                                    if (fileInfo.isSelected()) uris.add(fileInfo.getUri(fragment.u()));
                            }
                            new ShareRecording(fragment.k(), uris).share();
                            return true;
                    } 
                    else if (itemId == R.id.item_set_as_ringtone_acb) {
                            AppUtils.setAsRingtone(fragment.k(), FilesManager.getInstance().getSelectedFile
                            ());
                            return true;
                    }
                    else if (itemId == R.id.item_select_all_acb) {
                            selectAll(mode);
                            return true;
                    } else if (itemId == R.id.item_continue_recording) {
                            // Continue recording and trim finish the mode after acting, so the
                            // selection is cleared when the next screen opens.
                            AppUtils.continueRecording(FilesManager.getInstance().getSelectedFile(), fragment.t());
                            mode.finish();
                            return true;
                    }  
                    else if (itemId == R.id.item_trim_acb){
                            AudioFile fileInfo = FilesManager.getInstance().getSelectedFile();
                            // With no single selected file, an error toast is shown, and the mode
                            // still finishes.
                            if(fileInfo != null)
                                fragment.openTrimScreen(fileInfo, "PlayerFragment - din contextual menu");
                            else 
                                Toast.makeText(fragment.u(), R.string.error, Toast.LENGTH_SHORT).show();
                                
                            mode.finish();
                            return true;
                    }
                    return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Storing the mode lets updateActionMode retitle and invalidate it instead of
                    // opening a second one.
                    fragment.actionMode = mode;
                    mode.getMenuInflater().inflate(R.menu.recording_selection, menu);
                    return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                    // Clears the selected flag on every file and refreshes this fragment's rows;
                    // the mode reference is dropped first so updateActionMode won't reuse a
                    // finished mode.
                    fragment.actionMode = null;

                    // manually unselect all items
                    Vector<AudioFile> list = FilesManager.getInstance().getFiles();

                    if (list != null) 
                    {
                            for (AudioFile fileInfo : list) 
                            {
                                    if (fileInfo.isSelected()) 
                                    {
                                            fileInfo.setSelected(false);
                                    }
                            }
                    }

                    fragment.refreshList();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
            {
                    // The title is "selected/total", for example "3/5", built from the cached
                    // selectedCount.
                    mode.setTitle(fragment.selectedCount + "/" + FilesManager.getInstance().getFileCount());

                    int selectedItemsCount =
                    FilesManager.getInstance().getSelectedCount();
                    int totalItemCount =
                    FilesManager.getInstance().getFileCount();

                    MenuItem trimItem =
                    menu.findItem(R.id.item_trim_acb);
                    MenuItem renameItem = menu
                    .findItem(R.id.item_rename_acb);
                    MenuItem deleteItem = menu
                    .findItem(R.id.item_delete_acb);
                    MenuItem shareItem = menu
                    .findItem(R.id.item_share_acb);
                    MenuItem continueRecordingItem =
                    menu.findItem(R.id.item_continue_recording);
                    MenuItem ringtoneItem = menu.findItem(
                    R.id.item_set_as_ringtone_acb);
                    MenuItem selectAllItem = menu.findItem(R.id.item_select_all_acb);

                    AudioFile fileInfo = FilesManager.getInstance().getSelectedFile();
                    boolean isSpecialFile = fileInfo instanceof AppendableRecording || fileInfo instanceof ResumableRecording;
                    // Exactly one selected file shows everything except continue recording, which
                    // appears only for an appendable or resumable file while the recorder is
                    // neither recording nor paused. When every file is selected, only delete and
                    // share remain. Any other count hides trim, rename, continue and ringtone. One
                    // of one falls into the first branch, because it is checked first.
                    if (selectedItemsCount == 1) 
                    {
                            if (isSpecialFile &&
                                    !RecorderManager.getInstance().isRecording
                                () && 
                                    !RecorderManager.getInstance().isPaused
                                    ()) 
                            {
                                    // one item selected; it can be continued and the recorder is idle
                                    trimItem.setVisible(true);
                                    renameItem.setVisible(true);
                                    deleteItem.setVisible(true);
                                    shareItem.setVisible(true);
                                    continueRecordingItem.setVisible(true);
                                    ringtoneItem.setVisible(true);
                                    selectAllItem.setVisible(true);
                            } 
                            else 
                            {
                                    // one item selected; it can't be continued or the recorder is busy
                                    trimItem.setVisible(true);
                                    renameItem.setVisible(true);
                                    deleteItem.setVisible(true);
                                    shareItem.setVisible(true);
                                    continueRecordingItem.setVisible(false);
                                    ringtoneItem.setVisible(true);
                                    selectAllItem.setVisible(true);
                            }
                    } 
                    else if (selectedItemsCount == totalItemCount) 
                    {
                            // all items selected; only delete and share remain
                            trimItem.setVisible(false);
                            renameItem.setVisible(false);
                            deleteItem.setVisible(true);
                            shareItem.setVisible(true);
                            continueRecordingItem.setVisible(false);
                            ringtoneItem.setVisible(false);
                            selectAllItem.setVisible(false);
                    } 
                    else 
                    {
                    // multiple item selected; disable rename, edit, set as ringtone
                    trimItem.setVisible(false);
                    renameItem.setVisible(false);
                    deleteItem.setVisible(true);
                    shareItem.setVisible(true);
                    continueRecordingItem.setVisible(false);
                    ringtoneItem.setVisible(false);
                    selectAllItem.setVisible(true);
                    }

                    return true;
            }
            
            
            /**
             * Method used by the ACB to select all items
             *
             * @param mode The ACB
             */
            private void selectAll(ActionMode mode) {
                    // Marks each unselected file and collects only the newly marked paths. With 5
                    // files of which 2 are selected, the extra under "files_pats" holds 3 paths
                    // and the title becomes "5/5".
                    Vector<AudioFile> list = FilesManager.getInstance().getFiles();
                    if (list == null) {
                            return;
                    }

                    ArrayList<String> changedItems = new ArrayList<>(list.size());
                    for (AudioFile fileInfo : list) {
                            if (fileInfo.isSelected()) {
                                    continue;
                            }

                            fileInfo.setSelected(true);
                            changedItems.add(fileInfo.getPath());
                    }

                    // The broadcast goes to the same local manager on which the fragment
                    // registered ACTION_FILES_SELECTED.
                    Intent intent = new Intent("ACTION_FILES_SELECTED");
                    intent.putStringArrayListExtra("files_pats", changedItems);
                    LocalBroadcastManager.getInstance(AppContext.context).a
                    (intent);
                    
                    // The count is set directly and the mode invalidated, so onPrepareActionMode
                    // switches to the all-selected menu.
                    fragment.selectedCount = list.size();
                    mode.setTitle(list.size() + "/" + list.size());
                    fragment.actionMode.invalidate();
            }
    }

    private class ControlsCallback implements MediaControlsCallback {
        @Override
        public void onPlayPauseClicked() {
            MediaControllerCompat.TransportControls 
            transportControls = mediaBrowserHelper.getTransportControls();
            if (transportControls != null) {
                    if (isPlaying()) {
                            pause
                            (transportControls);
                    } else {
                            playItem(null, transportControls);
                    }
            }
        }

        @Override
        public void onPreviousClicked() {
            // Each of these buttons sends one call to the transport controls and is ignored while
            // the helper has none.
            MediaControllerCompat.TransportControls 
            transportControls = mediaBrowserHelper.getTransportControls();
            if (transportControls != null) {
                    transportControls.e();
            }
        }

        @Override
        public void onNextClicked() {
        MediaControllerCompat.TransportControls transportControls = mediaBrowserHelper.getTransportControls();
        if (transportControls != null) {
            transportControls.a();
        }
        }

        @Override
        public void onRewindClicked() {
            MediaControllerCompat.TransportControls transportControls = mediaBrowserHelper.getTransportControls();
            if (transportControls != null) {
                transportControls.f();
            }
        }

        @Override
        public void onForwardClicked() {
            MediaControllerCompat.TransportControls transportControls = mediaBrowserHelper.getTransportControls();
            if (transportControls != null) {
                transportControls.g();
            }
        }
    }

    /**
     * The task reads the fragment's host activity, and a0() cancels it.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadExternalDirsTask extends AsyncTask<Void, Void, File[]> {

        @Override
        protected File[] doInBackground(Void... params) {
            // getExternalFilesDirs needs API 19 or later and a host activity; otherwise null is
            // returned and updateExternalStorageViews hides the warning views.
            File[] externalFilesDir = null;
            Activity activity = k();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && activity != null) {
                externalFilesDir = activity.getExternalFilesDirs(null);
            }

            return externalFilesDir;
        }

        @Override
        protected void onPostExecute(File[] files) {
            super.onPostExecute(files);

            // The views are touched only when P() and U() both return false.
            if (!P() && !U()) {
                updateExternalStorageViews(files);
            }
        }
    }
    
    public void openTrimScreen(AudioFile fileInfo, String source)
    {
        // stop playback before opening the trim screen
        pausePlayback();

        // Passes the recording both as the AudioFile under "file_path" and as its absolute path
        // string, plus the caller's source tag under "source_screen".
        Intent extras = new Intent(k(),TrimActivity.class);
        extras.putExtra("file_path", fileInfo);
        extras.putExtra("file_path_string", fileInfo.getFile().getAbsolutePath());

        extras.putExtra("source_screen", source);
        a(extras);
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    @Override
    public void onPageSelected() {

    }
    
    @Override
    public void onPageUnselected() {

    }
}
