/*
 * Three-button quality picker (best, good, low) that highlights one level with the primary text
 * color and the activated state. The level lives in a field starting at 1; a click parses the
 * tapped button's tag, notifies the listener and restyles, while setSelectedLevel only restyles.
 * Colors and button references are captured on bind, so styling before the first bind does
 * nothing.
 */
package com.sollatra.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

public class QuickSettingsPreference extends Preference {
	public QuickSettingsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_quick_settings);
	}

	public QuickSettingsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutResource(R.layout.preference_quick_settings);
	}

	private AppCompatButton bestButton;
	private AppCompatButton goodButton;
	private AppCompatButton lowButton;

	private SelectionListener listener;
	@ColorInt
	private int normalTextColor;
	@ColorInt
	private int buttonBackgroundColor;
	@ColorInt
	private int selectedTextColor;

	/**
	 * Levels 1, 2 and 3 map to the best, good and low buttons in refreshButtons; any other value
	 * leaves all three unselected.
	 */
	private int selectedLevel = 1;

	private void styleButton(Button button, boolean selected) {
		// Buttons are null until the first bind, so setSelectedLevel before then only stores the
		// level.
		if (button == null) {
			return;
		}

		button.setTextColor(selected ? selectedTextColor : normalTextColor);
		button.setActivated(selected);
	}

	private void refreshButtons() {
		styleButton(bestButton, selectedLevel == 1);
		styleButton(goodButton, selectedLevel == 2);
		styleButton(lowButton, selectedLevel == 3);
	}

	public void setSelectedLevel(int level) {
		this.selectedLevel = level;
		refreshButtons();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// each button carries its level as a string tag
			selectedLevel = Integer.parseInt((String) v.getTag());
			// The listener runs before restyling and gets the parsed level; a tag that is not a
			// number throws NumberFormatException.
			if (listener != null) {
				listener.onSelected(selectedLevel);
			}
			refreshButtons();
		}
	};

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		TypedValue typedValue = new TypedValue();
		// Resolves the theme attribute, whose data is then used directly as a color.
		getContext().getTheme().resolveAttribute(R.attr.mainTextColor, typedValue, true);

		normalTextColor = typedValue.data;
		buttonBackgroundColor = ContextCompat.getColor(getContext(), Utils.getThemeResourceId(getContext(), R.attr.buttonStandardBackgroundColor));
		selectedTextColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);

		bestButton = (AppCompatButton) holder.findViewById(R.id.best);
		goodButton = (AppCompatButton) holder.findViewById(R.id.good);
		lowButton = (AppCompatButton) holder.findViewById(R.id.low);

		// One shared handler serves all three buttons and tells them apart only by their tags.
		bestButton.setOnClickListener(clickListener);
		goodButton.setOnClickListener(clickListener);
		lowButton.setOnClickListener(clickListener);

		refreshButtons();
	}

	public void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	public interface SelectionListener {
		void onSelected(int id);
	}
}
