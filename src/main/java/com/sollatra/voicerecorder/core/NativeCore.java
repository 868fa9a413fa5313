/*
 * Declares native hooks that configure gain and slots and process byte or short audio.
 */
package com.sollatra.voicerecorder.core;

public class NativeCore {
    public static native void configure(double gain, int slots);

    public static native void processAudio(byte[] input, short[] output);

    public static native void processAudioShort(short[] input, short[] output);
}
