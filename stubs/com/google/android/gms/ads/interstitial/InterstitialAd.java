// Stand-in for Google Mobile Ads' InterstitialAd. There is no ad network here: load fails
// asynchronously (posted to the main Looper) through the callback, so no InterstitialAd exists.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError("No ad network available")));
    }

    public abstract void show(Activity activity);
}
