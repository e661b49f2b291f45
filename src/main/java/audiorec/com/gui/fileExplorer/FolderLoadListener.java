/*
 * Callbacks for an asynchronous folder listing: it has started, and entries plus folder are ready.
 */
package audiorec.com.gui.fileExplorer;

import java.util.ArrayList;

interface FolderLoadListener {

    void onLoadStarted();

    void onFolderLoaded(ArrayList<FileEntry> items, StorageFolder storageFolder);
}
