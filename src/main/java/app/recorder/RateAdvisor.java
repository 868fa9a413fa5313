package app.recorder;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;

/**
 * Decides when to ask the user to rate the app, and asks. Either answer stops further requests;
 * leaving the dialog otherwise asks again next time.
 */
public class RateAdvisor {
    private final Activity activity;
    private final SettingsStore settings;

    public RateAdvisor(Activity activity) {
        this.activity = activity;
        this.settings = new SettingsStore(activity);
    }

    /**
     * True when the rate request should be shown now.
     */
    public boolean shouldAskForRate() {
        return settings.shouldAskForRate();
    }

    /**
     * Shows the rate request. Rating opens the app's store page.
     */
    public void askForRate() {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("Enjoying the app? Please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    settings.disableRateRequest();
                    Utils.rateApp(activity);
                })
                .setNegativeButton("No, thanks", (dialog, which) -> settings.disableRateRequest())
                .show();
    }
}
