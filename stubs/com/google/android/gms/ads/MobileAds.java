// Stand-in for Google Mobile Ads' MobileAds. Initialisation has nothing to start (no ad network),
// so it completes at once: the listener, if any, is told on the main Looper. The request
// configuration and mute flag are kept.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;
    private static boolean appMuted;

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
