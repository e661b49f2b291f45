/*
 * Recording file for 3GPP audio that reports the MIME type audio/3gpp.
 */
package audiorec.com.audioreccommons.files.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ThreeGpFile extends RecordingFile {

	public ThreeGpFile(File file) {
		super(file);
	}
	
	private ThreeGpFile(Parcel in) {
		super(in);
	}

	@Override
	public String getTypeName() {
		return "audio/3gpp";
	}
	
	/**
	 * Android looks up this static field by name to unparcel the object, rebuilding it through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<ThreeGpFile> CREATOR = new Parcelable.Creator<ThreeGpFile>() {
		
		@Override
		public ThreeGpFile createFromParcel(Parcel source) {
			return new ThreeGpFile(source);
		}

		@Override
		public ThreeGpFile[] newArray(int size) {
			return new ThreeGpFile[size];
		}
		
	};

}
