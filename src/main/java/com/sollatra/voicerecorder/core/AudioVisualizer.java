/*
 * Thin Java front for a native library. downSampleAudio resizes an amplitude array, and
 * processAudio reads amplitudes from an audio file, passing a listener for progress and
 * cancelling. A failed library load is swallowed in the static block, so the failure shows up only
 * when a native method is called.
 */
package com.sollatra.voicerecorder.core;

import java.io.File;

public class AudioVisualizer {
    static {
        try {
            System.loadLibrary("visualizer-lib");
        } catch (Error | Exception e) {
        }
    }

    native float[] resampleAudio(float[] inputBuffer, int inputSize, float outputSize);

    native AudioVisualizerResult amplitudesFromAudio(String filePath, int numAmplitudes,
                                                     AudioVisualizerListener listener);

    private AudioVisualizerResult processFileJNI(File file, int numAmplitudes,
                                                 AudioVisualizerListener listener) {
        return amplitudesFromAudio(file.getPath(), numAmplitudes, listener);
    }

    public float[] downSampleAudio(float[] audio, float newSize) {
        // Null, empty and single-value arrays are returned as they are, without calling into
        // native code.
        if (audio == null || audio.length <= 1)
            return audio;
        return resampleAudio(audio, audio.length, newSize);
    }

    public AudioVisualizerResult processAudio(File file, int numAmplitudes,
                                              AudioVisualizerListener listener) {
        return processFileJNI(file, numAmplitudes, listener);
    }
}
