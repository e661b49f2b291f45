// Stub: stand-in for the builder of the unserved com.mp3library MP3 encoder. Only the members that
// LameRecorder calls; the encoding itself is handed on to the served de.sciss:jump3r LAME port.
package com.mp3library;

/**
 * Builder of a {@link LameWrapper}: a = input sample rate, c = channels, b = bitrate (kbps),
 * d = output sample rate, a() = build.
 */
public class a_2 {
    int inSampleRate = 44100;
    int channels = 2;
    int bitrate = 128;
    int outSampleRate = 0;

    public a_2 a(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public a_2 c(int channels) {
        this.channels = channels;
        return this;
    }

    public a_2 b(int bitrateKbps) {
        this.bitrate = bitrateKbps;
        return this;
    }

    public a_2 d(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public LameWrapper a() {
        return new LameWrapper(this);
    }
}
