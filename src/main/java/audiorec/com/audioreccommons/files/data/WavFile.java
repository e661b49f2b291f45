/*
 * Recording file for WAV audio that, besides its MIME type, holds format details and read state
 * that outside code sets: block alignment, bytes per sample, channel count, valid bits, an input
 * stream and a scratch byte buffer. None of these values is derived here; each holds whatever its
 * setter last received.
 */
package audiorec.com.audioreccommons.files.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;

public class WavFile extends RecordingFile {
    private int blockAlign;
    private int bytesPerSample;
    private byte[] buffer;
    /**
     * Supplied through setStream; this class never opens or closes it, so whoever sets it must
     * also close it.
     */
    private FileInputStream stream;
    private int numChannels;
    private int validBits;

    public void clearBuffer() {
        buffer = null;
    }

    public int getBlockAlign() {
        return blockAlign;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public FileInputStream getStream() {
        return stream;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getValidBits() {
        return validBits;
    }

    public void setStream(FileInputStream stream) {
        this.stream = stream;
    }

    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    public void setValidBits(int validBits) {
        this.validBits = validBits;
    }

    public WavFile(File f) {
        super(f);
        // Only this constructor allocates the 4096-byte buffer; after clearBuffer, getBuffer
        // returns null.
        buffer = new byte[4096];
    }

    /**
     * The header values passed to the methods below are not kept.
     */
    public void onSampleRateRead(long sampleRate) {

    }

    public void onFrameCountRead(long frameCount) {

    }

    public void onDataSizeRead(int dataSize) {

    }

    public void onByteRateRead(int byteRate) {

    }

    @Override
    public String getTypeName() {
        return "audio/x-wav";
    }

    /**
     * The fields declared here are not read from the parcel, so an unparceled WavFile has a null
     * buffer and stream and zero format values.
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
