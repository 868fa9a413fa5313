/*
 * Top-level settings screen that only shapes its preference list. The ad-removal entry is dropped
 * when ads are not shown or billing is unavailable. The privacy-options entry is dropped unless
 * UMP reports the options as required and the user is not premium. Nothing is stored, so
 * loadSettings and saveSettings are empty.
 */
package settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.sollatra.voicerecorder.R;

import app.consent.SettingsStore;

public class MainSettingsFragment extends BaseSettingsFragment {
  private static void onPrivacyFormDismissed(FormError formError) {
  }

  @Override
  public void loadSettings(SharedPreferences sharedPreferences) {
  }

  @Override
  public void onCreate(@Nullable Bundle bundle) {
    super.onCreate(bundle);
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String str) {
    this.setPreferencesFromResource(R.xml.preferences_main, str);
    SettingsStore settingsStore = new SettingsStore(this.getActivity());
    if(!settingsStore.shouldShowAds() || !settingsStore.isBillingAvailable()) {
      this.getPreferenceScreen().removePreference(this.findPreference("ads_remove"));
    }
    if(UserMessagingPlatform.getConsentInformation(this.getActivity()).getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED || settingsStore.isPremium()) {
      ((PreferenceCategory)this.findPreference("other")).removePreference(this.findPreference("ads_option_key"));
    }
    // An entry removed above is no longer found in the hierarchy, so the click handler is attached
    // only when the entry is shown.
    Preference preference = this.findPreference("ads_option_key");
    if(preference != null) {
      preference.setOnPreferenceClickListener((Preference clicked) -> this.onAdsOptionClicked(clicked));
    }
  }

  private boolean onAdsOptionClicked(Preference preference) {
    // Opens the UMP privacy options form; the dismissal callback ignores any FormError, and
    // returning false does not mark the click as handled.
    UserMessagingPlatform.showPrivacyOptionsForm(this.getActivity(), (FormError formError) -> MainSettingsFragment.onPrivacyFormDismissed(formError));
    return false;
  }

  @Override
  public void saveSettings(SharedPreferences sharedPreferences) {
  }
}
