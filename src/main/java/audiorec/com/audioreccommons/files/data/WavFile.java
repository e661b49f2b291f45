package audiorec.com.audioreccommons.files.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;

/**
 * WAV recording that also holds read state: stream, header values, and a byte buffer with its
 * position.
 */
public class WavFile extends RecordingFile {
    private int dataSize;
    private int channels;
    private byte[] buffer;
    private FileInputStream stream;
    private int bufferPos;
    private int sampleRate;

    /**
     * After this, getBuffer returns null until a new WavFile is built. Callers must check for
     * null.
     */
    public void clearBuffer() {
        buffer = null;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getChannels() {
        return channels;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public FileInputStream getStream() {
        return stream;
    }

    public int getBufferPos() {
        return bufferPos;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setStream(FileInputStream stream) {
        this.stream = stream;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setBufferPos(int bufferPos) {
        this.bufferPos = bufferPos;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * A 4096-byte buffer is allocated only here, not in the Parcel constructor.
     */
    public WavFile(File f) {
        super(f);
        buffer = new byte[4096];
    }

    /**
     * The playback callbacks below do nothing for WAV.
     */
    public void onDurationChanged(long duration) {

    }

    public void onPositionChanged(long position) {

    }

    public void onProgress(int progress) {

    }

    public void onError(int error) {

    }

    @Override
    public String getTypeName() {
        return "audio/x-wav";
    }

    /**
     * The buffer, stream and header fields are not restored here. They stay null or zero after
     * unparceling.
     */
    private WavFile(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<WavFile> CREATOR = new Parcelable.Creator<WavFile>() {
        @Override
        public WavFile createFromParcel(Parcel source) {
            return new WavFile(source);
        }

        @Override
        public WavFile[] newArray(int size) {
            return new WavFile[size];
        }
    };
}
