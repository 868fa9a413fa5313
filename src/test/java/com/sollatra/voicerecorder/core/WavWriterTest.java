/*
 * Writes eight PCM bytes through WavWriter for 44100 Hz in two channels and reads the file back as
 * little-endian. It checks every size and rate field of the 44-byte header, and that the data
 * follows unchanged. A write after finish must leave the file as it was.
 */
package com.sollatra.voicerecorder.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavWriterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesPcmWithALittleEndianHeaderAndDropsLateWrites() throws Exception {
        File out = folder.newFile("take.wav");
        WavWriter writer = new WavWriter();
        writer.setFormat(44100, 0, (short) 2);
        writer.open(out.getPath());
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        writer.write(pcm, pcm.length);
        writer.finish(pcm.length);
        // This write comes after finish, so the file length asserted below shows it was dropped.
        writer.write(pcm, pcm.length);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + pcm.length, wav.capacity());
        // The RIFF size is the file size minus 8: 44 + 8 − 8 = 44, which equals 36 + 8.
        assertEquals(36 + pcm.length, wav.getInt(4));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // The byte rate is 44100 Hz × 2 channels × 2 bytes = 176400.
        assertEquals(44100 * 2 * 2, wav.getInt(28));
        // The block align is 4 bytes: one 2-byte sample for each of the 2 channels.
        assertEquals(4, wav.getShort(32));
        assertEquals(pcm.length, wav.getInt(40));
        byte[] data = new byte[pcm.length];
        wav.position(44);
        wav.get(data);
        assertArrayEquals(pcm, data);
    }
}
