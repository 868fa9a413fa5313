// Stand-in for Firebase Crashlytics: nothing is sent anywhere; log lines, exceptions and custom
// keys are written to android.util.Log (tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        Log.d(TAG, "key " + key + " = " + value);
    }
}
