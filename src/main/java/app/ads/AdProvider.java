/*
 * Loads native ads for two slots and either hands each one to a single registered receiver or
 * caches it per slot. getInstance builds one provider on the application context, and its
 * constructor builds one AdLoader per slot. A loaded ad reaches onAdLoaded through
 * AdLoadedListener, and deliverOrCache then delivers or caches it. register must come before
 * onReceiverAttached, which marks the receiver ready, delivers a fresh cached ad for its slot and
 * loads more if requestLoad was called.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.consent.SettingsStore;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.HashMap;

public class AdProvider {
    private static AdProvider instance;
    private final Context context;
    private static boolean logEnabled = true;
    private AdReceiver receiver;
    /**
     * Set by onReceiverAttached and cleared by deliverAd, so at most one ad is delivered per
     * attach; ads that arrive in between are cached.
     */
    private boolean receiverReady = false;
    private AdSlotType currentSlot;
    /**
     * Set by requestLoad; while true, onReceiverAttached also starts a load for the current slot.
     */
    private boolean pendingLoad = false;

    private HashMap<AdSlotType, AdLoader> loaders = new HashMap<>();
    /**
     * Holds at most one cached ad per slot; while an entry exists, loadIfNeeded starts no new load
     * for that slot until onReceiverAttached removes it.
     */
    private HashMap<AdSlotType, CachedAd> loadedAds = new HashMap<>();

    private AdProvider(Context context) {
        this.context = context;
        initLoaders();
    }

    public interface AdReceiver {
        void onAdReady(NativeAd ad);

        void onAdFailed(LoadAdError error);
    }

    private void log(String msg) {
        if (logEnabled) Log.d("AdProvider", msg);
    }

    class CachedAd {
        private NativeAd ad;
        private long loadedAt;
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, so an ad loaded at t=0 counts as fresh until t=3,599,999
         * ms.
         */
        private static final long CACHE_TTL = 60 * 60 * 1000; // 1 HOUR

        public CachedAd(NativeAd ad) {
            this.ad = ad;
            this.loadedAt = System.currentTimeMillis();
        }

        public boolean isFresh() {
            return System.currentTimeMillis() < loadedAt + CACHE_TTL;
        }
    }

    public static AdProvider getInstance(Context ctx) {
        if (instance == null)
            instance = new AdProvider(ctx.getApplicationContext());
        return instance;
    }

    private void initLoaders() {
        loaders.put(AdSlotType.RECORDER_AD, buildLoader(AdSlotType.RECORDER_AD, RecorderAdHolder.getAdUnitId(),
                RecorderAdHolder.createOptions()));
        loaders.put(AdSlotType.PLAYER_AD, buildLoader(AdSlotType.PLAYER_AD, PlayerAdHolder.getAdUnitId(),
                PlayerAdHolder.createOptions()));

        log("AdProvider initialized");

        // Only the recorder slot is prefetched at startup; the player slot loads later through
        // loadAllPending or requestLoad.
        loadIfNeeded(AdSlotType.RECORDER_AD);
    }

    private AdLoader buildLoader(AdSlotType type, String adUnitId, NativeAdOptions opts) {
        return new AdLoader.Builder(context, adUnitId)
                .forNativeAd(new AdLoadedListener(this, type))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
                        super.onAdFailedToLoad(e);
                        // Failures from either slot go to whichever receiver is registered now,
                        // whatever slot that receiver wants.
                        if (receiver != null)
                            receiver.onAdFailed(e);
                    }

                    @Override
                    public void onAdLoaded() {
                    }
                })
                .withNativeAdOptions(opts)
                .build();
    }

    private void requestAd(AdLoader loader) {
        Bundle extras = new Bundle();
        // The consent setting is read again on each request, so a change applies to the next load.
        SettingsStore settings = new SettingsStore(context);
        boolean nonPersonalized = settings.isAdsNotPersonalized();
        if (nonPersonalized) {
            extras.putString("npa", "1");
        }

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        loader.loadAd(request);
    }

    private void deliverAd(NativeAd ad) {
        //mark as not ready while posting ad to view
        this.receiverReady = false;
        receiver.onAdReady(ad);
        log("Ad transferred to receiver");
    }

    private void deliverOrCache(final NativeAd ad, AdSlotType type) {
        // Delivery needs the ready flag, a matching slot and a registered receiver; for example, a
        // PLAYER_AD ad that arrives while the receiver wants RECORDER_AD is cached.
        if (this.receiverReady && this.currentSlot == type && this.receiver != null) {
            deliverAd(ad);
            // After a delivery, starts loads for every slot that has no cached ad and an idle
            // loader, which prefetches the next ads.
            loadAllPending();
        } else {
            loadedAds.put(type, new CachedAd(ad));
        }
    }

    public void onReceiverAttached() {
        if (this.receiver == null) {
            log("No receiver to Ad delivery");
            return;
        }

        this.receiverReady = true;

        CachedAd cached = loadedAds.get(currentSlot);
        if (cached != null) {
            // Removed before the freshness check, so a stale ad is dropped; the receiver then
            // stays ready for the next ad that loads.
            loadedAds.remove(currentSlot);

            if (cached.isFresh())
                deliverAd(cached.ad);
        }

        if (pendingLoad) {
            loadIfNeeded(currentSlot);
        }
    }

    public void requestLoad() {
        pendingLoad = true;
        // With no receiver there is no current slot yet, so the recorder slot is used.
        if (receiver == null)
            loadIfNeeded(AdSlotType.RECORDER_AD);
        else
            loadIfNeeded(currentSlot);
    }

    private synchronized void loadIfNeeded(AdSlotType slot) {
        AdLoader loader = loaders.get(slot);
        CachedAd cached = loadedAds.get(slot);

        // A cached ad or an unknown slot means there is nothing to load, and a loader that is
        // already busy is not asked again.
        if (cached != null || loader == null) return;

        if (!loader.isLoading())
            requestAd(loader);
    }

    private synchronized void loadAllPending() {
        for (AdSlotType slot : loaders.keySet())
            loadIfNeeded(slot);
    }

    public void register(AdReceiver receiver, AdSlotType slot) {
        this.receiver = receiver;
        this.currentSlot = slot;
        log("Registered " + slot.name());
    }

    public enum AdSlotType {
        RECORDER_AD, PLAYER_AD
    }

    public static void deliverFromLoader(AdProvider provider, AdSlotType slot, NativeAd ad) {
        provider.onAdLoaded(slot, ad);
    }

    private void onAdLoaded(AdSlotType slot, NativeAd ad) {
        if (ad != null)
            deliverOrCache(ad, slot);
    }
}
