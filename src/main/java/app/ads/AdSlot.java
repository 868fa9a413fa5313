/*
 * Shows native ads from the shared AdProvider in a holder's container and refreshes them on a
 * main-thread timer. The constructor registers this slot with the provider. Each delivered ad is
 * posted to the main looper for display and schedules a refresh after AD_LIVE; each failure
 * schedules a retry after AD_BUFFER. A refresh calls onReceiverAttached, which marks this receiver
 * ready for the next ad. pause and destroy stop the timer, and resume restarts it.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdSlot implements AdProvider.AdReceiver {
    /**
     * 68,000 ms, so a shown ad is replaced about 68 s later.
     */
    private final static long AD_LIVE = 68000;
    /**
     * Delay before retrying after a failed load: 35,000 ms.
     */
    private final static long AD_BUFFER = 35000;
    private AdViewHolder holder;
    private Context context;
    private AdProvider provider;
    private AdShownListener listener;
    private final Handler handler;
    private Runnable refreshTask = () -> refresh();
    private boolean stopped = false;

    public AdSlot(Context context, AdViewHolder holder) {
        this.context = context;
        this.holder = holder;
        provider = AdProvider.getInstance(context);
        handler = new Handler(Looper.getMainLooper());
        provider.register(this, holder.getSlotType());
    }

    private void showAd(NativeAd nativeAd) {
        // An ad that arrives after pause or destroy is not shown; resume loads another.
        if (!stopped && holder.getContainer() != null) {
            holder.bindAd(nativeAd);
            holder.getContainer().setVisibility(View.VISIBLE);
            // Clears the container before adding the ad view, so only one ad view sits in it.
            holder.getContainer().removeAllViews();
            holder.getContainer().addView(holder.getAdView());

            if (listener != null) {
                listener.onAdShown();
            }
        }
    }

    @Override
    public void onAdFailed(LoadAdError error) {
        if (!stopped) {
            // Cancelling first keeps at most one refresh queued.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, AD_BUFFER);
        }
    }

    @Override
    public void onAdReady(NativeAd ad) {
        handler.post(() -> showAd(ad));
        if (!stopped) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, AD_LIVE);
        }
    }

    public void destroy() {
        stopped = true;
        handler.removeCallbacks(refreshTask);
        holder.destroyAd();
    }

    public void pause() {
        stopped = true;
        handler.removeCallbacks(refreshTask);
    }

    public void resume() {
        stopped = false;
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, AD_LIVE);
    }

    private void refresh() {
        reloadAd();
    }

    public FrameLayout getContainer() {
        return holder.getContainer();
    }

    public void reloadAd() {
        AdProvider.getInstance(context)
                .onReceiverAttached(); //request new ad
    }

    public interface AdShownListener {
        void onAdShown();
    }
}
