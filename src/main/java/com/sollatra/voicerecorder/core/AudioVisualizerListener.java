/*
 * Lets a caller cancel amplitude extraction: shouldInterruptInternal forwards the progress value
 * to shouldInterrupt.
 */
package com.sollatra.voicerecorder.core;

public abstract class AudioVisualizerListener {
    public abstract boolean shouldInterrupt(int progress);

    boolean shouldInterruptInternal(int progress) {
        return shouldInterrupt(progress);
    }
}
