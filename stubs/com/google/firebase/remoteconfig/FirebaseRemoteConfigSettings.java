// Stand-in for Firebase Remote Config's settings. Shortened names the app calls:
// Builder.d(long) = setMinimumFetchIntervalInSeconds, Builder.c() = build().
package com.google.firebase.remoteconfig;

import com.google.firebase.remoteconfig.internal.m_2;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds = m_2.j;

        public Builder d(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings c() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
