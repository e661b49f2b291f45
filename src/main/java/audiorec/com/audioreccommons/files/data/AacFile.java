/*
 * Recording file for AAC audio that reports the MIME type audio/aac.
 */
package audiorec.com.audioreccommons.files.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class AacFile extends RecordingFile {
	
	public AacFile(File file) {
		super(file);
	}
	
	private AacFile(Parcel in) {
		super(in);
	}

	@Override
	public String getTypeName() {
		return "audio/aac";
	}
	
	/**
	 * Android looks up this static field by name to unparcel the object, rebuilding it through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<AacFile> CREATOR = new Parcelable.Creator<AacFile>() {
		
		@Override
		public AacFile createFromParcel(Parcel source) {
			return new AacFile(source);
		}

		@Override
		public AacFile[] newArray(int size) {
			return new AacFile[size];
		}
		
	};

}
