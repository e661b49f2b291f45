/*
 * Recording file for MP3 audio that reports the MIME type audio/mpeg.
 */
package audiorec.com.audioreccommons.files.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Mpeg3File extends RecordingFile {
	
	public Mpeg3File(File file) {
		super(file);
	}
	
	private Mpeg3File(Parcel in) {
		super(in);
	}

	@Override
	public String getTypeName() {
		return "audio/mpeg";
	}
	
	/**
	 * Android looks up this static field by name to unparcel the object, rebuilding it through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<Mpeg3File> CREATOR = new Parcelable.Creator<Mpeg3File>() {
		
		@Override
		public Mpeg3File createFromParcel(Parcel source) {
			return new Mpeg3File(source);
		}

		@Override
		public Mpeg3File[] newArray(int size) {
			return new Mpeg3File[size];
		}
		
	};

}
