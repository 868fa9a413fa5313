package com.sollatra.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device around a recording, for tests: a microphone that hears a 441 Hz tone of a set peak (0 is silence)
 * through Robolectric's AudioRecord at the real-time rate, a mounted disk with free space, and the record
 * permission granted. Settings go into the recorder's own preference file.
 */
public final class Mic {

    /** Peak of the tone the microphone hears; 0 is silence. */
    public static volatile int peak = 1000;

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

    /** Lets real time pass while the main looper runs. */
    public static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        int rate = record.getSampleRate();
        int channels = record.getChannelCount();
        return new ShadowAudioRecord.AudioRecordSource() {
            long frame = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = sample(i / 2 / channels);
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                advance(size / 2 / channels);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = sample(i / channels);
                }
                advance(size / channels);
                return size;
            }

            private short sample(int index) {
                return (short) Math.round(peak * Math.sin(2 * Math.PI * 441 * (frame + index) / rate));
            }

            private void advance(int frames) {
                frame += frames;
                try {
                    Thread.sleep(frames * 1000L / rate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }
}
