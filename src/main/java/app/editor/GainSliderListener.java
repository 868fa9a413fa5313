/*
 * Slider listener that passes each value change and its label to SaveAudioDialog.onGainChanged, so
 * the label tracks the rounded gain.
 */
package app.editor;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class GainSliderListener implements Slider.OnChangeListener {
    public final TextView valueText;

    public GainSliderListener(TextView valueText) {
        this.valueText = valueText;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        SaveAudioDialog.onGainChanged(this.valueText, slider, value, fromUser);
    }
}
