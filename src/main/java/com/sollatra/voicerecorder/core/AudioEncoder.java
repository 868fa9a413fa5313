/*
 * Base type for the audio encoders. setFormat stores the sample rate, bit rate and channel count
 * that subclasses read in open and while encoding. asyncEnabled chooses between encoding on the
 * calling thread and encoding on a worker thread.
 */
package com.sollatra.voicerecorder.core;

import java.io.IOException;

public abstract class AudioEncoder {
    public boolean asyncEnabled = true;
    int sampleRate;
    int bitRate;
    short channelCount;
    int bufferFrames;

    public void setFormat(int sampleRate, int bitRate, short channelCount) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.channelCount = channelCount;
    }

    public abstract String getExtension();

    public int getBufferSize(){
        // -1 unless a subclass overrides it.
        return  -1;
    }

    public abstract boolean isRealtime();

    public abstract void pause();

    public abstract void open(String path) throws IOException;

    public abstract void write(byte[] data, int len) throws IOException;

    public abstract void writeShorts(short[] frame, int count);

    public abstract void resume();

    public void setAsync(boolean setValue){
        asyncEnabled = setValue;
    }

    public abstract void finish(long duration) throws IOException;
}
