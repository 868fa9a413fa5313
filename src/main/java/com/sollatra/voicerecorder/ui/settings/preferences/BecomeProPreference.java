/*
 * Preference row whose icon is tinted with the app's primary color each time it is bound. It also
 * declares a callback interface for a pro action, and holds a click handler that forwards to that
 * callback.
 */
package com.sollatra.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollatra.voicerecorder.R;

public class BecomeProPreference extends Preference {
	private ProClickListener listener;

	/**
	 * Calls the listener without a null check, so a listener must be set before this handler runs.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onProClick();
		}
	};

	public BecomeProPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BecomeProPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// Looks the icon up by the platform id android.R.id.icon, so the row layout must use that
		// id.
		ImageView imageView = holder.itemView.findViewById(android.R.id.icon);
		ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
	}

	public interface ProClickListener {
		void onProClick();
	}
}
