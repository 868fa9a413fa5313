/*
 * Audio settings screen that ties together format, rate and quick presets. Format "5" lists sample
 * rates while the other formats list bit rates, and updateBitRateEntries swaps the list and
 * corrects the value whenever the format changes. updateQuickSettings derives the preset level
 * from the format and rate, and picking a preset sets the format and rate in turn. All of these
 * methods need onCreatePreferences to have filled the fields first.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.settings.preferences.AudioFormatPreference;
import com.sollatra.voicerecorder.ui.settings.preferences.ProSwitchPreference;
import com.sollatra.voicerecorder.ui.settings.preferences.QuickSettingsPreference;

import app.consent.SettingsStore;
import app.recorder.FileNameUtils;

public class AudioSettingsFragment extends BaseSettingsFragment {
  private AudioFormatPreference audioFormatPreference;
  private AudioFormatPreference.FormatSelectedListener audioFormatListener;
  private ListPreference sampleRatePreference;
  private Preference.OnPreferenceChangeListener sampleRateListener;
  private QuickSettingsPreference quickSettingsPreference;
  private QuickSettingsPreference.SelectionListener quickSettingsListener;
  private ProSwitchPreference stereoPreference;

  public AudioSettingsFragment() {
    this.audioFormatListener = (int format) -> this.onFormatChanged(format);
    this.sampleRateListener = (Preference preference, Object newValue) -> this.onSampleRateChanged(preference, newValue);
    this.quickSettingsListener = (int setting) -> this.onQuickSettingChanged(setting);
  }

  public static int parseBitRate(String value) {
    // Drops the character just before '@' and everything after it, e.g. "128 @ 44100" has '@' at
    // index 4 and yields "128". An '@' at index 0 gives end index -1 and throws
    // StringIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
    if(value.contains("@")) {
      value = value.substring(0, value.indexOf('@') - 1);
    }
    // "196" is read as "192"
    if(value.equals("196")) {
      value = "192";
    }
    return Integer.parseInt(value);
  }

  @Override
  public void loadSettings(SharedPreferences sharedPreferences) {
    // Defaults to "4" when nothing is stored; the stored value goes through
    // FileNameUtils.normalizeFormat first.
    String format = FileNameUtils.normalizeFormat(sharedPreferences.getString("FORMAT_PREFERENCE", "4"));
    // Format "6" needs paid access, otherwise fall back to "4"
    if(format.equals("6")) {
      SettingsStore settingsStore = new SettingsStore(this.getContext());
      if(!settingsStore.isPremium()) {
        format = "4";
      }
    }
    this.audioFormatPreference.setValue(format);
    String bitRate = sharedPreferences.getString("BIT_RATE_PREFERENCE", "128");
    if(bitRate.equals("196")) {
      bitRate = "192";
    }
    this.sampleRatePreference.setValue(bitRate);
    this.stereoPreference.setChecked(sharedPreferences.getBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", false));
    // The entries must be fixed before the preset is derived, because updateBitRateEntries may
    // replace the value, e.g. a stored 128 under format "5" becomes "16000".
    this.updateBitRateEntries();
    this.updateQuickSettings();
  }

  /**
   * The format argument is unused; both updates read the preference's current value.
   */
  private void onFormatChanged(int format) {
    this.updateBitRateEntries();
    this.updateQuickSettings();
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String str) {
    this.setPreferencesFromResource(R.xml.preferences_audio, str);
    this.audioFormatPreference = this.findPreference("audioFormat");
    this.audioFormatPreference.setFormatSelectedListener(this.audioFormatListener);
    this.sampleRatePreference = this.findPreference("sample_rate");
    this.sampleRatePreference.setOnPreferenceChangeListener(this.sampleRateListener);
    this.quickSettingsPreference = this.findPreference("quick_settings");
    this.quickSettingsPreference.setSelectionListener(this.quickSettingsListener);
    this.stereoPreference = this.findPreference("stereo");
  }

  private boolean onSampleRateChanged(Preference preference, Object newValue) {
    int rate = AudioSettingsFragment.parseBitRate(((String)newValue));
    // 48000 is refused when the device's reported output sample rate is lower. Returning false
    // keeps the old value.
    if(rate == 48000 && Integer.parseInt(((AudioManager)this.getContext().getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)) < rate) {
      Toast.makeText(this.getContext(), "Sample rate not supported by device", Toast.LENGTH_SHORT).show();
      return false;
    }
    // Value and summary are set here, and the preset level is then refreshed from the new value.
    this.sampleRatePreference.setValue(((String)newValue));
    this.sampleRatePreference.setSummary(this.sampleRatePreference.getEntry());
    this.updateQuickSettings();
    return true;
  }

  private void onQuickSettingChanged(int setting) {
    // Levels 1, 2 and 3 switch to format "4" with 192, 128 or 64; any other level changes nothing.
    switch(setting) {
      case 1: {
        this.audioFormatPreference.setValue("4");
        this.setBitRate("192");
        return;
      }
      case 2: {
        this.audioFormatPreference.setValue("4");
        this.setBitRate("128");
        return;
      }
      case 3: {
        this.audioFormatPreference.setValue("4");
        this.setBitRate("64");
      }
    }
  }

  private void setBitRate(String str) {
    // For format "4", updateBitRateEntries then loads the bit-rate lists and keeps the value,
    // since 192, 128 and 64 are all under 1000.
    this.sampleRatePreference.setValue(str);
    this.updateBitRateEntries();
  }

  @Override
  public void saveSettings(SharedPreferences sharedPreferences) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", this.stereoPreference.isChecked());
    editor.putString("BIT_RATE_PREFERENCE", this.sampleRatePreference.getValue());
    editor.putString("FORMAT_PREFERENCE", this.audioFormatPreference.getValue());
    editor.apply();
  }

  private void updateQuickSettings() {
    // Reads the raw rate with Integer.parseInt, so the stored value must be plain digits; unlike
    // parseBitRate, '@' and "196" are not handled here.
    int format = Integer.parseInt(this.audioFormatPreference.getValue());
    int rate = Integer.parseInt(this.sampleRatePreference.getValue());
    // Formats 4 and 6 map 64 to level 3, 128 to 2, 192 to 1 and anything else to 0. Format 5 gives
    // level 1 for 44100 or 48000 and 0 otherwise, and every other format gets 0.
    switch(format) {
      case 4: 
      case 6: {
        if(rate == 64) {
          this.quickSettingsPreference.setSelectedLevel(3);
          return;
        }
        if(rate == 128) {
          this.quickSettingsPreference.setSelectedLevel(2);
          return;
        }
        if(rate != 192) {
          this.quickSettingsPreference.setSelectedLevel(0);
          return;
        }
        this.quickSettingsPreference.setSelectedLevel(1);
        return;
      }
      case 5: {
        if(rate == 44100 || rate == 48000) {
          this.quickSettingsPreference.setSelectedLevel(1);
          return;
        }
        this.quickSettingsPreference.setSelectedLevel(0);
        return;
      }
      default: {
        this.quickSettingsPreference.setSelectedLevel(0);
      }
    }
  }

  private void updateBitRateEntries() {
    // Parsed before the entry lists change, so the checks below test the old value against the
    // format now selected.
    int rate = AudioSettingsFragment.parseBitRate(this.sampleRatePreference.getValue());
    // Format "5" lists sample rates, the others list bit rates
    if(Integer.parseInt(this.audioFormatPreference.getValue()) == 5) {
      // 1000 separates the two kinds of value: arriving from another format with a value under
      // 1000, e.g. 128, switches the value to "16000".
      if(rate < 1000) {
        this.sampleRatePreference.setValue("16000");
      }
      this.sampleRatePreference.setEntries(R.array.bitRateWAV);
      this.sampleRatePreference.setEntryValues(R.array.bitRateValues);
    }
    else {
      this.sampleRatePreference.setEntries(R.array.bitRateAAC);
      this.sampleRatePreference.setEntryValues(R.array.bitRateValuesAAC);
      // A value over 1000 left from format "5", e.g. 44100, becomes "192".
      if(rate > 1000) {
        this.sampleRatePreference.setValue("192");
      }
    }
    this.sampleRatePreference.setSummary(this.sampleRatePreference.getEntry());
  }
}
