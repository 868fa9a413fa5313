package g2;

import android.content.Context;

import app.consent.SettingsStore;

/**
 * Stores the user's choice about personalized ads.
 */
public class f_2 {
    private final SettingsStore settings;

    public f_2(Context context) {
        settings = new SettingsStore(context);
    }

    /**
     * true when ads must not be personalized.
     */
    public void C(boolean nonPersonalized) {
        settings.setAdsNotPersonalized(nonPersonalized);
    }
}
