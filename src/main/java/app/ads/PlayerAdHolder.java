/*
 * Builds and fills the native ad card for the player slot. The constructor inflates the card
 * layout, gives it a rounded elevated background and registers its headline, advertiser, body,
 * icon and call-to-action views with the NativeAdView. bindAd then attaches an ad and writes its
 * assets into those views. AdProvider reads the static ad unit id and options to build this slot's
 * loader, and AdSlot reads the slot type to register.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

public class PlayerAdHolder extends AdViewHolder {
    private final NativeAdView adView;

    public PlayerAdHolder(Context context, FrameLayout container) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container is used only for layout params; attachToRoot is false because
        // AdSlot.showAd adds the view later.
        this.adView = (NativeAdView) inflater.inflate(R.layout.ad_playerb_layout, container, false);

        //setting material card
        MaterialShapeDrawable shapeDrawable =
                MaterialShapeDrawable.createWithElevationOverlay(context, Utils.dpToPx(1.1F));
        // Gives the card 16 dp corners over an elevation overlay computed for 1.1 dp.
        shapeDrawable.setCornerSize(Utils.dpToPx(16));
        this.adView.setBackground(shapeDrawable);

        // Registering the asset views lets the SDK attribute clicks on them to the ad.
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_attribution));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        setContainer(container);
    }

    public static NativeAdOptions createOptions() {
        return new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
    }

    @Override
    public void bindAd(@NonNull NativeAd nativeAd) {
        super.bindAd(nativeAd);
        adView.setNativeAd(nativeAd);
        // findViewById yields null when the layout lacks the headline id; in that case the ad is
        // attached but no text is set.
        if (adView.getHeadlineView() == null)
            return;

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        // Reset because the same view is reused, and an earlier ad without images may have hidden
        // the icon.
        adView.getIconView().setVisibility(View.VISIBLE);

        //show the advertiser for Facebook-mediated ads, otherwise display "AD"
        if (nativeAd.getResponseInfo() != null &&
                nativeAd.getResponseInfo().getMediationAdapterClassName() != null
                && nativeAd.getResponseInfo().getMediationAdapterClassName().equals(FacebookMediationAdapter.class.getName())
                && nativeAd.getAdvertiser() != null) {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        } else {
            ((TextView) adView.getAdvertiserView()).setText("AD");
        }

        // Prefers the icon, then the first image; with neither, the icon view is hidden.
        if (nativeAd.getIcon() != null)
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        else if (nativeAd.getImages().size() > 0)
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getImages().get(0).getDrawable());
        else
            adView.getIconView().setVisibility(View.GONE);

        ((AppCompatButton) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
    }

    public static String getAdUnitId() {
        return "<ADMOB_PLAYER_AD_UNIT_ID>";
    }

    @Override
    public AdProvider.AdSlotType getSlotType() {
        return AdProvider.AdSlotType.PLAYER_AD;
    }

    @Override
    public NativeAdView getAdView() {
        return adView;
    }
}
