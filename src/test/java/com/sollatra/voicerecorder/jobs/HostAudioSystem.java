package com.sollatra.voicerecorder.jobs;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The host's audio system reports the device's primary output sample rate, which a device's
 * AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE) answers with (Robolectric's answers 0, so
 * the property is null). A test can set another device's rate; TestVoiceRecorder sets it back.
 * Registered in robolectric.properties.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class HostAudioSystem extends ShadowAudioSystem {

    public static int primaryOutputSampleRate = 48000;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return primaryOutputSampleRate;
    }
}
