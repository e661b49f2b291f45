/*
 * Keeps an in-memory catalog of the recordings in the recordings folder in step with the disk, the
 * media scanner, cloud uploads and local broadcasts. startLoading fills the list on a background
 * thread. loadNewRecording adds or refreshes one file, and the delete methods remove files from
 * disk, optionally from the cloud provider, and from the list. Each of these runs under one shared
 * lock and announces its change with a broadcast. moveFiles moves audio files between folders on
 * its own thread: it tries renames first and falls back to a byte copy that reports progress,
 * cancel and errors through a ProgressCallback.
 */
package app.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cloud.dalvetec.CloudProvider;
import cloud.dalvetec.CloudProvidersApi;
import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.StorageUtils;

import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.gui.recorder.RecordingController;
import audiorec.com.gui.tools.MediaScannerWrapper;
import audiorec.com.gui.tools.ProgressCallback;

import com.audioRec.pro2.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class RecordingFileManager {

    private static RecordingFileManager instance;
    /**
     * Null until the first load or loadNewRecording; getCount and findByPath check for null before
     * touching it.
     */
    private Vector<RecordingFile> files;
    /**
     * Volatile because background threads write it while callers poll isMoving.
     */
    private volatile boolean moving;
    private ProgressCallback moveListener;

    private volatile boolean loading;

    private RecordingFileManager() {
    }

    public static RecordingFileManager getInstance() {
        if (instance == null) {
            instance = new RecordingFileManager();
        }

        return instance;
    }

    /**
     * Guards the files list across the loading thread, loadNewRecording and deletions.
     */
    private final Object lock = new Object();

    /* methods for initialization of the list */

    private void loadFiles() {
        // Set before taking the lock, so isLoading already reports true while another operation
        // still holds it.
        loading = true;
        synchronized (lock) {
            File[] rawFiles = listRecordingFiles();
            // isNew true clears an existing list, so a reload replaces the entries instead of
            // appending duplicates.
            prepareList(rawFiles.length, true);
            for (File file : rawFiles) {
                RecordingFile recordingFile = AudioFiles.openAudioFile(file);
                if (recordingFile != null) {
                    // Files that openAudioFile cannot open are skipped, and during a recording the
                    // file whose name matches the current recording is left out of the list.
                    if (!RecordingController.getInstance().isRecording() ||
                            !TextUtils.equals(RecordingPaths.getInstance().getFileName(RecordingController.getInstance().getCurrentFile()), recordingFile.getFileName())) {
                        addFile(recordingFile);
                    }
                }
            }
            loading = false;
            Intent notifyFilesLoaded = new Intent("ACTION_FILES_LOADED");
            // The broadcast goes out while the lock is still held, after loading has been cleared.
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(notifyFilesLoaded);
        }

    }

    File[] listRecordingFiles() {
        File recDir = RecordingPaths.getInstance().getRecordingDir();
        if (!recDir.exists()) {
            return new File[0];
        }
        File[] result = recDir.listFiles(StorageUtils.getAudioFileFilter());
        // An empty array stands in both for a missing folder and for listFiles returning null on
        // an I/O error.
        return result != null ? result : new File[0];
    }

    public int getCount() {
        return files == null ? 0 : files.size();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isMoving() {
        return moving;
    }

    public void startLoading() {
        new LoadFilesThread().start();
    }

    private class LoadFilesThread extends Thread {
        @Override
        public void run() {
            loadFiles();
        }
    }

    public RecordingFile getFirstFile() {
        synchronized (lock) {
            if (files != null && !files.isEmpty()) {
                return files.firstElement();
            } else {
                return null;
            }
        }
    }

    public RecordingFile findByPath(String path) {
        if (files == null || path == null) {
            return null;
        }
        synchronized (lock) {
            for (RecordingFile file : files) {
                if (TextUtils.equals(file.getFile().getAbsolutePath(), path)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live Vector itself; the lock covers only reading the reference, so a caller
     * iterating it can see later changes.
     */
    public Vector<RecordingFile> getFileList() {
        synchronized (lock) {
            return files;
        }
    }

    private boolean deleteFile(RecordingFile recordingFile) {
        if (recordingFile == null) {
            return false;
        }

        boolean removed = recordingFile.delete();
        // The media scanner is asked to rescan the path whether or not the delete succeeded.
        scanFile(recordingFile.getPath());
        return removed;
    }

    public void scanFile(String path) {
        new MediaScannerWrapper(AppGlobals.appContext, path, "audio/*").connect();
    }

    private void prepareList(int size, boolean isNew) {
        // isNew false keeps the current entries; size only sets the initial capacity when the list
        // is first created.
        if (files != null && isNew) {
            files.clear();
        } else if (files == null) {
            files = new Vector<>(size);
        }
    }

    private void addFile(RecordingFile recordingFile) {
        files.add(recordingFile);
    }

    public void loadNewRecording(String path, boolean askForFileName, boolean temporary) {
        // An empty or null path is reported to Crashlytics, logged and otherwise ignored.
        if (TextUtils.isEmpty(path)) {
            Exception exc = new NullPointerException("LoadNewlyRecording - given path is empty/null!!!");
            Crashlytics.logException(exc);
            Log.e("ARFilesManager", exc.getMessage(), exc);
            return;
        }
        synchronized (lock) {
            try {
                RecordingFile recordingFile = AudioFiles.openAudioFile(new File(path));
                if (recordingFile != null) {
                    // Makes sure the list exists without clearing it.
                    prepareList(1, false);

                    scanFile(path);

                    // An entry equal under RecordingFile.equals is updated in place and announced
                    // as modified; otherwise the file is added, sorted in, possibly uploaded and
                    // announced as added.
                    int index = files.indexOf(recordingFile);
                    if (index > -1) {
                        files.get(index).copyFrom(recordingFile);
                        Intent intent = new Intent("ACTION_FILE_MODIFIED");
                        intent.putExtra("file_id", recordingFile.getPath());
                        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
                    } else {
                        addFile(recordingFile);
                        // Keeps the list in RecordingFile's natural order after each insertion.
                        Collections.sort(files);

                        boolean askFilename = PrefsStore.getInstance().getBoolean(AppGlobals.appContext
                                .getString(R.string.ask_for_filename_key), false);
                        // Uploads only non-temporary files when the caller asked for a file name
                        // or the ask-for-filename preference is off. Example: temporary false,
                        // askForFileName false, preference true gives true && (false || false), so
                        // no upload.
                        if (!temporary && (askForFileName || !askFilename)) {
                            CloudProvidersApi.enqueueUpload(AppGlobals.appContext, recordingFile.getFile());
                        }

                        // Stamps the file with the recording's start time, falling back to its
                        // current modification time when the controller reports 0; the
                        // setLastModified result is ignored.
                        long lastModified = RecordingController.getInstance().getStartTime();
                        if (lastModified == 0) {
                            lastModified = recordingFile.getFile().lastModified();
                        }
                        recordingFile.getFile().setLastModified(lastModified);

                        // file added to catalog, so broadcast an event
                        Intent intent = new Intent("ACTION_FILE_ADDED");
                        intent.putExtra("file_id", recordingFile.getPath());
                        LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
                    }
                } else {
                    Exception exc = new NullPointerException("LoadNewlyRecording - recording is null!!!");
                    Crashlytics.logException(exc);
                    Log.e("ARFilesManager", exc.getMessage(), exc);
                }
            } catch (Exception e) {
                // Any exception in the block is logged and swallowed, and no broadcast is sent.
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }
    }

    /* methods for deleting */

    public void delete(Context context, RecordingFile recordingFile) {
        deleteFiles(context, recordingFile);
    }

    public void deleteWithChoice(Context context, RecordingFile recordingFile, boolean stayInCloud) {
        deleteFilesInternal(context, stayInCloud, recordingFile);
    }

    public void deleteFiles(Context context, RecordingFile... recordingFiles) {
        deleteFilesInternal(context, false, recordingFiles);
    }

    private void deleteFilesInternal(Context context, boolean stayInCloud, RecordingFile... recordingFiles) {
        // A null or empty selection returns before taking the lock, so no broadcast is sent.
        if (recordingFiles == null || recordingFiles.length == 0) {
            return;
        }
        ArrayList<String> deletedFiles = new ArrayList<>(recordingFiles.length);
        synchronized (lock) {
            for (RecordingFile recordingFile : recordingFiles) {
                // The provider is looked up for each file; cloud deletion happens only if
                // stayInCloud is false and the provider asks for it.
                CloudProvider provider = CloudProvidersApi.findAvailableProvider(context);
                if (!stayInCloud && provider != null && provider.shouldDeleteOnCloudToo()) {
                    CloudProvidersApi.deleteFile(context, recordingFile.getFile());
                }
                // The local delete result is ignored: the entry leaves the list and is reported as
                // removed even if the file stayed on disk.
                deleteFile(recordingFile);
                files.remove(recordingFile);
                deletedFiles.add(recordingFile.getPath());
            }
            Intent intent = new Intent("ACTION_FILES_REMOVED");
            // Receivers must read the path list under exactly this extra key.
            intent.putStringArrayListExtra("files_pats", deletedFiles);
            LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
        }
    }


    /**
     * move methods
     */
    private volatile boolean cancelRequested;

    public void moveFiles(final File srcDir, final File dstDir, ProgressCallback listener) {
        cancelRequested = false;
        // moving is set before the null checks, and every exit path of the worker thread sets it
        // back to false.
        moving = true;
        if (srcDir == null || dstDir == null) {
            return;
        }
        moveListener = listener;

        new Thread() {
            @Override
            public void run() {
                File[] files = srcDir.listFiles(StorageUtils.getAudioFileFilter());
                if (files == null || files.length == 0) {
                    moving = false;
                    return;
                }

                String separator = System.getProperty("file.separator");
                boolean movedByRename = false;
                // Tries a rename for each supported file and stops at the first failure, so
                // movedByRename holds the result of the last attempt.
                for (File file : files) {
                    if (!AudioFiles.isSupportedAudio(file)) {
                        continue;
                    }
                    File dstFile = new File(dstDir.getAbsolutePath() + separator + file.getName());
                    movedByRename = file.renameTo(dstFile);
                    if (!movedByRename) {
                        break;
                    }
                }
                // Files renamed before a failure already sit in dstDir; the copy pass lists srcDir
                // again, so it only handles what remains.
                if (!movedByRename) {
                    long totalSize = 0;
                    files = srcDir.listFiles();
                    // find sum of all sizes of files in dir to be moved
                    for (File file : files) {
                        if (AudioFiles.isSupportedAudio(file)) {
                            // Progress is measured against the total size of the supported files,
                            // so unsupported files do not count.
                            totalSize += file.length();
                        }
                    }
                    boolean isSuccess = true;
                    final int BUFFER_SIZE = 16384;
                    long remaining = totalSize;
                    // Indexed like files; holds each destination written so far so a failed or
                    // cancelled move can delete it.
                    File[] createdFiles = new File[files.length];
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (!AudioFiles.isSupportedAudio(file)) {
                            continue;
                        }
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        long forRead = file.length();
                        File dstFile = new File(dstDir.getAbsolutePath() + separator + file.getName());
                        FileInputStream in;
                        FileOutputStream out;
                        try {
                            in = new FileInputStream(file);
                            out = new FileOutputStream(dstFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            if (moveListener != null) {
                                moveListener.onError();
                            }
                            moving = false;
                            return;
                        }

                        try {
                            // Each read asks for at most min(forRead, 16384) bytes and the loop
                            // stops at end of file, when forRead reaches 0, or on cancel. Progress
                            // is 100 - remaining * 100 / totalSize: total 40000 with 30000 left
                            // gives 25.
                            while (((len = in.read(buffer, 0, (int) Math.min(forRead, buffer.length))) != -1) && (forRead > 0) && !cancelRequested) {
                                forRead -= len;
                                remaining -= len;
                                out.write(buffer, 0, len);
                                if (moveListener != null) {
                                    moveListener.onProgress(100 - (remaining * 100 / totalSize));
                                }
                            }
                        } catch (Exception e) {
                            isSuccess = false;
                            e.printStackTrace();
                            if (moveListener != null) {
                                moveListener.onError();
                            }
                        } finally {
                            try {
                                in.close();
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Recorded even when the copy failed, so the rollback below also removes a
                        // partially written file.
                        createdFiles[i] = dstFile;
                        if (!isSuccess) {
                            break;
                        }
                    }
                    // moving is successful when all files are copied and no exception occurred
                    if (isSuccess && !cancelRequested) {
                        for (File file : files) {
                            if (!AudioFiles.isSupportedAudio(file)) {
                                continue;
                            }
                            file.delete();
                        }
                        if (moveListener != null) {
                            moveListener.onFinish();
                        }
                    } else {
                        // delete halfway copied files
                        for (File file : createdFiles) {
                            if (file != null) {
                                file.delete();
                            }
                        }
                        // The cancel flag is reset here so the next move starts clean; a copy
                        // error already reported onError inside the loop.
                        if (cancelRequested) {
                            cancelRequested = false;
                            if (moveListener != null) {
                                moveListener.onCancel();
                            }
                        }
                    }
                } else {
                    // A move done fully by renames reports onFinish without any progress calls.
                    if (moveListener != null) {
                        moveListener.onFinish();
                    }
                }
                moving = false;
            }
        }.start();
    }

    /**
     * Only the copy loop checks this flag; renames are not interrupted.
     */
    public void cancelMove() {
        cancelRequested = true;
    }

    public void setMoveListener(ProgressCallback callback) {
        moveListener = callback;
    }
}
