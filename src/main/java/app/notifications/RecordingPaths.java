/*
 * Resolves the recordings directory and picks unused file paths inside it. The directory comes
 * from the dirs preference, defaulting to "audioRec" under the storage root; getRecordingDir
 * creates it when missing and adds a .nomedia file on every call. buildFilePath and getUniquePath
 * build a first name with FileNameBuilder, then change it by number or "(n)" suffix until
 * existsInRecordingDir finds no matching entry. ensureWritableDir can rewrite the dirs preference
 * to the app files dir, and later lookups then resolve there. The name helpers and
 * ensureWritableDir use AppGlobals.appContext without a null check, so it must be set before they
 * run.
 */
package app.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.AppUtils;
import app.files.StorageUtils;
import app.recorder.ErrorReport;
import app.recorder.settings.AudioSettingsHolder;
import app.recorder.settings.EncodingSetting;

import com.audioRec.pro2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps no path state: every call re-reads the preference and re-checks the directory, so a
 * changed preference applies on the next call.
 */
public class RecordingPaths {
	private static RecordingPaths instance;

	private RecordingPaths() {
	}

	/**
	 * Tries mkdir on the same path getRecordingDir resolves. If the path is still not a directory,
	 * it deletes whatever is there and retries with mkdirs, which also creates missing parents. On
	 * failure it only logs a warning and returns the unusable File anyway.
	 */
	private File createRecordingDir() throws IOException {
		Context context = AppGlobals.appContext;
		File recordingDir;
		String recordingDirPath = getStorageRoot() + "/audioRec";
		// With no context the preferences cannot be read, so the default path is used.
		if (context == null) {
			recordingDir = new File(recordingDirPath);
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			recordingDir = new File(prefs.getString(context.getString(R.string.dirs_key), recordingDirPath));
		}
		// mkdir returns false for a directory that already exists, so the isDirectory check keeps
		// an existing directory from being deleted below.
		if (recordingDir.mkdir() || recordingDir.isDirectory()) {
			Log.d(RecordingPaths.class.getName(), "Creates recording directory: " + recordingDir.getAbsolutePath());
		} else {
			recordingDir.delete();
			if (recordingDir.mkdirs()) {
				Log.d(RecordingPaths.class.getName(), "Creates recording directory: " + recordingDir.getAbsolutePath());
			} else {
				Log.w(RecordingPaths.class.getName(), "Could not create recordings directory!");
			}
		}
		return recordingDir;
	}

	public static RecordingPaths getInstance() {
		if (instance == null) {
			instance = new RecordingPaths();
		}
		return instance;
	}

	/**
	 * Internal storage is used only when external storage is not mounted; that branch needs
	 * AppGlobals.appContext to be set.
	 */
	public static String getStorageRoot() {
		if (StorageUtils.isExternalStorageMounted()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return AppGlobals.appContext.getFilesDir().getAbsolutePath();
	}

	/**
	 * Passing null makes buildFilePath pick the extension from the current encoding.
	 */
	public String getNewFilePath() {
		return buildFilePath(null);
	}

	/**
	 * Returns a unique temp path: ".wav" when the encoding preference is PCM (case-insensitive,
	 * default PCM), otherwise ".amr".
	 */
	public String getTempFilePath() {
		return getUniquePath("PCM".equalsIgnoreCase(PrefsStore.getInstance().getString(AppGlobals.appContext.getString(R.string.encoding_key), "PCM")) ? ".wav" : ".amr");
	}

	/**
	 * Suffixes stack, because each pass inserts the new "(n)" before the extension of the already
	 * changed path: with temp.wav and temp(1).wav present, the result is temp(1)(2).wav.
	 */
	public String getUniquePath(String filenameExt) {
		String tempPath = new FileNameBuilder().buildTempPath(filenameExt, getRecordingDir().getAbsolutePath());
		boolean existsInRecordingDir = existsInRecordingDir(tempPath);
		if (!existsInRecordingDir) {
			return tempPath;
		}
		int i = 0;
		for (; existsInRecordingDir; i++) {
			String tempPathExt = tempPath.substring(tempPath.lastIndexOf('.'));
			tempPath = new String(tempPath.substring(0, tempPath.indexOf(tempPathExt)) + "(" + (i + 1) + ")" + tempPathExt);
			existsInRecordingDir = existsInRecordingDir(tempPath);
		}
		return tempPath;
	}

	/**
	 * Generates a name, checks the directory through ensureWritableDir (which may switch to the
	 * app files dir), and appends the given or default extension. It returns that path if it is
	 * free; otherwise the loop below changes it until it is.
	 */
	public String buildFilePath(String extension) {
		FileNameBuilder fileNameBuilder = new FileNameBuilder();
		String baseName = fileNameBuilder.generateName();
		File recordingDir = ensureWritableDir(getRecordingDir());
		String baseFilePath;
		if (!TextUtils.isEmpty(extension)) {
			baseFilePath = fileNameBuilder.appendExtension(recordingDir.getAbsolutePath() + "/" + baseName, extension);
		} else {
			baseFilePath = fileNameBuilder.withDefaultExtension(recordingDir.getAbsolutePath() + "/" + baseName);
		}
		boolean existsInRecordingDir = existsInRecordingDir(baseFilePath);

		if (!existsInRecordingDir) {
			return baseFilePath;
		}

		int i = 0;

		Context context = AppGlobals.appContext;
		// check what type of file structure
		boolean dateAsName = PrefsStore.getInstance().getBoolean(context.getString(R.string.use_date_as_name_key), false);

		// In the numbered branch, the first pass asks for position 1, the same number as the first
		// name. With 5 files and prefix "Rec" the tries run Rec6, Rec6, Rec7 and so on.
		for (; existsInRecordingDir; i++) {
			if (dateAsName) {
				int dotIndex = baseFilePath.lastIndexOf('.');
				String oldBaseFilePathExt = baseFilePath.substring(dotIndex);
				int indexOfNumberedName = baseFilePath.indexOf(oldBaseFilePathExt);
				// A name already ending in ")" before the dot is cut at its last '(' so the old
				// number is replaced, not stacked: "Rec AM(1).wav" becomes "Rec AM(2).wav".
				if (dotIndex != -1 && baseFilePath.charAt(dotIndex - 1) == ')') {
					String oldBaseFilePathWithoutExt = baseFilePath.substring(0, dotIndex - 1);
					indexOfNumberedName = oldBaseFilePathWithoutExt.lastIndexOf('(');
				}
				baseFilePath = new String(baseFilePath.substring(0, indexOfNumberedName) + "(" + (i + 1) + ")" + oldBaseFilePathExt);
			} else {
				baseName = new FileNameBuilder().getNumberedName(i + 1);
				baseFilePath = TextUtils.isEmpty(extension)
						? fileNameBuilder.withDefaultExtension(recordingDir.getAbsolutePath() + "/" + baseName)
						: fileNameBuilder.appendExtension(recordingDir.getAbsolutePath() + "/" + baseName, extension);
			}
			existsInRecordingDir = existsInRecordingDir(baseFilePath);
		}

		return baseFilePath;
	}

	/**
	 * Strips the part up to the last separator, then everything from the last dot: "/a/b.c.wav"
	 * gives "b.c"; a name with no dot is kept whole.
	 */
	public static String getBaseName(String pathName) {
		String filename;

		// Remove the path upto the filename.
		int lastSeparatorIndex = pathName.lastIndexOf(System.getProperty("file.separator"));
		if (lastSeparatorIndex == -1) {
			filename = pathName;
		} else {
			filename = pathName.substring(lastSeparatorIndex + 1);
		}

		int dotIdx = filename.lastIndexOf(".");
		return (dotIdx == -1 ? filename : filename.substring(0, dotIdx));
	}

	/**
	 * An existing file is left as it is; failures are only printed.
	 */
	public void createFile(String filename) {
		try {
			File f = new File(filename);
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the path with each entry's absolute path ignoring case, so "rec1.wav" counts as
	 * taken for "Rec1.WAV". A path outside the recording directory, or a directory that is missing
	 * or cannot be listed, gives false. Calling getRecordingDir here can also create the directory
	 * and its .nomedia file.
	 */
	public boolean existsInRecordingDir(String pathname) {
		File recordingDir = getRecordingDir();
		if (!recordingDir.exists() || !recordingDir.isDirectory()) {
			return false;
		}
		File[] listFiles = recordingDir.listFiles();
		if (listFiles == null) {
			return false;
		}
		for (File file : listFiles) {
			if (pathname.equalsIgnoreCase(file.getAbsoluteFile().getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}

	public File getRecordingsDirectory() {
		return getRecordingDir();
	}

	public File getRecordingDir() {
		Context context = AppGlobals.appContext;
		File recordingDir;
		String recordingDirPath = getStorageRoot() + "/audioRec";
		if (context == null) {
			recordingDir = new File(recordingDirPath);
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			recordingDir = new File(prefs.getString(context.getString(R.string.dirs_key), recordingDirPath));
		}
		try {
			if (!recordingDir.exists() || !recordingDir.isDirectory()) {
				recordingDir = createRecordingDir();
			}
		} catch (IOException e) {
			Log.e(RecordingPaths.class.getName(), e.getMessage(), e);
			// The error is also shown to the user as a long toast.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		// On Android, .nomedia keeps media scanners from indexing the recordings; it is recreated
		// whenever it is missing.
		File nomediaFile = new File(recordingDir.getAbsolutePath() + "/.nomedia");
		if (!nomediaFile.exists()) {
			createFile(nomediaFile.getAbsolutePath());
		}
		return recordingDir;
	}

	/**
	 * new File throws only for a null path, so null comes back unchanged; otherwise the last path
	 * component is returned.
	 */
	public String getFileName(String filePath) {
		File theFile;
		try {
			theFile = new File(filePath);
		} catch (Exception e) {
			Log.e(RecordingPaths.class.getName(), e.getMessage());
			theFile = null;
		}
		if (theFile == null) {
			return filePath;
		}
		return theFile.getName();
	}

	/**
	 * A directory that exists and lists entries is returned untouched. Because getRecordingDir has
	 * just created .nomedia, the probes below normally run only when the directory is missing,
	 * cannot be listed or is empty. An existing directory is probed by writing and deleting one
	 * byte in test.tmp; if that fails, the app files dir is probed the same way.
	 */
	private File ensureWritableDir(File recordingDir) {
		boolean isRealWriteTestSucceed = false;
		boolean isTempWriteTestSucceed = true;
		File currentRecordingDir = recordingDir;
		File[] listFiles = currentRecordingDir.listFiles();
		if (!currentRecordingDir.exists() || listFiles == null || listFiles.length <= 0) {
			if (currentRecordingDir.exists()) {
				File file = new File(currentRecordingDir.getAbsolutePath(), "test.tmp");
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(file);
					fileOutputStream.write(0x17); // for test purposes only
					isRealWriteTestSucceed = true;
					fileOutputStream.close();
					file.delete();
					return currentRecordingDir;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						fileOutputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			File newRecordingDir = AppGlobals.appContext.getFilesDir();
			File fallbackFile = new File(newRecordingDir, "test.tmp");
			FileOutputStream fallbackStream = null;
			try {
				fallbackStream = new FileOutputStream(fallbackFile);
				fallbackStream.write(0x16); // for test purposes only
				try {
					fallbackStream.close();
					fallbackFile.delete();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						fallbackStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				// a failed write here falls back to the result of the write test in the recording dir
				isTempWriteTestSucceed = isRealWriteTestSucceed;
				e.printStackTrace();
			} catch (IOException e) {
				isTempWriteTestSucceed = isRealWriteTestSucceed;
				e.printStackTrace();
				try {
					fallbackStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// This flag stays true unless the files-dir probe threw, and then it takes the first
			// probe's result. When it is true, the dirs preference is rewritten, so later
			// getRecordingDir calls resolve to the files dir as well.
			if (isTempWriteTestSucceed) {
				PrefsStore.getInstance().putString(AppGlobals.appContext.getString(R.string.dirs_key), newRecordingDir.getAbsolutePath());
				AppUtils.report(new ErrorReport("success", "rec_dir_fix"));
				Log.w("PathsFactory", "ATTTTTTTTTTTTTENTION!!! Fixed recording dir...If you see this on some user logs please investigate it with attention. The recording should work on this dir: " + (newRecordingDir.getAbsolutePath()));
				currentRecordingDir = newRecordingDir;
			} else {
				// When both probes fail, the original directory is returned after the error
				// report.
				AppUtils.report(new ErrorReport("error", "rec_dir_issue", "could not make any dir to work. no more space left?"));
			}
			return currentRecordingDir;
		}
		return currentRecordingDir;
	}

	/**
	 * @param fileBasePath name of the file without extension
	 * @param extension    extension of the filename
	 */
	public String buildPath(String fileBasePath, String extension) {
		return new FileNameBuilder().buildPath(fileBasePath, getRecordingDir().getAbsolutePath(), extension);
	}

	/**
	 * @param baseDir  where we need to store file
	 * @param fileName name of the file with extension
	 * @return the file named fileName inside baseDir
	 */
	public File buildFile(File baseDir, String fileName) {
		return new FileNameBuilder().buildFile(baseDir, fileName);
	}

	/**
	 * Static helpers that build names from the preferences for date naming, 24-hour time, prefix
	 * and date format.
	 */
	public static class FileNameBuilder {

		public static String generateName() {
			// we need our decision from our prefs
			Context context = AppGlobals.appContext;

			boolean dateAsName = PrefsStore.getInstance().getBoolean(context.getString(R.string.use_date_as_name_key), false);
			boolean twentyFourHour = PrefsStore.getInstance().getBoolean(context.getString(R.string.use_24_hours_format_key), false);
			String prefixKey = context.getString(R.string.file_prefix_key);
			String defaultScheme = context.getString(R.string.numbering_scheme_defalut_value);
			String finalScheme = PrefsStore.getInstance().getString(prefixKey, defaultScheme);
			String dateFormatKey = context.getString(R.string.date_format_key);
			String defaultDateFormat = context.getString(R.string.date_format1_value);
			String finalPattern = PrefsStore.getInstance().getString(dateFormatKey, defaultDateFormat);

			return formatName(dateAsName, twentyFourHour, finalScheme, finalPattern);
		}

		/**
		 * AAC maps to .mp4, MP3 to .mp3, PCM to .wav and AMR to .3gp; any other encoding keeps
		 * ".audio".
		 */
		static String withDefaultExtension(String location) {
			EncodingSetting.Encoding settings = AudioSettingsHolder.getInstance().getSettings().getEncodingSetting().getEncoding();
			String ext = ".audio";
			switch (settings) {
				case AAC:
					ext = ".mp4";
					break;
				case MP3:
					ext = ".mp3";
					break;
				case PCM:
					ext = ".wav";
					break;
				case AMR:
					ext = ".3gp";
					break;
			}
			return appendExtension(location, ext);
		}

		/**
		 * Adds a leading "/" to relative paths, and appends the extension only if it appears
		 * nowhere in the path: "/x.mp3d/Rec1" with ".mp3" gains nothing.
		 */
		public static String appendExtension(String location, String extension) {
			if (!location.startsWith("/")) location = "/".concat(location);
			return !location.contains(extension) ? location.concat(extension) : location;
		}

		public static String formatName(boolean dateAsName, boolean twentyFourHour, String scheme, String pattern) {
			if (dateAsName) return buildDatedName(scheme, twentyFourHour, pattern);
			else return defaultNumberedName(scheme);
		}

		/**
		 * The prefix is used only when it is not blank and differs from the default scheme,
		 * ignoring case and surrounding spaces. The time part is "kk-mm-ss" or "hh-mm AA", and any
		 * "a.m."/"p.m." in the result becomes "AM"/"PM".
		 */
		private static String buildDatedName(String prefix, boolean twentyFourHour, String dateFormat) {
			Context context = AppGlobals.appContext;
			String defaultScheme = context.getString(R.string.numbering_scheme_defalut_value);

			String namePrefix = "";

			if (!prefix.trim().equalsIgnoreCase(defaultScheme.trim()) && !prefix.trim().isEmpty()) {
				namePrefix = prefix + " ";
			}

			String datePattern = dateFormat + " " + (twentyFourHour ? "kk-mm-ss" : "hh-mm AA");
			return namePrefix + AppUtils.formatDate(new Date(), datePattern).replace("a.m.", "AM").replace("p.m.", "PM");
		}

		private static String defaultNumberedName(String prefix) {
			return numberedName(1, prefix);
		}

		String getNumberedName(int position) {
			Context context = AppGlobals.appContext;
			String prefixKey = context.getString(R.string.file_prefix_key);
			String defaultScheme = context.getString(R.string.numbering_scheme_defalut_value);
			String finalScheme = PrefsStore.getInstance().getString(prefixKey, defaultScheme);

			return numberedName(position, finalScheme);
		}

		/**
		 * Starts from the cached count when the manager has a loaded, non-empty list, and
		 * otherwise counts files on disk. With 5 recordings, count 1 and prefix "Rec", the result
		 * is "Rec6".
		 */
		private static String numberedName(int count, String prefix) {
			RecordingFileManager fileManager = RecordingFileManager.getInstance();
			int prefixPos = 0;
			if (fileManager.getFileList() != null && !fileManager.isLoading() && fileManager.getCount() != 0) {
				prefixPos += fileManager.getCount();
			} else {
				File[] fileList = fileManager.listRecordingFiles();
				prefixPos += fileList.length;
			}

			return prefix + (prefixPos + count);
		}

		String buildPath(String fileBasePath, String baseDir, String fileExt) {
			String basePath = baseDir + "/" + fileBasePath;
			return appendExtension(basePath, fileExt);
		}

		/**
		 * Builds a temporary file path in baseDir; the default extension is appended when the path lacks it.
		 */
		String buildTempPath(String fileExt, String baseDir) {
			// The default extension is added on top of fileExt unless the path already contains
			// it: ".amr" under AAC encoding gives "temp.amr.mp4", while ".wav" under PCM stays
			// "temp.wav".
			return withDefaultExtension(baseDir + "/" + "temp" + fileExt);
		}

		File buildFile(File baseDir, String fileName) {
			return new File(baseDir, fileName);
		}

	}
}
