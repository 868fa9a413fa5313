/*
 * Shows the audio formats from string-array resources as a single-choice radio list inside the
 * preference row, and locks the first format unless the settings store reports a premium user. The
 * constructor loads the titles, values and descriptions, and the adapter indexes all three by the
 * same row position, so the arrays must line up. Each new row gets a holder that fills its texts,
 * sets its radio button's id to the position and adds the button to a shared list. Checking a
 * button unchecks all others, stores the matching value, persists it as a string and passes it to
 * the listener.
 */
package com.sollatra.voicerecorder.ui.settings.preferences;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.IAPActivity;

import app.consent.SettingsStore;

import java.util.ArrayList;

public class AudioFormatPreference extends Preference {

	private CharSequence[] entries;
	/**
	 * Every radio button built by a row holder is added here, so checking one can uncheck the
	 * buttons of all other rows.
	 */
	private ArrayList<RadioButton> radioButtons;
	private FormatAdapter adapter;
	/**
	 * Current selection, compared as a string with entries of the values array; setValue replaces
	 * it and refreshes the list.
	 */
	private String value = "4";
	private FormatSelectedListener listener;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Read once in the constructor; rows built later use it to lock position 0.
	 */
	private boolean proUser;
	private CharSequence[] values;
	private CharSequence[] descriptions;

	/**
	 * Feeds the list rows: the count follows the titles array, and both item and id are simply the
	 * position.
	 */
	private class FormatAdapter extends BaseAdapter {

		public FormatAdapter(Context context) {

		}

		@Override
		public int getCount() {
			return entries.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A row is reused only for its own position, since its texts, lock and click handler
			// are set for that position.
			if (row == null || ((FormatRowHolder) row.getTag()).position != position) {
				final LayoutInflater inflater = AudioFormatPreference.this.inflater;
				row = inflater.inflate(R.layout.layout_format_list_preference, parent, false);
				FormatRowHolder rowHolder = new FormatRowHolder(row, position);
				row.setTag(rowHolder);
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// the first format is reserved for pro users
						boolean enabled = !((position == 0) && !proUser);
						if (!enabled)
							return;
						// A row tap only checks the button whose id equals this row's position;
						// that button's checked listener then saves and reports the value.
						for (RadioButton radioButton : radioButtons) {
							if (radioButton.getId() != position) {
								radioButton.setChecked(false);
							} else {
								radioButton.setChecked(true);
							}
						}
					}
				});
				// The pro label is visible only on the locked row and opens the purchase screen.
				rowHolder.proLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent iapActivityIntent = new Intent(getContext(), IAPActivity.class);
						getContext().startActivity(iapActivityIntent);
					}
				});
			} else {
				// A reused row keeps the texts and listeners set when it was built and only
				// refreshes its check mark from the current value.
				FormatRowHolder rowHolder = (FormatRowHolder) row.getTag();
				rowHolder.updateSelection(position);
			}

			return row;
		}

		class FormatRowHolder {
			private final int position;
			private TextView title;
			private TextView summary;
			private RadioButton radioButton;
			private View proLabel;


			FormatRowHolder(View row, int position) {
				this.position = position;
				title = null;
				summary = null;
				radioButton = null;
				proLabel = null;

				title = row.findViewById(R.id.custom_list_view_row_text_view);
				title.setText(entries[position]);
				summary = row.findViewById(R.id.custom_list_view_row_second);
				summary.setText(descriptions[position]);
				// For non-premium users position 0 is locked: its button is disabled and hidden,
				// and the pro label takes its place.
				boolean disabled = (position == 0 && !proUser);

				radioButton = row.findViewById(R.id.custom_list_view_row_radio_button);
				radioButton.setId(position);
				radioButton.setEnabled(!disabled);
				radioButton.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
				proLabel = row.findViewById(R.id.pro_label);
				proLabel.setVisibility(disabled ? View.VISIBLE : View.GONE);
                // The entry is parsed and turned back into a string before the comparison, so an
                // entry that is not an integer throws NumberFormatException.
                int formatCode = Integer.valueOf((String) values[position]);
                radioButton.setChecked(getValue().equals(String.valueOf(formatCode)));

                radioButtons.add(radioButton);
				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecking also fires this listener, so only the checked case acts; the
						// setChecked(false) calls in the loop re-enter with false and do nothing.
						if (isChecked) {
							for (RadioButton radioButton : radioButtons) {
								if (radioButton != buttonView) {
									radioButton.setChecked(false);
								}
							}

							// The id was set to the row position, so it indexes the values array
							// directly.
							int id = buttonView.getId();
							String newValue = (String) values[id];
							// setValue calls notifyDataSetChanged, so reused rows re-run
							// updateSelection against the new value.
							setValue(newValue);

							// Saved under this preference's key as a string; the listener below
							// gets the same value as an int.
							persistString(newValue);

							if (listener != null) {
								listener.onFormatSelected(Integer.parseInt(newValue));
							}
						}
					}
				});
			}

			public void updateSelection(int position) {
                int formatCode = Integer.valueOf((String) values[position]);
                radioButton.setChecked(getValue().equals(String.valueOf(formatCode)));

			}
		}
	}

	/**
	 * Must run before any bind, because it creates the button list and the adapter and loads the
	 * three arrays that getView reads.
	 */
	public AudioFormatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		inflater = LayoutInflater.from(context);
		radioButtons = new ArrayList<>();
		SettingsStore settingsStore = new SettingsStore(context);
		proUser = settingsStore.isPremium();
		entries = context.getResources().getStringArray(R.array.decodingMode);
		values = context.getResources().getStringArray(R.array.decodingValues);
		descriptions = context.getResources().getStringArray(R.array.decodingDescriptions);
		adapter = new FormatAdapter(this.context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// The bound layout must contain a ListView with this id, and the same adapter is attached
		// again on each bind.
		ListView listView = (ListView) holder.findViewById(R.id.radio_button_listview);
		listView.setAdapter(adapter);
	}

	public void setValue(String value) {
		this.value = value;
		adapter.notifyDataSetChanged();
	}

	public String getValue() {
		return value;
	}

	public void setFormatSelectedListener(FormatSelectedListener listener) {
		this.listener = listener;
	}

	public interface FormatSelectedListener {
		void onFormatSelected(int value);
	}
}
