package com.sollatra.voicerecorder.ui.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;
import settings.GeneralSettingsFragment;
import settings.MainSettingsFragment;

/**
 * Hosts the settings screens, starting with the main one. A screen opened from an entry of the
 * main screen replaces it, and Back returns to it. Results of the PIN setup and of the location
 * permission request, both asked for by the general screen, arrive here.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final int REQUEST_PIN_SETUP = 4;
    private static final int REQUEST_LOCATION_PERMISSION = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.applyPreferencesTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed PIN is stored, and the security switch shows on.
        if (requestCode == REQUEST_PIN_SETUP && resultCode == RESULT_OK && data != null
                && data.getStringExtra("_PASSWORD") != null) {
            new SettingsStore(this).setPassword(data.getStringExtra("_PASSWORD"));
            GeneralSettingsFragment general = getGeneralSettings();
            if (general != null) {
                general.securityPreference.setChecked(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location switch turns on once the permission it asked for is granted.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            GeneralSettingsFragment general = getGeneralSettings();
            if (general != null) {
                general.locationPreference.setChecked(true);
            }
        }
    }

    @Nullable
    private GeneralSettingsFragment getGeneralSettings() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment instanceof GeneralSettingsFragment ? (GeneralSettingsFragment) fragment : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
