/*
 * Shows a GDPR ad-consent screen and saves the user's choice in two places: the app's
 * SettingsStore flag and the consent SDK's status. Agreeing saves personalized ads. The
 * non-personalized button or Back saves the opposite, and each of these ends the activity.
 * Declining first only swaps to a second layout, and going back restores the first.
 */
package com.sollatra.voicerecorder.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;

public class ConsentActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait only on configurations whose resources set this flag.
        if (getResources().getBoolean(R.bool.player_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Utils.applyTheme(this, false);
        setContentView(R.layout.gpdr_consent_layout);
        TextView gdprView = findViewById(R.id.gpdr);
        if (gdprView != null) {
            // Makes links in the consent text clickable, and is skipped when the layout lacks this
            // view.
            gdprView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void onAgree(View view) {
        setResult(RESULT_OK);
        // The local flag and the SDK status are set as a matching pair, here and in each other
        // exit path.
        new SettingsStore(this).setAdsNotPersonalized(false);
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        finish();
    }

    public void onDisagre(View view) {
        setContentView(R.layout.gpdr_consent_not_personalized_layout);
    }

    public void onBack(View view) {
        // Inflating the layout again creates a new TextView, so link handling must be applied
        // again.
        setContentView(R.layout.gpdr_consent_layout);
        TextView gdprView = findViewById(R.id.gpdr);
        if (gdprView != null) {
            gdprView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void onNonPersonalized(View view) {
        setResult(RESULT_OK);
        new SettingsStore(this).setAdsNotPersonalized(true);
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        finish();
    }


    /**
     * Leaving without agreeing records non-personalized ads, like onNonPersonalized, but sets no
     * result, so the caller gets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        new SettingsStore(this).setAdsNotPersonalized(true);
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        super.onBackPressed();
    }
}
