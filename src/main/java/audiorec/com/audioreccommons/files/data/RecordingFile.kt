/*
 * Wraps an audio file on disk together with metadata that is read once when the object is built:
 * creation date, human-readable size, extension, and duration from an AudioFileInfo probe. An
 * instance is filled either from a File through initFromFile or from a Parcel, and both paths set
 * the same fields. Because of this, writeToParcel and the Parcel constructor must keep one field
 * order. Sorting goes through compareTo, which reads the saved sort key from PrefsStore and hands
 * off to the name, date or size comparison. Each of those comparisons breaks a tie with one other
 * comparison and passes allowRecursion=true, so the chain stops after one step.
 */
package audiorec.com.audioreccommons.files.data

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import androidx.core.content.FileProvider
import app.core.AppGlobals
import app.core.PrefsStore
import app.files.StorageUtils
import app.files.AppUtils
import app.recorder.AudioFileInfo
import app.recorder.ErrorReport
import java.io.File
import java.util.Date

abstract class RecordingFile : Comparable<RecordingFile>, Parcelable {

    /**
     * Stays null when AudioFileInfo throws in initFromFile, and duration then reports 0 and
     * durationText "N/A".
     */
    var recordingInfo: AudioFileInfo? = null
        private set
    lateinit var extension: String
        private set
    lateinit var creationDate: Date
        private set
    lateinit var size: String
        private set
    lateinit var file: File
        private set
    private lateinit var durationText: String

    /**
     * Necessary methods for implementing a Recording file
     */
    abstract fun getTypeName(): String


    constructor(file: File) {
        initFromFile(file)
    }

    protected constructor(parcel: Parcel) {
        // Reads the fields in exactly the order writeToParcel writes them, so a change on one side
        // must be made on the other.
        file = parcel.readSerializable() as File
        recordingInfo = parcel.readParcelable(AudioFileInfo::class.java.classLoader)
        creationDate = Date(parcel.readLong())
        size = parcel.readString()!!
        extension = parcel.readString()!!
        durationText = parcel.readString()!!
    }

    fun delete(): Boolean {
        return file.delete()
    }

    /**
     * Copies references, so afterwards both objects share the same File and AudioFileInfo
     * instances.
     */
    fun copyFrom(recordingFile: RecordingFile) {
        file = recordingFile.file
        recordingInfo = recordingFile.recordingInfo
        creationDate = recordingFile.creationDate
        durationText = recordingFile.durationText
        extension = recordingFile.extension
        size = recordingFile.size
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hashCode both rest on the absolute path, so two objects for one path are
        // equal whatever their metadata.
        return if (other is RecordingFile) TextUtils.equals(path, other.path) else false
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    fun getDurationText(): String {
        return durationText
    }

    val duration: Long
        get() = if (recordingInfo != null) {
            recordingInfo!!.durationMs
        } else {
            0
        }

    val fileName: String
        get() = file.name

    val path: String
        get() = file.absolutePath

    val nameWithoutExtension: String
        get() {
            val fileName = file.name
            // Cuts at the last dot, so "take.2.m4a" gives "take.2".
            return fileName.substring(0, fileName.lastIndexOf("."))
        }

    override fun toString(): String {
        return nameWithoutExtension
    }


    /****************************
     * Implementation methods for Parcelable
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(file)
        dest.writeParcelable(recordingInfo, flags)
        dest.writeLong(creationDate.time)
        dest.writeString(size)
        dest.writeString(extension)
        dest.writeString(durationText)
    }

    fun getShareUri(context: Context): Uri {
        return try {
            // Uses the package name as the FileProvider authority, and if that lookup throws it
            // falls back to a plain file Uri.
            FileProvider.getUriForFile(context, context.packageName, file)
        } catch (e: Exception) {
            e.printStackTrace()
            Uri.fromFile(file)
        }
    }

    fun compareBySize(
        another: RecordingFile,
        useDescendingOrder: Boolean,
        allowRecursion: Boolean = false
    ): Int {
        val otherLength = another.file.length()
        val ownLength = file.length()

        // Larger files sort first by default: 2000 own bytes against another file's 1000 gives -1.
        // Sizes are read from disk on each call, not taken from the formatted size field.
        var result = if (otherLength < ownLength) -1 else if (otherLength == ownLength) 0 else 1
        // A tie without recursion is settled by the name comparison, which already applies
        // useDescendingOrder and so is not flipped again. A tie with recursion allowed returns 0.
        if (result == 0 && !allowRecursion) {
            //fall back to compare by name
            result = compareByName(another, useDescendingOrder, true)
        } else if (useDescendingOrder && result != 0) {
            result *= -1
        }
        return result
    }


    /**
     * Constructor sub-routine
     */
    fun initFromFile(file: File) {
        this.file = file
        try {
            // If this throws, the error is logged and reported, and construction goes on with
            // recordingInfo left null.
            recordingInfo = AudioFileInfo(file.absolutePath)
        } catch (e: Exception) {
            Log.e("ARRecording", e.message, e)
            AppUtils.report(
                ErrorReport(
                    "error",
                    "critical",
                    "error creating recording info: ${e.message}"
                )
            )
        }
        creationDate = Date(file.lastModified())
        // Formatted once here with the global app context, so the string does not track later
        // changes to the file.
        size = Formatter.formatFileSize(AppGlobals.appContext, file.length())
        extension = StorageUtils.getFileExtension(file, false)
        durationText = if (recordingInfo != null) AppUtils.formatElapsedTime(recordingInfo!!.durationMs) else "N/A"
    }

    /**
     * Compares Recordings files alphabetically, ignoring case
     * Has support for tie-breaks
     */
    fun compareByName(
        another: RecordingFile,
        useDescendingOrder: Boolean,
        allowRecursion: Boolean = false
    ): Int {
        // Case is ignored, so "Take" and "take" tie and fall through to the date comparison.
        var result =
            nameWithoutExtension.compareTo(other = another.nameWithoutExtension, ignoreCase = true)
        if (result == 0 && !allowRecursion) {
            //fall back to compare by date
            result = compareByDate(another, useDescendingOrder, true)
        } else if (useDescendingOrder && result != 0) {
            result *= -1
        }
        return result
    }

    override operator fun compareTo(other: RecordingFile): Int {
        return compareWithSortKey(other, false)
    }

    fun compareWithSortKey(another: RecordingFile?, keepFilesAndFolderBiased: Boolean): Int {
        if (another == null)
        {return 1}

        // The preference is read on every comparison, so a changed sort key applies from the next
        // sort.
        val preferences = PrefsStore.getInstance()

        // The key defaults to 2 (newest first) when nothing is stored, and lazy runs the chosen
        // comparison once, on its first read below.
        val comparison: Int by lazy {
            when (preferences.getInt("player_fragment_sort_by_key", 2)) {
                1 -> {
                    // alphabetical a>z
                    compareByName(another, false)
                }
                2 -> {
                    // newer files first
                    compareByDate(another, false)
                }
                3 -> {
                    //alphabetical z > a
                    compareByName(another, true)
                }
                4 -> {
                    // old files first
                    compareByDate(another, true)
                }
                // Key 5 puts larger files first and key 6 puts smaller files first, following
                // compareBySize.
                5 -> compareBySize(another, false)

                6 -> compareBySize(another, true)

                else ->{
                    //default -> alphabetically ascending
                    compareByName(another, false)
                }
            }
        }

        // With the flag set, ties return 1 instead of 0. compareTo clears it, so equal keys
        // compare as 0 there.
        if(keepFilesAndFolderBiased && comparison == 0){
            return 1
        }

        return comparison
    }

    fun compareByDate(another: RecordingFile, useDescendingOrder: Boolean, allowRecursion: Boolean = false): Int {
        //changed order intentionally - we want  by default a descending order for date;
        var result = another.creationDate.compareTo(creationDate)
        if (result == 0 && !allowRecursion) {
            //fall back to compare by name
            result = compareByName(another, useDescendingOrder, true)
        } else if (useDescendingOrder && result != 0) {
            result *= -1
        }
        return result
    }
}
