// Stub: stand-in for the unserved com.mp3library MP3 encoder (a native LAME binding). Only the
// members that LameRecorder calls; it hands the real encoding on to the LAME port of the served
// de.sciss:jump3r library (its de.sciss.jump3r.mp3 engine, which needs no javax.sound).
package com.mp3library;

import de.sciss.jump3r.mp3.BRHist;
import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Encodes interleaved 16-bit little-endian PCM to MPEG layer III frames at a constant bitrate.
 */
public class LameWrapper {
    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;
    private final int channels;

    LameWrapper(a_2 builder) {
        channels = builder.channels;
        // The engine's modules refer to each other; they are joined before lame_init.
        GainAnalysis gain = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        Parse parse = new Parse();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(gain, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3, mpg);
        bitStream.setModules(gain, mpg, version, vbrTag);
        id3.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePvt);
        vbrTag.setModules(lame, bitStream, version);
        new GetAudio().setModules(parse, mpg);
        parse.setModules(version, id3, presets);
        mpg.setModules(intf, common);
        intf.setModules(vbrTag, common);

        flags = lame.lame_init();
        flags.num_channels = builder.channels;
        flags.in_samplerate = builder.inSampleRate;
        flags.out_samplerate = builder.outSampleRate;
        flags.mode = builder.channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.VBR = VbrMode.vbr_off;
        flags.brate = builder.bitrate;
        flags.quality = 5;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            throw new IllegalArgumentException("unsupported MP3 parameters");
        }
    }

    /**
     * Encodes samplesPerChannel frames of pcm into mp3buf.
     *
     * @return the number of bytes written to mp3buf
     */
    public int a(byte[] pcm, int samplesPerChannel, byte[] mp3buf) {
        int[] left = new int[samplesPerChannel];
        int[] right = new int[samplesPerChannel];
        for (int i = 0; i < samplesPerChannel; i++) {
            left[i] = sample(pcm, i * channels);
            right[i] = channels == 1 ? left[i] : sample(pcm, i * channels + 1);
        }
        return lame.lame_encode_buffer_int(flags, left, right, samplesPerChannel, mp3buf, 0, mp3buf.length);
    }

    /**
     * The 16-bit sample at index, scaled to the full int range the engine takes.
     */
    private static int sample(byte[] pcm, int index) {
        return ((pcm[2 * index] & 0xff) << 16) | (pcm[2 * index + 1] << 24);
    }

    /**
     * Flushes the frames still held by the encoder into mp3buf.
     *
     * @return the number of bytes written to mp3buf
     */
    public int a(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }
}
