// Stand-in for the old Google Consent SDK's ConsentInformation, called by its shortened names:
// e(Context) = getInstance, o(ConsentStatus) = setConsentStatus. The status set is kept in
// SharedPreferences (file "consent_sdk_stand_in", key "consent_status").
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("consent_sdk_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation e(Context context) {
        return new ConsentInformation(context);
    }

    public void o(ConsentStatus status) {
        preferences.edit().putString("consent_status", status.name()).apply();
    }
}
