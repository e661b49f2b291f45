/*
 * Reads the channel count, bitrate, duration, sample rate and MIME type of the first audio track
 * in a file through MediaExtractor, and carries them across processes as a Parcelable. The path
 * constructor fills the fields by probing the file. The private Parcel constructor restores them
 * in the exact order writeToParcel writes them. When the file can't be opened or holds no audio
 * track, the numeric fields keep their defaults.
 */
package app.recorder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioFileInfo implements Parcelable {

    public static final Parcelable.Creator<AudioFileInfo> CREATOR = new Parcelable.Creator<AudioFileInfo>() {
        @Override
        public AudioFileInfo createFromParcel(Parcel parcel) {
            return new AudioFileInfo(parcel);
        }

        @Override
        public AudioFileInfo[] newArray(int size) {
            return new AudioFileInfo[size];
        }
    };

    /**
     * Defaults to 1, so a file without a readable audio track reports one channel rather than
     * zero.
     */
    private int channels = 1;
    private int bitrate;
    private long durationMs;
    private int sampleRate;
    private String mimeType;

    public int getBitrate() {
        return bitrate;
    }

    public int getChannels() {
        return channels;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here must match the Parcel constructor exactly; swapping two writes
        // would make the reads pick up the wrong values.
        parcel.writeInt(channels);
        parcel.writeInt(bitrate);
        parcel.writeLong(durationMs);
        parcel.writeInt(sampleRate);
        parcel.writeString(mimeType);
    }

    public AudioFileInfo(String path) {
        readTrackInfo(path);
    }

    private void readTrackInfo(String path) {
        int audioTrack;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The loop stops at the first track whose MIME type starts with "audio/". When none
        // matches, audioTrack equals trackCount, for example 1 for a video-only file with one
        // track. mimeType is overwritten for each track inspected, so it ends up holding the type
        // of the last track checked.
        int trackCount = mediaExtractor.getTrackCount();
        int track = 0;
        MediaFormat mediaFormat = null;
        while (true) {
            if (track >= trackCount) {
                audioTrack = trackCount;
                break;
            }
            mediaFormat = mediaExtractor.getTrackFormat(track);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            this.mimeType = mime;
            if (mime.startsWith("audio/")) {
                mediaExtractor.selectTrack(track);
                audioTrack = track;
                break;
            }
            track++;
        }
        // no audio track found
        if (audioTrack == trackCount) {
            return;
        }
        if (mediaFormat != null) {
            // KEY_DURATION is in microseconds, so 3,500,000 becomes 3500 ms. The bitrate is read
            // only when the key is present; otherwise it stays 0.
            durationMs = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
            this.channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                this.bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
            }
        }
        try {
            mediaExtractor.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AudioFileInfo(Parcel in) {
        channels = in.readInt();
        bitrate = in.readInt();
        durationMs = in.readLong();
        sampleRate = in.readInt();
        mimeType = in.readString();
    }
}
