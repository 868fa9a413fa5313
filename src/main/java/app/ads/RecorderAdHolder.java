/*
 * Builds and fills the native ad card for the recorder slot. The constructor inflates the card
 * from the given LayoutInflater and gives it a rounded elevated background. It keeps typed
 * references to the headline, body, icon and button and registers them, plus the advertiser view,
 * with the NativeAdView. bindAd attaches an ad and writes its assets through those references.
 * AdProvider reads the static ad unit id and options to build this slot's loader.
 */
package app.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.views.RoundImageView;
import com.sollatra.voicerecorder.utils.Utils;

public class RecorderAdHolder extends AdViewHolder {
    private final NativeAdView adView;

    //UI
    private final TextView headlineView, bodyView;
    private final RoundImageView iconView;
    private final AppCompatButton ctaButton;

    public RecorderAdHolder(LayoutInflater layoutInflater, FrameLayout container) {
        // Not attached to the container here; AdSlot.showAd adds it when an ad is shown.
        this.adView = (NativeAdView) layoutInflater.inflate(R.layout.ad_main_layout, container, false);
        // The context comes from the inflated view, since this constructor takes no Context.
        MaterialShapeDrawable shapeDrawable =
                MaterialShapeDrawable.createWithElevationOverlay(adView.getContext(), Utils.dpToPx(1.1F));
        shapeDrawable.setCornerSize(Utils.dpToPx(16));
        this.adView.setBackground(shapeDrawable);

        headlineView = adView.findViewById(R.id.contentad_headline);
        bodyView = adView.findViewById(R.id.contentad_body);
        iconView = adView.findViewById(R.id.ad_icon);
        ctaButton = adView.findViewById(R.id.contentad_call_to_action);

        adView.setHeadlineView(headlineView);
        adView.setAdvertiserView(adView.findViewById(R.id.ad_attribution));
        adView.setBodyView(bodyView);
        adView.setIconView(iconView);
        adView.setCallToActionView(ctaButton);

        this.setContainer(container);
    }

    public static NativeAdOptions createOptions() {
        // Places the AdChoices icon in the top-right corner of the card.
        return new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
    }

    @Override
    public void bindAd(@NonNull NativeAd nativeAd) {
        adView.setNativeAd(nativeAd);
        // Stops after attaching the ad if the layout lacks the headline view.
        if (adView.getHeadlineView() == null)
            return;

        headlineView.setText(nativeAd.getHeadline());
        bodyView.setText(nativeAd.getBody());
        // Made visible again before each bind, since a previous ad may have hidden it below.
        iconView.setVisibility(View.VISIBLE);

        //show the advertiser for Facebook-mediated ads, otherwise display "AD"
        if (nativeAd.getResponseInfo() != null &&
                nativeAd.getResponseInfo().getMediationAdapterClassName() != null
                && nativeAd.getResponseInfo().getMediationAdapterClassName().equals(FacebookMediationAdapter.class.getName())
                && nativeAd.getAdvertiser() != null) {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        } else {
            ((TextView) adView.getAdvertiserView()).setText("AD");
        }

        // For example, an ad with no icon but two images shows the first image.
        if (nativeAd.getIcon() != null)
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
        else if (nativeAd.getImages().size() > 0)
            iconView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
        else
            iconView.setVisibility(View.GONE);

        ctaButton.setText(nativeAd.getCallToAction());
    }

    @Override
    public AdProvider.AdSlotType getSlotType() {
        return AdProvider.AdSlotType.RECORDER_AD;
    }

    public static String getAdUnitId() {
        return "<ADMOB_RECORDER_AD_UNIT_ID>";
    }

    @Override
    public NativeAdView getAdView() {
        return this.adView;
    }
}
