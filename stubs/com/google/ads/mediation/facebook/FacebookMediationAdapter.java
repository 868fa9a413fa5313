// Stand-in for the Facebook (Meta Audience Network) mediation adapter class; the app only compares
// its class name with the adapter that served an ad.
package com.google.ads.mediation.facebook;

public class FacebookMediationAdapter {
}
