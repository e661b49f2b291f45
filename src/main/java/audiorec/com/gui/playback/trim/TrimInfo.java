/*
 * Carries a trim request as a Parcelable: the source recording, the output path, the start and end
 * in milliseconds, and whether the unselected area is kept. Parcel reads are positional, so
 * writeToParcel and the Parcel constructor must handle the fields in the same order. Changing one
 * without the other would shift every later value. The no-argument constructor leaves the fields
 * to be assigned directly, as TrimActivity does.
 */
package audiorec.com.gui.playback.trim;

import android.os.Parcel;
import android.os.Parcelable;

import audiorec.com.audioreccommons.files.data.RecordingFile;

public class TrimInfo implements Parcelable {

    public RecordingFile audioFile;
    public String outputPath;
    public long startMillis;
    public long endMillis;
    public boolean keepUnselected;

    public static final Parcelable.Creator<TrimInfo> CREATOR =
            new Parcelable.Creator<TrimInfo>() {

                @Override
                public TrimInfo createFromParcel(Parcel in) {
                    return new TrimInfo(in);
                }

                @Override
                public TrimInfo[] newArray(int size) {
                    return new TrimInfo[size];
                }
            };


    @Override
    public int describeContents() {
        // Returns 0 because the object writes no file descriptors into the parcel.
        return 0;
    }

    public TrimInfo() {
    }

    protected TrimInfo(Parcel in) {
        // RecordingFile's class loader is passed so that the concrete subtype written by
        // writeParcelable can be created again.
        audioFile = in.readParcelable(RecordingFile.class.getClassLoader());
        outputPath = in.readString();
        startMillis = in.readLong();
        endMillis = in.readLong();
        // Any nonzero int reads back as true, matching the 1 or 0 that writeToParcel stores.
        keepUnselected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(audioFile, flags);
        out.writeString(outputPath);
        out.writeLong(startMillis);
        out.writeLong(endMillis);
        out.writeInt(keepUnselected ? 1 : 0);
    }
}
