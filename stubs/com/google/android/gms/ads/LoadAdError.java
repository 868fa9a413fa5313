// Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load (a code and a message).
// There is no ad network here, so every load ends with one of these.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
