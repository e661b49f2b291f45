/*
 * Wraps one listed file and exposes its name; StorageFolder entries share this type as a subclass.
 */
package audiorec.com.gui.fileExplorer;

import java.io.File;

public class FileEntry {
    protected File file;

    public FileEntry(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }
}
