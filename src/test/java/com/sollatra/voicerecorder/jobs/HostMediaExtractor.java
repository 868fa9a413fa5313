package com.sollatra.voicerecorder.jobs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * The host's extractor tells each PCM sample's time, which Robolectric's extractor lacks (its
 * getSampleTime answers 0): the bytes read before the sample, at the track's rate and channels.
 * Registered in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {

    private int bytesPerSecond;
    private long position;
    private int lastRead;

    @Implementation
    @Override
    protected void selectTrack(int index) {
        super.selectTrack(index);
        MediaFormat format = getTrackFormat(index);
        bytesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        lastRead = super.readSampleData(buffer, offset);
        return lastRead;
    }

    @Implementation
    @Override
    protected boolean advance() {
        position += Math.max(lastRead, 0);
        return super.advance();
    }

    @Implementation
    protected long getSampleTime() {
        return position * 1_000_000L / bytesPerSecond;
    }
}
