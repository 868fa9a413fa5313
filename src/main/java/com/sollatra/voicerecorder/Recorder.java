package com.sollatra.voicerecorder;

/**
 * What a level meter reads from the recorder: the current amplitude and whether a recording runs
 * (state 1) and is paused.
 */
public interface Recorder {

    int getAmplitude();

    int getState();

    boolean isPaused();
}
