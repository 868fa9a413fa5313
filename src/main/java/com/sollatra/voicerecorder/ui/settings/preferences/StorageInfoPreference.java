/*
 * Shows free and used space for a storage path as two texts and a bar whose used part is scaled to
 * the full bar's width. setStoragePath queries the sizes once and redraws only when the views are
 * bound; binding looks the views up and redraws from the stored sizes.
 */
package com.sollatra.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.recorder.StorageLocator;

public class StorageInfoPreference extends Preference {
	private String path;
	private long freeBytes;
	private long totalBytes;
	private long usedBytes;

	private TextView remainingView;
	private TextView usageView;
	private View usedBar;
	private View fullBar;

	public StorageInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_storage_info);
	}

	public StorageInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutResource(R.layout.preference_storage_info);
	}

	private void updateUsedBar() {
		// A zero total would divide by zero below, so the bar is left as it is.
		if (totalBytes == 0) {
			return;
		}

		// Posted so the width is read after layout, e.g. 30 of 120 units used on a 400 px bar
		// gives 100 px.
		fullBar.post(new Runnable() {
			@Override
			public void run() {
				int maxWidth = fullBar.getWidth();
				// used share of the full bar, never thinner than 8
				int newWidth = (int) Math.max(Utils.dpToPx(8.0F), usedBytes * maxWidth / totalBytes);
				ViewGroup.LayoutParams params = usedBar.getLayoutParams();
				params.width = newWidth;
				usedBar.setLayoutParams(params);
			}
		});
	}

	private void updateTexts() {
		final String freeSize = StorageLocator.formatSize(freeBytes);
		final String used = StorageLocator.formatSize(usedBytes);
		remainingView.setText(freeSize);
		usageView.setText(used);

		updateUsedBar();
	}

	public void setStoragePath(String path) {
		this.path = path;

		freeBytes = StorageLocator.getAvailableBytes(path);
		totalBytes = StorageLocator.getTotalBytes(this.path);
		// Used space is derived as total minus free, not queried.
		usedBytes = totalBytes - freeBytes;

		// Views are null before the first bind; the sizes are kept and shown by onBindViewHolder.
		if (usageView != null) {
			updateTexts();
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		remainingView = (TextView) holder.findViewById(R.id.remainingSize);
		usageView = (TextView) holder.findViewById(R.id.usage);
		usedBar = holder.findViewById(R.id.usedStorage);
		fullBar = holder.findViewById(R.id.fullStorage);

		// If no path was set yet, the sizes are zero: both texts show the zero size and the bar is
		// skipped.
		updateTexts();
	}
}
