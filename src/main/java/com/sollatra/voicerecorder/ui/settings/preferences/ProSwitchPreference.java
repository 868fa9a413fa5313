/*
 * Switch preference that works only for premium users: for others the switch is hidden and a pro
 * view that opens the purchase screen is shown in its place. The checked state lives in a field
 * while the row is unbound and in the SwitchCompat once bound. Programmatic changes detach the
 * listener so they never reach onCheckedChanged. User toggles pass through an optional interceptor
 * that can replace the new state, then reach the change listener. Disabling the preference sets
 * the premium flag to true, so a disabled row shows the switch.
 */
package com.sollatra.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.IAPActivity;

import app.consent.SettingsStore;

public class ProSwitchPreference extends Preference implements CompoundButton.OnCheckedChangeListener {
	private View proView;
	private SwitchCompat switchView;
	private ProSwitchPreference.CheckedChangeListener listener;
	private ProSwitchPreference.CheckInterceptor interceptor;
	/**
	 * Checked state kept for when no switch view is bound; each bind copies it to the switch.
	 */
	private boolean checked = false;
	/**
	 * Premium flag from the settings store; setEnabled(false), or a bind while disabled, forces it
	 * to true.
	 */
	private boolean proUser;

	public ProSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		setLayoutResource(R.layout.preference_pro_switch);
        SettingsStore settingsStore = new SettingsStore(context);
		proUser = settingsStore.isPremium();
	}

	public ProSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_pro_switch);
        SettingsStore settingsStore = new SettingsStore(context);
		proUser = settingsStore.isPremium();
	}

	public ProSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutResource(R.layout.preference_pro_switch);
        SettingsStore settingsStore = new SettingsStore(context);
		proUser = settingsStore.isPremium();
	}

	public ProSwitchPreference(Context context) {
		super(context);

		setLayoutResource(R.layout.preference_pro_switch);
        SettingsStore settingsStore = new SettingsStore(context);
		proUser = settingsStore.isPremium();
	}

	public void setCheckedChangeListener(ProSwitchPreference.CheckedChangeListener listener) {
		this.listener = listener;
	}

	public void setCheckInterceptor(ProSwitchPreference.CheckInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	public boolean isChecked() {
		// A non-premium user always reads as unchecked, whatever the switch or the field holds.
		return proUser && (switchView != null ? switchView.isChecked() : checked);
	}

	public void setProState(boolean proState) {
		this.proUser = proState;
		// Before the first bind both views are null, so only the flag changes; onBindViewHolder
		// applies it later.
		if (switchView != null && proView != null) {
			switchView.setVisibility(this.proUser ? View.VISIBLE : View.GONE);
			proView.setVisibility(this.proUser ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		proView = holder.findViewById(R.id.pro);
		switchView = (SwitchCompat) holder.findViewById(R.id.switch1);
		// The listener is detached while the stored state is restored, so the restore does not
		// count as a user toggle.
		switchView.setOnCheckedChangeListener(null);
		switchView.setChecked(checked);
		switchView.setOnCheckedChangeListener(this);

		proView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iapActivityIntent = new Intent(getContext(), IAPActivity.class);
				getContext().startActivity(iapActivityIntent);
			}
		});

		// A disabled preference passes true here, so it shows the switch rather than the pro view.
		setProState(proUser || !isEnabled());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (interceptor != null) {
			// The interceptor's answer replaces the user's choice and is kept for the next bind. If
			// the answer differs, setChecked re-enters this method with it.
			checked = interceptor.intercept(isChecked);
			buttonView.setChecked(checked);
		} else {
			checked = isChecked;
		}

		// The listener gets the user's raw choice. When the interceptor overrides it, the nested
		// call reports first, so a toggle to on that is intercepted to off reports false and then
		// true.
		if (listener != null) {
			listener.onChecked(isChecked);
		}
	}

	/**
	 * Updates the switch with its listener detached, so neither the interceptor nor the change
	 * listener runs.
	 */
	public void setChecked(boolean newState) {
		if (switchView != null) {
			switchView.setOnCheckedChangeListener(null);
			switchView.setChecked(newState);
			switchView.setOnCheckedChangeListener(this);
			checked = newState;
		} else {
			checked = newState;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// isEnabled is read after super so the new state counts; disabling gives true here.
		boolean newState = proUser || !isEnabled();
		setProState(newState);
	}

	public interface CheckedChangeListener {
		void onChecked(boolean newState);
	}

	public interface CheckInterceptor {
		boolean intercept(boolean newState);
	}
}
