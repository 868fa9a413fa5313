/*
 * Shows an array of strings as a single-choice list, with the entry at checkedIndex drawn as a
 * checked radio button, and reports the tapped index and text to a MessageDialog.ChoiceListener.
 * The constructor fixes iconMode to false and iconResIds to null, so each row uses the radio
 * layout and getView takes the non-icon branch.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.sollatra.voicerecorder.R;

import app.dialog.MessageDialog;

/**
 * A custom crafted class target at custom single choice list items
 *
 */
public class SingleChoiceAdapter extends ArrayAdapter<String> {

    @SuppressWarnings("FieldCanBeLocal")
    private final boolean iconMode;
    private final String[] items;
    private final int[] iconResIds;
    private final Context context;
    /**
     * Fixed at construction. A value outside 0 to items.length - 1, such as -1, leaves every radio
     * unchecked.
     */
    private final int checkedIndex;

    private final MessageDialog.ChoiceListener listener;

    public SingleChoiceAdapter(Context context, String[] items, int checkedIndex, MessageDialog.ChoiceListener listener) {

        super(context, R.layout.dialog_single_choice_layout, items);

        this.context = context;
        this.items = items;
        this.iconMode = false;
        this.iconResIds = null;
        this.checkedIndex = checkedIndex;

        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        String item = items[position];

        if (convertView == null) {

            // Needs an Activity context because of the cast. It inflates with a null parent, so
            // the row's root layout params are not applied.
            convertView = ((Activity) context).getLayoutInflater().inflate(iconMode ? R.layout.dialog_single_choice_icon_layout : R.layout.dialog_single_choice_layout, null);
        }

        // set on every bind so recycled views report their current position
        convertView.setOnClickListener((v) -> {
            // Captures this bind's position and text, so the listener gets the entry the row
            // currently shows.
            onChoiceSelected(position, item, v);
        });

        // Stays -1 when there is no icon array.
        int resId = -1;
        if (this.iconResIds != null)
            resId = this.iconResIds[position];

        if (iconMode) {

            // set view
            TextView textView = convertView.findViewById(R.id.choice_text);
            textView.setText(item);
            AppCompatImageView imageView = convertView.findViewById(R.id.choice_icon);
            imageView.setImageResource(resId);

        } else {

            // set view
            ((MaterialRadioButton) convertView.findViewById(R.id.radio)).setText(item);
            ((MaterialRadioButton) convertView.findViewById(R.id.radio)).setChecked(this.checkedIndex == position);
        }

        return convertView;
    }

    private void onChoiceSelected(int position, String item, View view) {
        listener.onItemSelected(position, item);
    }
}
