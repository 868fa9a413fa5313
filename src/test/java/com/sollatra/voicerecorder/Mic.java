package com.sollatra.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device around a recording, for tests: a microphone that hears a 441 Hz tone of a set peak (0 is silence)
 * through Robolectric's AudioRecord at the real-time rate, a mounted disk with free space, and the record
 * permission granted. Settings go into the recorder's own preference file.
 */
public final class Mic {

    /** Peak of the tone the microphone hears; 0 is silence. */
    public static volatile int peak = 1000;

    /** The AudioRecord the app opened last. */
    public static volatile AudioRecord record;

    private Mic() {
    }

    /** Sets up the device: tone of peak 1000, 400 MB free, storage mounted, RECORD_AUDIO granted. */
    public static void install() {
        peak = 1000;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeBlocks(100_000);
        ShadowAudioRecord.setSourceProvider(Mic::source);
        // The host's AudioRecord has a half-second minimum buffer (22050 bytes at 44.1 kHz mono), so the app reads
        // more than a device's 16 KiB at a time; the encoder's input buffers take such a read as a device's take its
        // shorter ones. The host's codec passes the PCM through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** Free space on the shared storage, in 4096-byte blocks. */
    public static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, blocks, blocks);
    }

    public static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE).edit();
    }

    /** Lets real time pass while the main looper runs, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            pass(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets real time pass while the main looper runs, its clock kept with the real one. */
    public static void pass(long millis) throws InterruptedException {
        long start = System.nanoTime();
        long last = start;
        long end = start + millis * 1_000_000L;
        while (last < end) {
            Thread.sleep(Math.max(1, Math.min(20, (end - last) / 1_000_000L)));
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    private static ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        Mic.record = record;
        int rate = record.getSampleRate();
        int channels = record.getChannelCount();
        return new ShadowAudioRecord.AudioRecordSource() {
            long frame = 0;
            long due = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = sample(i / 2 / channels);
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return advance(size / 2 / channels) * 2 * channels;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = sample(i / channels);
                }
                return advance(size / channels) * channels;
            }

            private short sample(int index) {
                return (short) Math.round(peak * Math.sin(2 * Math.PI * 441 * (frame + index) / rate));
            }

            /**
             * Delivers at the real-time rate, on a clock that restarts after a pause in reading. As on a device, a
             * stop ends the read at once, with the frames heard until then. Returns the frames delivered.
             */
            private int advance(int frames) {
                long now = System.nanoTime();
                if (now - due > 200_000_000L) {
                    due = now;
                }
                long heard = due;
                due += frames * 1_000_000_000L / rate;
                try {
                    while ((now = System.nanoTime()) < due) {
                        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            frames = (int) Math.max(0, Math.min(frames, (now - heard) * rate / 1_000_000_000L));
                            due = now;
                            break;
                        }
                        Thread.sleep(Math.max(1, Math.min(5, (due - now) / 1_000_000)));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                frame += frames;
                return frames;
            }
        };
    }
}
