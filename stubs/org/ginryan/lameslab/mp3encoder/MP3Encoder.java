// Stand-in for the LAME MP3 JNI binding org.ginryan.lameslab.mp3encoder.MP3Encoder (as
// core/Mp3Encoder.java calls it): one global encoder, handed on to the pure-Java LAME port
// de.sciss:jump3r (its de.sciss.jump3r.mp3.Lame core, which needs no javax.sound).
package org.ginryan.lameslab.mp3encoder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class MP3Encoder {

    private static Lame lame;
    private static LameGlobalFlags flags;

    /**
     * Sets up the encoder. outBitrate arrives counted in units of 1024 bit/s (Mp3Encoder passes
     * 131072 for the "128" setting), so LAME gets outBitrate / 1024 kbps. quality is LAME's
     * 0 (best) .. 9 scale.
     */
    public static synchronized void init(int inSampleRate, int outChannels, int outSampleRate, int outBitrate, int quality) {
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version version = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        lame = new Lame();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
        bs.setModules(ga, mpg, version, vbr);
        id3.setModules(bs, version);
        presets.setModules(lame);
        qu.setModules(bs, reservoir, qupvt, takehiro);
        qupvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bs);
        takehiro.setModules(qupvt);
        vbr.setModules(lame, bs, version);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = outChannels;
        flags.in_samplerate = inSampleRate;
        flags.out_samplerate = outSampleRate;
        flags.brate = outBitrate / 1024;
        flags.quality = quality;
        // The stream is written once, front to back, so no header frame is left to fill in later.
        flags.bWriteVbrTag = false;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);
    }

    /**
     * Encodes samplesPerChannel 16-bit samples of each channel (mono passes one buffer twice).
     * Returns the number of MP3 bytes written to the start of mp3buf; 0 while LAME still buffers.
     */
    public static synchronized int encode(short[] left, short[] right, int samplesPerChannel, byte[] mp3buf) {
        int[] l = new int[samplesPerChannel];
        int[] r = new int[samplesPerChannel];
        for (int i = 0; i < samplesPerChannel; i++) {
            // LAME's int input is full-scale 32 bit.
            l[i] = left[i] << 16;
            r[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samplesPerChannel, mp3buf, 0, mp3buf.length);
    }

    /** Writes the last buffered frames to the start of mp3buf and returns their byte count. */
    public static synchronized int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public static synchronized void close() {
        lame.lame_close(flags);
        lame = null;
        flags = null;
    }
}
