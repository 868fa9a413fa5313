// Stand-in for Firebase Remote Config's exception type (a parameter type in the app's
// ConfigUpdateListener).
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

public class FirebaseRemoteConfigException extends FirebaseException {
    public FirebaseRemoteConfigException(String message) {
        super(message);
    }
}
