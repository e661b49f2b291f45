/*
 * Lists one directory off the main thread for the file explorer. The listener hears onLoadStarted
 * before the work begins, then onFolderLoaded on the main thread with the sorted entries and a
 * StorageFolder for the listed directory. Subdirectories become StorageFolder entries and other
 * files plain FileEntry objects, filtered by FileFilterMode.
 */
package audiorec.com.gui.fileExplorer;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class FileListTask extends AsyncTask<String, Void, ArrayList<FileEntry>> {
    private FolderLoadListener callback;
    private StorageFolder folder;
    private FileFilterMode mode;

    public FileListTask(FolderLoadListener listener) {
        // Without a mode only folders are listed.
        this(listener, FileFilterMode.FoldersOnly);
    }

    public FileListTask(FolderLoadListener listener,
                        final FileFilterMode mode) {
        if (listener == null)
            throw new NullPointerException();

        callback = listener;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onLoadStarted();
    }

    @Override
    protected ArrayList<FileEntry> doInBackground(String... paths) {
        // Only the first path is used.
        String path = paths[0];
        ArrayList<FileEntry> entries = new ArrayList<>();

        File directory = new File(path);
        // A missing directory returns an empty list while folder is still null, so onFolderLoaded
        // receives null for it.
        if (!directory.exists())
            return entries;

        this.folder = new StorageFolder(directory, false);

        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden entries are skipped, and so is what the filter mode leaves out.
                return !file.isHidden()
                        && (mode != FileFilterMode.FoldersOnly || file.isDirectory())
                        && (mode != FileFilterMode.FilesOnly || !file.isDirectory());
            }
        });
        // listFiles gives null when the path is not a directory or cannot be read; folder is
        // already set in that case.
        if (files == null) {
            return entries;
        }
        // Children of /storage, matched ignoring case, are flagged as root-level folders.
        boolean rootFolder = "/storage".equalsIgnoreCase(path);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                entries.add(new StorageFolder(files[i], rootFolder));
            } else {
                entries.add(new FileEntry(files[i]));
            }
        }

        Collections.sort(entries, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry first, FileEntry second) {
                // Folders sort before files, then names compare lowercased with a fixed locale so
                // the device language does not change the order; for example folder a, folder
                // Music, then file b.wav.
                if (first.getClass() != second.getClass()) {
                    return first instanceof StorageFolder ? -1 : 1;
                }
                return first.getName().toLowerCase(Locale.ENGLISH)
                        .compareTo(second.getName().toLowerCase(Locale.ENGLISH));
            }
        });

        return entries;
    }

    @Override
    protected void onPostExecute(ArrayList<FileEntry> entries) {
        super.onPostExecute(entries);
        callback.onFolderLoaded(entries, folder);
    }

    enum FileFilterMode {
        FilesAndFolders,
        FilesOnly,
        FoldersOnly,
    }
}
