/*
 * Dialog preference that holds a gain value in decibels and shows it as the row summary; the
 * dialog content comes from a layout resource and the title is blank.
 */
package com.sollatra.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.sollatra.voicerecorder.R;

public class GainAdjustPreference extends DialogPreference {
	private int value = 0;

	public GainAdjustPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogTitle("");
		setDialogLayoutResource(R.layout.preference_gain_adjust);
	}

	/**
	 * The summary is rebuilt on each call, e.g. 6 gives "+ 6 dB"; the value is not persisted here.
	 */
	public void setValue(int value) {
		this.value = value;
		setSummary("+ " + this.value + " dB");
	}

	public int getValue() {
		return value;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
	}
}
