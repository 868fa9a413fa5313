/*
 * General settings screen for the security PIN, location tagging, notifications, storage location
 * and file-name prefix. onCreatePreferences finds the preferences and attaches listeners,
 * loadSettings fills them from SharedPreferences and SettingsStore, and saveSettings writes the
 * switches and the prefix back. The security and location switches go through check interceptors
 * whose boolean result goes back to ProSwitchPreference. The SD-card switch and loadSettings both
 * call updateStorageLocation to refresh the shown paths.
 */
package settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.PinActivity;
import com.sollatra.voicerecorder.ui.settings.preferences.ProSwitchPreference;
import com.sollatra.voicerecorder.ui.settings.preferences.StorageInfoPreference;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;

import app.consent.SettingsStore;
import app.recorder.PermissionUtils;
import app.recorder.StorageLocator;

public class GeneralSettingsFragment extends BaseSettingsFragment {
  private EditTextPreference prefixPreference;
  private String prefix;
  private Preference.OnPreferenceChangeListener prefixChangeListener;
  private Preference directoryPreference;
  private SwitchPreference disableNotificationPreference;
  private StorageInfoPreference storageInfoPreference;
  public ProSwitchPreference locationPreference;
  private ProSwitchPreference sdCardPreference;
  public ProSwitchPreference securityPreference;
  private SettingsStore proManager;
  private ProSwitchPreference.CheckInterceptor locationChangeListener;
  private ProSwitchPreference.CheckInterceptor securityChangeListener;
  private ProSwitchPreference.CheckedChangeListener storageSwitchListener;

  public GeneralSettingsFragment() {
    this.securityChangeListener = this::onSecurityToggled;
    this.locationChangeListener = this::onLocationToggled;
    this.prefixChangeListener = new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(((String)newValue));
        GeneralSettingsFragment.this.prefix = ((String)newValue);
        return true;
      }
    };
    this.storageSwitchListener = this::onStorageToggled;
  }

  /**
   * Returns false in every branch. Turning the switch on without premium does nothing more; with
   * premium it opens PinActivity in "_SETUP_MODE" through the activity's startActivityForResult
   * with request code 4, so the result is delivered to the activity. Turning the switch off clears
   * the stored password.
   */
  private boolean onSecurityToggled(boolean checked) {
    if(checked) {
      if(!this.proManager.isPremium()) {
        return false;
      }
      Intent intent = new Intent(this.getActivity(), PinActivity.class);
      intent.setAction("_SETUP_MODE");
      this.getActivity().startActivityForResult(intent, 4);
    }
    else {
      this.proManager.setPassword(null);
    }
    return false;
  }

  private boolean onLocationToggled(boolean checked) {
    if(checked) {
      // Checked with flag true and code 101, unlike the false, 0 check in loadSettings; the grant
      // result is the interceptor's answer. The toast appears only when permission is not granted
      // and isLocationPermissionDenied is true, and unchecking always returns false.
      boolean granted = PermissionUtils.checkLocationPermission(this.getActivity(), true, 101);
      if(!granted && PermissionUtils.isLocationPermissionDenied(this.getActivity())) {
        Toast.makeText(this.getContext(), "Location permission required", Toast.LENGTH_SHORT).show();
      }
      return granted;
    }
    return false;
  }

  @Override
  public void loadSettings(SharedPreferences sharedPreferences) {
    // Security shows as on exactly when a password is stored.
    this.securityPreference.setChecked(this.proManager.getPassword() != null);
    boolean includeLocation = sharedPreferences.getBoolean("INCLUDE_LOCATION", false);
    // Location shows as on only if it was saved on and the permission is held now; the SD-card
    // switch shows as on only if the user is premium and it was saved on.
    this.locationPreference.setChecked(includeLocation && PermissionUtils.checkLocationPermission(this.getActivity(), false, 0));
    this.disableNotificationPreference.setChecked(sharedPreferences.getBoolean("DISABLE_NOTIFICATION_PREFERENCE", false));
    this.sdCardPreference.setChecked(this.proManager.isPremium() && sharedPreferences.getBoolean("USE_SD_CARD", false));
    if(PermissionUtils.checkStoragePermissionDefault(this.getActivity(), false)) {
      // The SD-card directory is used when that switch is on, otherwise the default recordings
      // directory; a null directory leaves the storage info unchanged.
      File file = this.sdCardPreference.isChecked() ? StorageLocator.getExternalDirectory(this.getActivity()) : Utils.getRecordingsDirectory(this.getContext(), true);
      if(file != null) {
        this.storageInfoPreference.setStoragePath(file.getAbsolutePath());
      }
    }
    // Runs after the checks above and may turn the SD-card switch off and disable it when external
    // storage cannot be written.
    this.updateStorageLocation();
    this.prefix = sharedPreferences.getString("PREFIX_PREFERENCE", this.getString(R.string.default_prefix));
    this.prefixPreference.setSummary(this.prefix);
    this.prefixPreference.setText(this.prefix);
    // The listener is attached after setText, and it records each accepted prefix in the prefix
    // field, which saveSettings writes.
    this.prefixPreference.setOnPreferenceChangeListener(this.prefixChangeListener);
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String str) {
    this.setPreferencesFromResource(R.xml.preferences_general, str);
    this.proManager = new SettingsStore(this.getContext());
    this.disableNotificationPreference = this.findPreference("disable_notification");
    this.directoryPreference = this.findPreference("directory");
    this.securityPreference = this.findPreference("security");
    this.securityPreference.setCheckInterceptor(this.securityChangeListener);
    this.locationPreference = this.findPreference("location");
    this.locationPreference.setCheckInterceptor(this.locationChangeListener);
    this.storageInfoPreference = this.findPreference("storage_info");
    this.sdCardPreference = this.findPreference("storageSwitch");
    this.sdCardPreference.setCheckedChangeListener(this.storageSwitchListener);
    this.sdCardPreference.setProState(this.proManager.isPremium());
    this.prefixPreference = this.findPreference("key_prefix");
  }

  private void onStorageToggled(boolean checked) {
    this.updateStorageLocation();
  }

  @Override
  public void saveSettings(SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("INCLUDE_LOCATION", this.locationPreference.isChecked());
    editor.putBoolean("DISABLE_NOTIFICATION_PREFERENCE", this.disableNotificationPreference.isChecked());
    editor.putBoolean("USE_SD_CARD", this.sdCardPreference.isChecked());
    editor.putString("PREFIX_PREFERENCE", this.prefix);
    editor.apply();
  }

  private void updateStorageLocation() {
    // A detached fragment has no activity, and both directory lookups and the UI post need one.
    if(this.getActivity() == null) {
      return;
    }
    File externalDir = StorageLocator.getExternalDirectory(this.getActivity());
    File defaultDir = Utils.getRecordingsDirectory(this.getContext(), true);
    boolean useSdCard = this.sdCardPreference.isChecked();
    boolean externalWritable = externalDir != null && externalDir.canWrite();
    String status = externalWritable ? "External Storage Available" : "External Storage is not available";
    // A missing or unwritable external directory forces the SD-card switch off and disables it, so
    // the user cannot turn it back on.
    if(!externalWritable) {
      this.sdCardPreference.setChecked(false);
      this.sdCardPreference.setEnabled(false);
    }
    // useSdCard was read before the forced uncheck, but the first branch also needs
    // externalWritable, so a forced case falls through to the status text and the default
    // directory. Without storage permission nothing is updated.
    this.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PermissionUtils.checkStoragePermissionDefault(GeneralSettingsFragment.this.getActivity(), false)) {
          if(useSdCard && externalWritable) {
            GeneralSettingsFragment.this.sdCardPreference.setSummary("Saving on: " + externalDir.getAbsolutePath());
            GeneralSettingsFragment.this.storageInfoPreference.setStoragePath(externalDir.getAbsolutePath());
            GeneralSettingsFragment.this.directoryPreference.setSummary(externalDir.getAbsolutePath());
            return;
          }
          GeneralSettingsFragment.this.sdCardPreference.setSummary(status);
          GeneralSettingsFragment.this.storageInfoPreference.setStoragePath(defaultDir.getAbsolutePath());
          GeneralSettingsFragment.this.directoryPreference.setSummary(defaultDir.getAbsolutePath());
        }
      }
    });
  }
}
