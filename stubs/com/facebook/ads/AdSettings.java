// Stand-in for Meta Audience Network's AdSettings: keeps the test device ids it is given (there is
// no ad network here to use them).
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    private static final List<String> testDevices = new ArrayList<>();

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
