/*
 * Answers storage questions for the recorder: whether external storage is mounted, how many bytes
 * are free internally or at a path, whether a directory accepts new files, and which audio
 * extensions and MIME types apply. Free-space queries use StatFs and report failure as 0 for
 * internal storage but -1 for a path, so callers can get a negative size. getFileExtension feeds
 * getMimeType.
 */
package app.files;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageRemoved() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED);
    }

    public static long getAvailableInternalBytes() {
        long availableBlocks;
        long blockSize;
        try {
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());
            // restat refreshes the figures before reading them. Free space is available blocks
            // times block size, multiplied as longs.
            stat.restat(dataDir.getPath());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return 0;
        }
        return availableBlocks * blockSize;
    }

    public static FileFilter getAudioFileFilter() {
        // Matches the end of the absolute path case-sensitively, so ".WAV" is excluded;
        // directories with such names also pass.
        return pathname -> pathname.getAbsolutePath().endsWith(".wav") || pathname.getAbsolutePath()
                .endsWith(".amr") || pathname.getAbsolutePath().endsWith(".3gp") || pathname.getAbsolutePath()
                .endsWith(".mp4") || pathname.getAbsolutePath().endsWith(".m4a") || pathname.getAbsolutePath()
                .endsWith(".mp3") || pathname.getAbsolutePath().endsWith(".aac");
    }

    public static long getAvailableBytes(String dirPath) {
        long availableBlocks;
        long blockSize;
        try {
            StatFs stat = new StatFs(dirPath);
            stat.restat(dirPath);
            // From API 18 the long getters are used, so large volumes do not overflow int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
            } else {
                blockSize = stat.getBlockSize();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                availableBlocks = stat.getAvailableBlocks();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return -1;
        }
        return availableBlocks * blockSize;
    }

    public static String getMimeType(File file) {
        String type = "audio/*";

        String ext = getFileExtension(file, false);
        if (TextUtils.equals("wav", ext)) {
            return "audio/wav";
        }
        if (TextUtils.equals("amr", ext) || TextUtils.equals("3gp", ext)) {
            return "audio/3gp";
        }
        if (TextUtils.equals("mp4", ext) || TextUtils.equals("aac", ext) || TextUtils.equals("m4a", ext)) {
            return "audio/aac";
        }
        if (TextUtils.equals("mp3", ext)) {
            return "audio/mpeg3";
        }
        return type;
    }

    public static boolean canWriteTo(File directory) {

        if(!directory.isDirectory()){
            return false;
        }

        try {
            // Probes by creating and then deleting a temporary file; the result of the delete is
            // ignored.
            File tempFile = File.createTempFile("test", null, directory);
            tempFile.delete();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getFileExtension(File file, Boolean dot) {
        // For "take.mp3", dot false gives "mp3" and true gives ".mp3". With no dot, false returns
        // the whole name and true throws on substring(-1).
        int pos = (dot) ? (file.getName().lastIndexOf('.')) : (file.getName().lastIndexOf('.') + 1);
        return file.getName().substring(pos);
    }
}
