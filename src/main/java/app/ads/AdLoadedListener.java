/*
 * Bridges the ads SDK's native-ad callback to AdProvider: each loaded ad is passed on, tagged with
 * the slot this listener was built for, through AdProvider.deliverFromLoader.
 */
package app.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    public final AdProvider provider;
    public final AdProvider.AdSlotType slot;

    public AdLoadedListener(AdProvider provider, AdProvider.AdSlotType slot) {
        this.provider = provider;
        this.slot = slot;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        AdProvider.deliverFromLoader(provider, slot, nativeAd);
    }
}
