package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A settings screen whose values live in the preference file the recorder reads. Each screen
 * shows the stored values once its preferences are created and stores them when it is paused.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {

  public abstract void loadSettings(SharedPreferences sharedPreferences);

  public abstract void saveSettings(SharedPreferences sharedPreferences);

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Creates the preferences through onCreatePreferences.
    super.onCreate(savedInstanceState);
    loadSettings(getSettings());
  }

  @Override
  public void onPause() {
    super.onPause();
    saveSettings(getSettings());
  }

  private SharedPreferences getSettings() {
    return requireContext().getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
  }
}
