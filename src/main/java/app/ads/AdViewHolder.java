/*
 * Base for per-slot native ad layouts: subclasses supply the slot type and the NativeAdView, while
 * this class keeps the FrameLayout that AdSlot fills with that view and releases the ad through
 * destroyAd.
 */
package app.ads;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

abstract public class AdViewHolder {
    private boolean adRendered = false;
    private FrameLayout container;

    abstract public AdProvider.AdSlotType getSlotType();

    abstract public NativeAdView getAdView();

    protected void bindAd(@NonNull NativeAd nativeAd) {
        adRendered = true;
    }

    public void destroyAd() {
        getAdView().destroy();
    }

    public FrameLayout getContainer() {
        return container;
    }

    public void setContainer(FrameLayout container) {
        this.container = container;
    }
}
