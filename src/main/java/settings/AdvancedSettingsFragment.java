/*
 * Advanced recording settings screen. onCreatePreferences inflates the XML, stores each preference
 * in a field and removes the effect options the device lacks. loadSettings copies stored values
 * into these preferences, and saveSettings writes them back to the given SharedPreferences. Both
 * of those methods dereference fields set in onCreatePreferences, so it has to run first. List
 * choices go through one shared change listener that sets the value and summary itself.
 */
package settings;

import android.content.SharedPreferences;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.settings.preferences.GainAdjustPreference;

import dialogs.GainAdjustDialog;

public class AdvancedSettingsFragment extends BaseSettingsFragment {
  private GainAdjustPreference adjustGainPreference;
  private ListPreference audioSourcePreference;
  private ListPreference gainControlPreference;
  private ListPreference noiseFilterPreference;
  private ListPreference echoCancelerPreference;
  private Preference.OnPreferenceChangeListener preferenceChangeListener;
  private SwitchPreferenceCompat silencePreference;

  public AdvancedSettingsFragment() {
    // Applies the chosen value and shows its readable entry as the summary, then returns false so
    // the framework skips its own update of the preference.
    this.preferenceChangeListener = (Preference preference, Object newValue) -> {
      ((ListPreference)preference).setValue(((String)newValue));
      preference.setSummary(((ListPreference)preference).getEntry());
      return false;
    };
  }

  @Override
  public void loadSettings(SharedPreferences sharedPreferences) {
    this.silencePreference.setChecked(sharedPreferences.getBoolean("SKIP_SILENCE_PREFERENCE", false));
    // Skipped only when findPreference found no such key; an effect preference removed from its
    // group in onCreatePreferences keeps its field and is still set. The stored int is turned into
    // text for the list, e.g. 2 becomes "2", and a missing key gives "-1".
    if(this.gainControlPreference != null) {
      this.setListPreferenceValue(this.gainControlPreference, "" + sharedPreferences.getInt("GAIN_CONTROL", -1));
    }
    if(this.noiseFilterPreference != null) {
      this.setListPreferenceValue(this.noiseFilterPreference, "" + sharedPreferences.getInt("NOISE_REDUCTION", -1));
    }
    if(this.echoCancelerPreference != null) {
      this.setListPreferenceValue(this.echoCancelerPreference, "" + sharedPreferences.getInt("ECHO_CANCELER", -1));
    }
    // The audio source is already stored as a string, with "0" as the default.
    this.setListPreferenceValue(this.audioSourcePreference, sharedPreferences.getString("AUDIO_SOURCE_PREFERENCE", "0"));
    this.adjustGainPreference.setValue(sharedPreferences.getInt("ADJUST_GAIN_PREFERENCE", 0));
    this.silencePreference.setChecked(sharedPreferences.getBoolean("SKIP_SILENCE_PREFERENCE", false));
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String str) {
    // Each key below is assumed to exist with that preference type in
    // preferences_advanced_settings.
    this.setPreferencesFromResource(R.xml.preferences_advanced_settings, str);
    PreferenceGroup preferenceGroup = this.findPreference("effects_category");
    this.audioSourcePreference = this.findPreference("audio_source");
    this.adjustGainPreference = this.findPreference("adjust_gain");
    this.silencePreference = this.findPreference("silence");
    this.gainControlPreference = this.findPreference("gainControl");
    this.noiseFilterPreference = this.findPreference("noiseFilter");
    this.echoCancelerPreference = this.findPreference("echoCanceler");
    this.audioSourcePreference.setOnPreferenceChangeListener(this.preferenceChangeListener);
    // Effects the device does not support are hidden
    if(AutomaticGainControl.isAvailable()) {
      this.gainControlPreference.setOnPreferenceChangeListener(this.preferenceChangeListener);
    }
    else {
      preferenceGroup.removePreference(this.gainControlPreference);
    }
    if(NoiseSuppressor.isAvailable()) {
      this.noiseFilterPreference.setOnPreferenceChangeListener(this.preferenceChangeListener);
    }
    else {
      preferenceGroup.removePreference(this.noiseFilterPreference);
    }
    if(AcousticEchoCanceler.isAvailable()) {
      this.echoCancelerPreference.setOnPreferenceChangeListener(this.preferenceChangeListener);
      return;
    }
    preferenceGroup.removePreference(this.echoCancelerPreference);
  }

  @Override
  public void onDisplayPreferenceDialog(Preference preference) {
    // The gain preference opens GainAdjustDialog for its key, targeting this fragment with request
    // code 0; every other preference gets the default dialog.
    if(preference instanceof GainAdjustPreference) {
      GainAdjustDialog gainAdjustDialog = GainAdjustDialog.newInstance(preference.getKey());
      gainAdjustDialog.setTargetFragment(this, 0);
      gainAdjustDialog.show(this.getParentFragmentManager(), null);
      return;
    }
    super.onDisplayPreferenceDialog(preference);
  }

  @Override
  public void saveSettings(SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("SKIP_SILENCE_PREFERENCE", this.silencePreference.isChecked());
    editor.putString("AUDIO_SOURCE_PREFERENCE", this.audioSourcePreference.getValue());
    if(this.gainControlPreference != null) {
      // Integer.parseInt throws NumberFormatException if the list value is null or not numeric
      // ("-1" parses to -1, but "" fails). The exception comes before apply, so none of these
      // edits reach storage.
      editor.putInt("GAIN_CONTROL", Integer.parseInt(this.gainControlPreference.getValue()));
    }
    if(this.noiseFilterPreference != null) {
      editor.putInt("NOISE_REDUCTION", Integer.parseInt(this.noiseFilterPreference.getValue()));
    }
    if(this.echoCancelerPreference != null) {
      editor.putInt("ECHO_CANCELER", Integer.parseInt(this.echoCancelerPreference.getValue()));
    }
    editor.putInt("ADJUST_GAIN_PREFERENCE", this.adjustGainPreference.getValue());
    // apply commits the edits in memory at once and writes them to disk in the background.
    editor.apply();
  }

  private void setListPreferenceValue(ListPreference listPreference, String str) {
    listPreference.setValue(str);
    // The summary shows the entry that matches the value, or nothing when no entry matches.
    listPreference.setSummary(listPreference.getEntry());
  }
}
