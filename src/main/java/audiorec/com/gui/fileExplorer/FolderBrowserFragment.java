/*
 * Lets the user browse storage folders and choose one. The choice is either handed back to the
 * calling activity, or stored as the recordings folder with a broadcast announcing the change.
 * loadFolder updates the path label and starts a FileListTask; its FolderLoadCallback stores the
 * loaded folder in currentFolder and passes the entries to the list adapter. Header buttons and
 * list rows all go through FolderClickListener back into loadFolder. Without the write-storage
 * permission, a card replaces the browsing UI, and its button leads through the rationale dialog
 * and the system request to either an activity recreate or a deferred denial warning.
 */
package audiorec.com.gui.fileExplorer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.PrefsStore;
import app.files.StorageUtils;
import app.dialogs.CallbackDialog;
import app.dialogs.CancelableCallbackDialog;
import app.dialogs.MessageDialog;
import app.dialogs.RenameDialog;
import app.notifications.RecordingFileManager;
import app.notifications.RecordingPaths;

import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.tools.AppUtils;

import com.audioRec.pro2.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

public class FolderBrowserFragment extends Fragment implements MessageDialog.DialogResultListener {

    /**
     * Default audioRec folder under primary external storage, computed once when the class loads.
     */
    private static final String audioRecDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioRec";
    /**
     * Start folder chosen in onCreate; later navigation changes pathTextView and currentFolder,
     * not this field.
     */
    private String currentPath;
    /**
     * True, the intent's default, returns the chosen path to the calling activity. False saves it
     * as the recording folder and broadcasts the change instead.
     */
    private boolean setResultForParent;
    /**
     * The folder whose listing is shown, set only when a load delivers a non-null folder. Going
     * up, creating folders and selecting all read it.
     */
    private FileEntry currentFolder;

    private ListView folderListView;
    protected TextView pathTextView;
    private CardView permissionsCard;
    /**
     * Created only when the permission is held, just before the first loadFolder call.
     */
    private FolderLoadCallback loadCallback;
    protected FolderClickListener clickListener;
    /**
     * Set when the storage permission result is a denial. The warning dialog is shown later in
     * onResume(), not from the result callback itself.
     */
    private boolean pendingDeniedWarning;

    /**
     * Diagnostic flags and the last load's start time. The flags survive recreation through saved
     * state, and all of them are logged if selecting a folder throws.
     */
    private boolean debugAsyncTaskLoaded;
    private boolean debugAsyncTaskLoadedWithNull;
    private boolean debugFolderWasNotNull;
    private long loadStartTime;

    //<editor-fold desc="Static">

    static String getAudioRecDirPath() {
        return audioRecDirPath;
    }

    //</editor-fold>

    //<editor-fold desc="Nested classes">

    protected class FolderClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {

        public FolderClickListener(FolderBrowserFragment fragment) {
        }

        @Override
        public void onClick(View view) {

            // The SD card button opens the second entry of getExternalFilesDirs, the app's
            // directory on secondary storage, when the device reports one. The first entry is
            // primary storage.
            if (view.getId() == R.id.externalSDcardButton)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    final File[] externalDirs = getActivity().getExternalFilesDirs(null);
                    if (externalDirs != null && externalDirs.length > 1 && externalDirs[1] != null) {
                        loadFolder(externalDirs[1].getAbsolutePath());
                    }
                }
            }
            else if (view.getId() == R.id.defaultAudiorecFolder)
            {
                loadFolder(audioRecDirPath);
            }
            else if (view.getId() == R.id.return_imageview) {
                // Going up works only after a folder has loaded; at the filesystem root, getParent
                // is null and nothing happens.
                if(currentFolder instanceof StorageFolder) {
                    String parent = ((StorageFolder) currentFolder).getFile().getParent();
                    if (parent != null)
                        loadFolder(parent);
                }
            }
            else if (view.getId() == R.id.add_button) {
                // Opens the naming dialog with this fragment as its target.
                RenameDialog fragment = new RenameDialog();
                fragment.setTargetFragment(FolderBrowserFragment.this, 1);
                fragment.show(FolderBrowserFragment.this.getParentFragmentManager(), "new_folder_dialog");
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only folders that still exist are opened; taps on file rows or on folders that have
            // since vanished do nothing.
            FileEntry folder = (FileEntry)parent.getAdapter().getItem(position);
            if(folder instanceof StorageFolder && folder.getFile().exists())
                loadFolder(folder.getFile().getAbsolutePath());
        }
    }

    /**
     * Receives FileListTask results and writes them into the fragment's state and list.
     */
    private static class FolderLoadCallback implements FolderLoadListener {

        WeakReference<FolderBrowserFragment> fragmentRef;
        final FolderBrowserFragment fragment;

        public FolderLoadCallback(FolderBrowserFragment folderBrowserFragment) {
            fragmentRef = new WeakReference<>(folderBrowserFragment);
            fragment = fragmentRef.get();
        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onFolderLoaded(ArrayList<FileEntry> items, StorageFolder selectedFolder) {

            // A null folder keeps the previous currentFolder but still shows the new items. It
            // also sets diagnostic flags noting that this happened and whether an earlier folder
            // existed.
            if(selectedFolder != null)
                fragment.currentFolder = selectedFolder;
            else {
                fragment.debugAsyncTaskLoadedWithNull = true;
                if (fragment.currentFolder != null)
                    fragment.debugFolderWasNotNull = true;
            }
            fragment.updateFolderList(items);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without the permission, onCreate stops here, so currentPath stays null and
        // setResultForParent stays false. initViews then shows the permission card instead of
        // loading anything.
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (!AppUtils.hasPermissions(getContext(), permissions))
            return;

        setResultForParent = getActivity().getIntent().getBooleanExtra("SET_RESULT_FOR_PARENT", true);
        // Saved state overrides the intent, so a recreated fragment keeps the caller's choice.
        if (savedInstanceState != null && savedInstanceState.containsKey("SET_RESULT_FOR_PARENT_ACTIVITY")) {
            setResultForParent = savedInstanceState.getBoolean("SET_RESULT_FOR_PARENT_ACTIVITY");
        }

        //set currentPath from savedInstanceState or Intent.extras
        currentPath = getActivity().getIntent().getStringExtra("StartPathKey");
        if (savedInstanceState != null && savedInstanceState.containsKey("currentPathKey")) {
            currentPath = savedInstanceState.getString("currentPathKey");
        }
        // Fallbacks in order: a null or nonexistent path becomes the recording folder, and if that
        // is missing too, the app's private files dir. Example: a start path of a deleted folder
        // goes to the recording dir, or to getFilesDir if the recording dir is also absent.
        if (currentPath == null || !new File(currentPath).exists()) {
            currentPath = RecordingPaths.getInstance().getRecordingDir().getAbsolutePath();
        }
        if (!new File(currentPath).exists()) {
            currentPath = getContext().getFilesDir().getAbsolutePath();
        }

        if (savedInstanceState != null)
        {
            debugAsyncTaskLoaded = savedInstanceState.getBoolean("mDebugAsynckTaskLoaded");
            debugAsyncTaskLoadedWithNull = savedInstanceState.getBoolean("mDebugAsynckTaskLoadedWithNull");
            debugFolderWasNotNull = savedInstanceState.getBoolean("mDebugFolderWasNotNull");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if(outState == null)
            outState = new Bundle();

        // Saves the displayed path rather than currentPath, so a restored fragment reopens the
        // folder the user had navigated to.
        outState.putString("currentPathKey", pathTextView.getText().toString());
        outState.putBoolean("SET_RESULT_FOR_PARENT_ACTIVITY", setResultForParent);
        outState.putBoolean("mDebugAsynckTaskLoaded", debugAsyncTaskLoaded);
        outState.putBoolean("mDebugAsynckTaskLoadedWithNull", debugAsyncTaskLoadedWithNull);
        outState.putBoolean("mDebugFolderWasNotNull", debugFolderWasNotNull);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.file_explorer_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Besides finding views, this wires all listeners and either hides the browsing controls or
     * starts the first folder load.
     */
    protected void initViews(View rootView) {

        View listView = rootView.findViewById(R.id.current_folder_listview);
        // The list view may be absent from the layout, so the adapter and row listener are
        // attached only when it is found.
        if (listView != null) {
            folderListView = (ListView)listView;
        }
        pathTextView = (TextView)rootView.findViewById(R.id.current_folder_path_textview);
        permissionsCard = (CardView) rootView.findViewById(R.id.files_permissions_card);
        final View defaultAudiorecFolder = rootView.findViewById(R.id.defaultAudiorecFolder);
        final View externalSDcardButton = rootView.findViewById(R.id.externalSDcardButton);
        final View addButton = rootView.findViewById(R.id.add_button);


        clickListener = new FolderClickListener(this);
        rootView.findViewById(R.id.return_imageview).setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        externalSDcardButton.setOnClickListener(clickListener);
        defaultAudiorecFolder.setOnClickListener(clickListener);
        permissionsCard.findViewById(R.id.grant_access_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission();
            }
        });

        // The SD card button is hidden before KITKAT, and also when the device reports no second
        // external files dir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            rootView.findViewById(R.id.externalSDcardButton).setVisibility(View.GONE);
        else {
            File[] externalDirs = getActivity().getExternalFilesDirs(null);
            if(externalDirs != null && (externalDirs.length < 2 || externalDirs[1] == null)) {
                rootView.findViewById(R.id.externalSDcardButton).setVisibility(View.GONE);
            }
        }

        if (folderListView != null) {
            folderListView.setAdapter(new FileListAdapter(getContext(), new ArrayList<FileEntry>()));
            folderListView.setOnItemClickListener(clickListener);
        }

        // Without the permission, the card replaces the list, the shortcuts and the header.
        // Granting recreates the activity, which rebuilds these views and then takes the loading
        // branch.
        if (!AppUtils.hasPermissions(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionsCard.setVisibility(View.VISIBLE);
            folderListView.setVisibility(View.GONE);
            defaultAudiorecFolder.setVisibility(View.GONE);
            externalSDcardButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.header_layout).setVisibility(View.GONE);
        }
        else {
            loadCallback = new FolderLoadCallback(this);
            loadFolder(currentPath);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Data Binding">

    protected void loadFolder(String path) {
        // The path label changes at once, while the listing and currentFolder update only when the
        // task calls back.
        pathTextView.setText(path);
        loadStartTime = System.currentTimeMillis();
        new FileListTask(loadCallback).execute(path);
    }

    protected void updateFolderList(ArrayList<FileEntry> files) {
        // Errors here, such as a missing list view, are logged rather than thrown.
        try {
            ((FileListAdapter) folderListView.getAdapter()).setItems(files);
        }
        catch (Exception ex) {
            Log.e(FolderBrowserFragment.class.getName(), ex.getMessage(), ex);
        }
        // Records for the diagnostics that at least one load has been delivered.
        debugAsyncTaskLoaded = true;
    }

    //</editor-fold>

    //<editor-fold desc="Actions">

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.select_menu_item)
        {
            try {
                // The /storage root is refused, compared without regard to case, and then so is
                // any folder StorageUtils.canWriteTo rejects. Both cases show a toast and keep the
                // browser open.
                if ("/storage".equalsIgnoreCase(currentFolder.file.getAbsolutePath())) {
                    Toast.makeText(getActivity(), getString(R.string.cannot_selected_root_folder), Toast.LENGTH_LONG).show();
                    return true;
                }
                if (!StorageUtils.canWriteTo(currentFolder.file)) {
                    Toast.makeText(getActivity(), getString(R.string.folder_read_only), Toast.LENGTH_LONG).show();
                    return true;
                }

                // The move dialog replaces finishing here only when three things hold: the
                // preference allows it (default true), the chosen folder differs from the
                // recording folder, and at least one recording exists. currentPath is not used:
                // after a restore it holds the folder that was shown.
                Vector<RecordingFile> files = RecordingFileManager.getInstance().getFileList();
                String recordingDir = RecordingPaths.getInstance().getRecordingDir().getAbsolutePath();
                // The preference is read with a default of true.
                if (PrefsStore.getInstance().getBoolean(getString(R.string.show_move_recordings_dialog), true)
                        && !TextUtils.equals(recordingDir, currentFolder.file.getAbsolutePath())
                        && files != null && files.size() > 0) {

                    MoveRecordingsDialog dialog = new MoveRecordingsDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("old_folder_path", recordingDir);
                    bundle.putString("new_folder_path", currentFolder.file.getAbsolutePath());
                    dialog.setArguments(bundle);
                    dialog.setTargetFragment(this, 12);
                    dialog.show(getParentFragmentManager(), "moving_files_dialog");
                    return true;
                }
                finishWithResult();
            }
            catch (Exception ex) {

                // If anything above throws, for example when no load has set currentFolder yet,
                // the flags and elapsed time are logged and the activity closes. Example: a load
                // started 1500 ms earlier logs "AsyncTask is loading from: 1500 millisec".
                long durationMillisec = System.currentTimeMillis() - loadStartTime;
                String exceptionMessage = "Caught Crash on onOptionsItemSelected; " +
                        "AsyncTask has loaded files: " + debugAsyncTaskLoaded + "; " +
                        "AsyncTask has loaded files but returned folder is null :" + debugAsyncTaskLoadedWithNull +"; " +
                                "previous folder was != null: " + debugFolderWasNotNull + "; " +
                                "AsyncTask is loading from: " + durationMillisec + " millisec";
                Log.e(FolderBrowserFragment.class.getName(), exceptionMessage, ex);
                getActivity().finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_explorer_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Create a new directory with the particular name.
     *
     * @param name directory name.
     */
    public void createFolder(String name) {
        // Null or empty names are ignored.
        if (TextUtils.isEmpty(name))
            return;

        boolean success = true;
        // The folder is created inside the displayed folder. A name that already exists counts as
        // success and just reloads the listing.
        File file = new File(currentFolder.getFile().getAbsolutePath() + "/" + name);
        if (!file.exists()) {
            success = file.mkdir();
        }

        if (!success) {
            MessageDialog msgDialog = MessageDialog.newInstance(getString(R.string.error), getString(R.string.folder_could_not_be_created));
            msgDialog.show(getParentFragmentManager(), MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_REGULAR.toString());
        } else {
            // Reloads so the new folder shows up in the list.
            loadFolder(currentFolder.getFile().getAbsolutePath());
        }
    }

    /**
     * If setResultForParent is set and an activity exists, RESULT_PATH goes back to the caller.
     * Otherwise the folder is saved and broadcast. Either way, an attached activity then finishes.
     */
    void finishWithResult() {
        Activity activity = getActivity();
        if(setResultForParent && activity != null) {
            activity.getIntent().putExtra("RESULT_PATH", currentFolder.file.getAbsolutePath());
            activity.setResult(Activity.RESULT_OK, activity.getIntent());
        }
        else {
            saveFolderAndBroadcast();
        }
        if (activity != null)
            activity.finish();
    }

    private void saveFolderAndBroadcast() {
        // The old path is captured first and sent along with the new one, so receivers see both
        // the previous and the chosen folder.
        String oldFolderPath = RecordingPaths.getInstance().getRecordingDir().getAbsolutePath();
        String newFolderPath = currentFolder.getFile().getAbsolutePath();
        PrefsStore.getInstance().putString(getString(R.string.dirs_key), newFolderPath);
        // Reloading starts after the new folder path has been stored in preferences.
        RecordingFileManager.getInstance().startLoading();
        Intent intent = new Intent("ACTION_FILES_FOLDER_CHANGED");
        intent.putExtra("new_files_folder_path", newFolderPath);
        intent.putExtra("old_files_folder_path", oldFolderPath);

        Context context = getContext();
        if (context != null) {
            // The broadcast stays in-process and is skipped when the fragment is no longer
            // attached.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Dialogs">

    @Override
    public void onResult(DialogInterface dialog, int buttonClicked, MessageDialog.DialogIdHolder.DialogId dialogId) {

        // The rationale dialog's result leads to the system request. The denied dialog's result
        // opens this app's page in system settings. Which button was clicked is not checked.
        if(dialogId == MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION)
            requestStoragePermission();
        else if(dialogId == MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_DENIED)
        {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivity(intent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Permissions">

    private void requestStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Request code 3 is the one onRequestPermissionsResult matches.
        AppUtils.requestPermissions(this, 3, permission);
    }

    private void checkStoragePermission() {

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Shows the rationale dialog first when the system advises it; otherwise requests the
        // permission directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            String explanation = getString(R.string.write_storage_perm_explain);
            CallbackDialog fragment = CallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_EXPLANATION);
            fragment.setMessage(explanation);
            fragment.setTargetFragment(this, 2);
            fragment.show(getParentFragmentManager(), "permissions explanation");
        }
        else {
            requestStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 3) {

            boolean permissionGranted = true;
            // Every result must be PERMISSION_GRANTED; an empty array leaves the flag true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }

            if (permissionGranted) {
                // Recreating the activity reruns onCreate and initViews with the permission now
                // held, so the folder loads.
                getActivity().recreate();
            }
            else {
                pendingDeniedWarning = true;
            }
        }

        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingDeniedWarning) {
            // The flag is cleared before showing, so each denial produces one warning.
            pendingDeniedWarning = false;
            // Its result comes back through onResult as DIALOG_ID_PERMISSIONS_DENIED, which opens
            // app settings.
            CancelableCallbackDialog fragment = CancelableCallbackDialog.newInstance(MessageDialog.DialogIdHolder.DialogId.DIALOG_ID_PERMISSIONS_DENIED);
            fragment.setMessage(getString(R.string.user_denied_audio_perm));
            fragment.setPositiveButtonText(getString(R.string.open_settings));
            fragment.setTargetFragment(this, 2);
            fragment.show(getParentFragmentManager(), "show warning dialog");
        }
    }

    //</editor-fold>
}
