// Stand-in for the AdMob mediation adapter class; the app only uses it as the key of the extras
// bundle in an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
