// Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load (a message).
// There is no ad network here, so every load ends with one of these.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
