/*
 * Checks that a recording's levels reach the player's waveform view and covers the visualizer
 * beneath it. A WAV and an MP3 are opened in PlayerActivity through MediaHost, and shownLevels
 * polls the view's rawWaveform field until levels arrive. A file of zero bytes must leave the
 * loader on its placeholder without calling its listener. AudioVisualizer is also called directly
 * for its error codes and for its peak-keeping reduction.
 */
package com.sollatra.voicerecorder;

import static com.sollatra.voicerecorder.MediaHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollatra.voicerecorder.core.AudioVisualizer;
import com.sollatra.voicerecorder.core.AudioVisualizerListener;
import com.sollatra.voicerecorder.core.AudioVisualizerResult;
import com.sollatra.voicerecorder.ui.PlayerActivity;
import com.sollatra.voicerecorder.ui.views.PlayerWaveFormSurface;
import com.sollatra.voicerecorder.ui.views.WaveformLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WaveformTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from MediaHost's reset state.
        MediaHost.reset();
    }

    /** The levels the player's waveform shows once its loader has delivered them. */
    private static float[] shownLevels(PlayerActivity player) throws Exception {
        // Each round idles the host and then sleeps for real, because delivery may come after time
        // has passed. After 500 rounds, at least 5 seconds of sleep, the test fails with "no
        // waveform".
        PlayerWaveFormSurface waveform = player.findViewById(R.id.waveform_view);
        for (int i = 0; i < 500; i++) {
            idle(10);
            float[] levels = ReflectionHelpers.getField(waveform, "rawWaveform");
            // An empty array counts the same as null, as nothing delivered yet.
            if (levels != null && levels.length > 0) {
                return levels;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no waveform");
    }

    @Test
    public void thePlayerShowsTheLevelsOfAWavRecording() throws Exception {
        // Four quiet samples are followed by four loud ones. So the first level comes from
        // amplitude 100 and the last from amplitude 10000.
        PlayerActivity player = MediaHost.open(MediaHost.wav("memo.wav", 100, 100, 100, 100, 10000, 10000, 10000, 10000));

        float[] levels = shownLevels(player);

        // The asserted values fit 20·log10 of the amplitude: 20·log10(100) = 40 and
        // 20·log10(10000) = 80, the same dB scale as the MP3 case below.
        assertEquals(16, levels.length);
        assertEquals(40f, levels[0], 0.01f);
        assertEquals(80f, levels[15], 0.01f);
        PlayerWaveFormSurface waveform = player.findViewById(R.id.waveform_view);
        assertEquals(8f, (float) ReflectionHelpers.getField(waveform, "samplesPerSecond"), 0.01f);
        assertEquals(50.0, (double) ReflectionHelpers.getField(waveform, "amplitudeScale"), 0.01);
    }

    @Test
    public void thePlayerShowsTheLevelsOfAnMp3RecordingDecodedByFfmpeg() throws Exception {
        // Index 8 of the 16 levels is the middle of the tone, away from its start and end.
        PlayerActivity player = MediaHost.open(MediaHost.mp3("tone.mp3", 2000));

        float[] levels = shownLevels(player);

        assertEquals(16, levels.length);
        // A 12000-peak tone is about 81.6 dB of 16-bit PCM.
        assertEquals(81.6f, levels[8], 1.5f);
        PlayerWaveFormSurface waveform = player.findViewById(R.id.waveform_view);
        assertEquals(8f, (float) ReflectionHelpers.getField(waveform, "samplesPerSecond"), 0.5f);
    }

    @Test
    public void aFileTheVisualizerCannotDecodeLeavesThePlaceholder() throws Exception {
        File broken = new File(MediaHost.app().getFilesDir(), "broken.mp3");
        // 4096 zero bytes carry no audio header, so the visualizer has nothing it can decode.
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[4096]);
        }
        boolean[] delivered = {false};
        // The listener only sets a flag, so any delivery at all would fail the test.
        WaveformLoader loader = WaveformLoader.create((perSecond, scale, levels) -> delivered[0] = true);

        loader.loadWithDuration(broken.getAbsolutePath(), 2000);
        // Fifty rounds of idling and sleeping, at least half a second, give the loader time to
        // fail before the checks.
        for (int i = 0; i < 50; i++) {
            idle(10);
            Thread.sleep(10);
        }

        assertFalse(delivered[0]);
        assertTrue(loader.isPlaceholder());
    }

    @Test
    public void theVisualizerStopsWhenItsListenerSaysSoAndReportsErrors() throws Exception {
        File wav = MediaHost.wav("memo.wav", 1000, 1000, 1000, 1000);
        AudioVisualizer visualizer = new AudioVisualizer();

        // The listener asks to stop at its first progress report, so processing ends early instead
        // of finishing.
        AudioVisualizerResult stopped = visualizer.processAudio(wav, 8, new AudioVisualizerListener() {
            @Override
            public boolean shouldInterrupt(int progress) {
                return true;
            }
        });
        // A null listener is accepted here because the file is missing and processing never
        // reaches it.
        AudioVisualizerResult missing = visualizer.processAudio(new File(wav.getParent(), "gone.wav"), 8, null);

        // As asserted, 8 is the code for an interrupted run and 1 is the code for a file that does
        // not exist.
        assertEquals(8, stopped.getErrorCode());
        assertEquals(1, missing.getErrorCode());
        assertFalse(missing.isSuccess());
    }

    @Test
    public void zoomingOutKeepsTheLoudestLevelOfEachStretch() {
        // With a factor of 3, the six levels pair up as (40, 55), (42, 80) and (45, 50). Each pair
        // keeps its larger value, giving 55, 80 and 50.
        float[] reduced = new AudioVisualizer().downSampleAudio(new float[]{40, 55, 42, 80, 45, 50}, 3);

        assertNotNull(reduced);
        assertArrayEquals(new float[]{55, 80, 50}, reduced, 0f);
    }
}
