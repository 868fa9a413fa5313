/*
 * newInstance stores the preference key under ARG_KEY, which the base class uses to find the
 * preference. onBindDialogView then seeds the slider and the label from the preference's value and
 * hands later label updates to GainSliderListener. onDialogClosed writes the value back only on a
 * positive result.
 */
package dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.settings.preferences.GainAdjustPreference;

import app.editor.GainSliderListener;

/**
 * Dialog of a GainAdjustPreference: a slider in dB. The label follows the slider; OK stores the
 * rounded value in the preference, Cancel keeps the old one.
 */
public class GainAdjustDialog extends PreferenceDialogFragmentCompat {
    private Slider slider;

    public static GainAdjustDialog newInstance(String key) {
        GainAdjustDialog dialog = new GainAdjustDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The preference holds whole decibels, so the slider starts on an integer, and the label
        // reads, for example, "+ 3 dB".
        int gain = ((GainAdjustPreference) getPreference()).getValue();
        TextView text1 = view.findViewById(R.id.text1);
        slider = view.findViewById(R.id.slider);
        slider.setValue(gain);
        text1.setText(String.format("+ %d dB", gain));
        slider.addOnChangeListener(new GainSliderListener(text1));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Math.round turns a slider value such as 2.6 into 3 before it is stored. slider was set
        // in onBindDialogView, which runs before the dialog can be closed.
        if (positiveResult) {
            ((GainAdjustPreference) getPreference()).setValue(Math.round(slider.getValue()));
        }
    }
}
