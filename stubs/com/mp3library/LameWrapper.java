// Stub: stand-in for the unserved com.mp3library MP3 encoder (a native LAME binding). Only the
// members that LameRecorder calls; it hands the real encoding on to the served de.sciss:jump3r
// LAME port, whose encoder takes its input format as a javax.sound.sampled.AudioFormat.
package com.mp3library;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Encodes interleaved 16-bit little-endian PCM to MPEG layer III frames at a constant bitrate.
 */
public class LameWrapper {
    private final LameEncoder encoder;

    LameWrapper(a_2 builder) {
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, builder.channels, true, false);
        encoder = new LameEncoder(source, builder.bitrate,
                builder.channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
    }

    /**
     * Encodes samplesPerChannel frames of pcm into mp3buf.
     *
     * @return the number of bytes written to mp3buf
     */
    public int a(byte[] pcm, int samplesPerChannel, byte[] mp3buf) {
        int length = samplesPerChannel * 2 * encoder.getSourceFormat().getChannels();
        return encoder.encodeBuffer(pcm, 0, length, mp3buf);
    }

    /**
     * Flushes the frames still held by the encoder into mp3buf.
     *
     * @return the number of bytes written to mp3buf
     */
    public int a(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }
}
