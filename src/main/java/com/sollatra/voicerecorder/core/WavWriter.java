package com.sollatra.voicerecorder.core;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes 16-bit PCM WAV. open() writes the 44-byte header with zero sizes, and finish() goes back
 * and fills them in. RandomAccessFile writes big-endian, so numeric fields are byte-reversed into
 * WAV's little-endian order.
 */
public class WavWriter extends AudioEncoder {
    private RandomAccessFile file;
    boolean finished = false;


    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public String getExtension() {
        return ".wav";
    }

    @Override
    public void open(String filename) throws IOException {

        file = new RandomAccessFile(filename, "rw");
        file.setLength(0); // Truncate in case the file already existed
        file.writeBytes("RIFF");
        file.writeInt(0); // Final file size not known yet, write 0
        file.writeBytes("WAVE");
        file.writeBytes("fmt ");
        file.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        file.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        file.writeShort(Short.reverseBytes(channelCount));// Number of channels, 1 for mono, 2 for stereo
        file.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
        // This is bits per second; the next line divides by 8 to get bytes. For 44100 Hz stereo
        // that is 1411200 bits, or 176400 bytes.
        int byteRate = sampleRate * 16 * channelCount;
        file.writeInt(Integer.reverseBytes(byteRate / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        file.writeShort(Short.reverseBytes((short)(channelCount * 2))); // Block align, NumberOfChannels*BitsPerSample/8
        file.writeShort(Short.reverseBytes((short) 16)); // Bits per sample
        file.writeBytes("data");
        file.writeInt(0); // Data chunk size not known yet, write 0
    }

    @Override
    public void write(byte[] data, int size) throws IOException {
        // Writes that arrive after finish() has closed the file are dropped.
        if (!finished && size > 0) {
            file.write(data, 0, size);
        }
    }


    @Override
    public void writeShorts(short[] data, int count) {

    }

    @Override
    public void finish(long byteCount) throws IOException {
        finished = true;
        int wavDataSize = (int) byteCount;
        // 36 is the 44-byte header less the 8 bytes of "RIFF" and its size field, so 1000 data
        // bytes give 1036.
        int totalDataLen = wavDataSize + 36;
        file.seek(4); // Write size to RIFF header
        file.writeInt(Integer.reverseBytes(totalDataLen));


        // 12 bytes of RIFF/WAVE, 24 of the fmt chunk and 4 of "data" put this field at byte 40.
        file.seek(40); // Write size to Subchunk2Size field
        file.writeInt(Integer.reverseBytes(wavDataSize));

        file.close();
    }
}
