/*
 * A FileEntry for a directory that adds formatted free and total space, a flag saying whether to
 * show them, write access, and an SD card guess based on the name.
 */
package audiorec.com.gui.fileExplorer;

import android.text.format.Formatter;

import app.core.AppGlobals;

import java.io.File;
import java.util.Locale;

public class StorageFolder extends FileEntry {

    /**
     * The default value is always replaced by the constructor's argument.
     */
    private boolean spaceInfoVisible = true;

    public StorageFolder(File file, boolean spaceInfoVisible) {
        super(file);
        this.spaceInfoVisible = spaceInfoVisible;
    }

    public String getFreeSpaceText() {
        // Sizes are formatted for display with the app context, for example "1.2 GB".
        return Formatter.formatFileSize(AppGlobals.appContext, file.getFreeSpace());
    }

    public String getTotalSpaceText() {
        return Formatter.formatFileSize(AppGlobals.appContext, file.getTotalSpace());
    }

    public boolean isSpaceInfoVisible() {
        return spaceInfoVisible;
    }

    public boolean isOnSdCard() {
        // The ENGLISH locale keeps lowercasing stable across device languages. For example,
        // "extSdCard" becomes "extsdcard" and matches.
        String nameLower = getName().toLowerCase(Locale.ENGLISH);
        return nameLower.contains("sdcard") || nameLower.contains("external_sd") || nameLower.contains("extsdcard");
    }

    public boolean isWritable() {return file.canWrite(); }
}
