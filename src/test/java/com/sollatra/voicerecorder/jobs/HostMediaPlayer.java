package com.sollatra.voicerecorder.jobs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's MediaPlayer keeps its playback parameters, which Robolectric's player lacks (there
 * getPlaybackParams is an unshadowed native call and answers null), and during a seek reports the
 * position sought, as a device does (Robolectric's player reports the old one until the seek
 * completes on the looper). Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    /** The player the app prepared last. */
    static HostMediaPlayer latest;

    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        latest = this;
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    public float getSpeed() {
        return params.getSpeed();
    }
}
