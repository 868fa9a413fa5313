package com.sollatra.voicerecorder.ui.views;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.sollatra.voicerecorder.core.AudioVisualizer;
import com.sollatra.voicerecorder.core.AudioVisualizerListener;
import com.sollatra.voicerecorder.core.AudioVisualizerResult;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the sound levels of an audio file through the native AudioVisualizer on a background
 * thread and hands them to the waveform surface on the main thread. Levels are taken at 8 per
 * second of audio, the rate the surfaces draw at zoom 1. The last results are kept by file, so the
 * player's repeated loads of the same recording are served at once. Until a load has delivered,
 * the loader is a placeholder and the surfaces draw flat bars.
 */
public class WaveformLoader {

    public interface WaveformListener {
        void onWaveformLoaded(float samplesPerSecond, double amplitudeScale, float[] amplitudes);
    }

    private static final float LEVELS_PER_SECOND = 8f;
    // The surfaces draw (level - 30) against the scale; this is their scale while nothing is loaded.
    private static final float MIN_SCALE = 5f;
    private static final String[] DECODABLE = {".wav", ".m4a", ".mp3", ".aac", ".3gp", ".amr", ".ogg", ".flac", ".mp4"};
    private static final int CACHE_SIZE = 8;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Map<String, Levels> cache = new LinkedHashMap<String, Levels>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Levels> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioVisualizer visualizer = new AudioVisualizer();
    // Every load and every stop moves this on, so older work sees it is stale and is dropped.
    private final AtomicInteger generation = new AtomicInteger();
    private volatile WaveformListener listener;
    private volatile boolean placeholder = true;
    private volatile float durationSeconds = 0f;

    private static class Levels {
        final float samplesPerSecond;
        final double scale;
        final float[] amplitudes;

        Levels(float samplesPerSecond, double scale, float[] amplitudes) {
            this.samplesPerSecond = samplesPerSecond;
            this.scale = scale;
            this.amplitudes = amplitudes;
        }
    }

    private WaveformLoader(WaveformListener listener) {
        this.listener = listener;
    }

    public static WaveformLoader create(WaveformListener listener) {
        return new WaveformLoader(listener);
    }

    public void attach(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Duration used when a load is started without one.
     */
    public void setDuration(float seconds) {
        durationSeconds = seconds;
    }

    /**
     * True for a readable file of an audio type the visualizer decodes.
     */
    public boolean canDecode(String path) {
        if (path == null) return false;
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) return false;
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : DECODABLE) {
            if (name.endsWith(extension)) return true;
        }
        return false;
    }

    /**
     * Loads the levels of a file whose duration in milliseconds is known.
     */
    public void loadWithDuration(String path, int durationMs) {
        load(path, durationMs / 1000f);
    }

    /**
     * Loads the levels of a file of unknown duration.
     */
    public void loadFromPath(String path) {
        load(path, 0f);
    }

    /**
     * Reduces the levels to about samples.length * factor values.
     */
    public float[] resample(float[] samples, float factor) {
        return visualizer.downSampleAudio(samples, samples.length * factor);
    }

    /**
     * Abandons the running load; nothing more is delivered for it.
     */
    public void stop() {
        generation.incrementAndGet();
    }

    private void load(final String path, final float knownSeconds) {
        final int id = generation.incrementAndGet();
        placeholder = true;
        if (path == null) return;
        final File file = new File(path);
        final String key = file.getAbsolutePath() + ':' + file.length() + ':' + file.lastModified();
        Levels cached;
        synchronized (cache) {
            cached = cache.get(key);
        }
        if (cached != null) {
            deliver(id, cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (id != generation.get()) return;
                Levels levels = decode(file, knownSeconds, id);
                if (levels == null) return;
                synchronized (cache) {
                    cache.put(key, levels);
                }
                deliver(id, levels);
            }
        });
    }

    /**
     * Returns null when the duration is unknown, the load was abandoned, or the file could not be
     * decoded (including a missing native library); the placeholder then stays.
     */
    private Levels decode(File file, float knownSeconds, final int id) {
        float seconds = knownSeconds > 0 ? knownSeconds : durationSeconds;
        if (seconds <= 0) seconds = readDurationSeconds(file);
        if (seconds <= 0) return null;
        int count = Math.max(1, Math.round(seconds * LEVELS_PER_SECOND));
        try {
            AudioVisualizerResult result = visualizer.processAudio(file, count, new AudioVisualizerListener() {
                @Override
                public boolean shouldInterrupt(int progress) {
                    return id != generation.get();
                }
            });
            if (result == null || !result.isSuccess() || id != generation.get()) return null;
            List<Float> values = result.amplitudesAsList();
            if (values.isEmpty()) return null;
            float[] amplitudes = new float[values.size()];
            for (int i = 0; i < amplitudes.length; i++) {
                amplitudes[i] = values.get(i);
            }
            double length = result.getDurationSeconds() > 0 ? result.getDurationSeconds() : seconds;
            return new Levels((float) (amplitudes.length / length), Math.max(result.getMax() - 30f, MIN_SCALE), amplitudes);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static float readDurationSeconds(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Long.parseLong(value) / 1000f : 0f;
        } catch (Exception e) {
            return 0f;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void deliver(final int id, final Levels levels) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WaveformListener target = listener;
                if (id != generation.get() || target == null) return;
                placeholder = false;
                target.onWaveformLoaded(levels.samplesPerSecond, levels.scale, levels.amplitudes);
            }
        });
    }
}
