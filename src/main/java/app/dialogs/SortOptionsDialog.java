/*
 * Lets the user pick the record list's sort field, its direction and whether favourites are
 * pinned, starting from the values in the fragment arguments. Chip check listeners keep sortMode
 * and sortOrder in step with the selection and relabel the direction chips to suit the chosen
 * field. Pressing Save hands both values and the switch's state to the target RecordsFragment
 * through applySort.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sollatra.voicerecorder.R;

import app.dialog.MessageDialog;

public class SortOptionsDialog extends DialogFragment {

    private Chip nameSortChip;
    private Chip dateSortChip;
    private Chip durationSortChip;
    private Chip ascChip;
    private Chip descChip;
    private SwitchCompat pinSwitch;
    /**
     * 0 - Asc
     * 1 - Desc
     */
    private int sortOrder = 0;

    /**
     * 0 - Name
     * 1 - Date
     * 2 - Duration
     */
    private int sortMode = 0;
    /**
     * Only seeds the switch; the value sent on Save is read from the switch itself.
     */
    private boolean pinFavourites;

    /**
     * Ignores the event fired for a chip losing its check, so only the newly checked chip sets
     * sortMode and the wording of the direction chips.
     */
    private CompoundButton.OnCheckedChangeListener sortByListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                return;
            }
            int id = buttonView.getId();
            switch (id) {
                case R.id.date_sort:
                    ascChip.setText(R.string.sort_order_ascending_date);
                    descChip.setText(R.string.sort_order_descending_date);
                    sortMode = 1;
                    break;
                case R.id.duration_sort:
                    ascChip.setText(R.string.sort_order_ascending_duration);
                    descChip.setText(R.string.sort_order_descending_duration);
                    sortMode = 2;
                    break;
                case R.id.name_sort:
                    ascChip.setText(R.string.sort_order_ascending_name);
                    descChip.setText(R.string.sort_order_descending_name);
                    sortMode = 0;
                    break;
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener sortOrderListener = (CompoundButton buttonView, boolean isChecked) ->
            onOrderChecked(buttonView, isChecked);

    public SortOptionsDialog() {
    }

    /**
     * The direction is stored as 1 for descending and 0 for ascending, the same encoding that
     * sortOrder uses.
     */
    public static SortOptionsDialog newInstance(int sortMode, boolean sortOrderDesc, boolean
            pinFavourites) {
        SortOptionsDialog fragment = new SortOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("sort_mode", sortMode);
        args.putInt("sort_order", sortOrderDesc ? 1 : 0);
        args.putBoolean("pin_favourites", pinFavourites);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Read from the arguments each time the dialog is built.
        sortMode = getArguments().getInt("sort_mode");
        sortOrder = getArguments().getInt("sort_order");
        pinFavourites = getArguments().getBoolean("pin_favourites");

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_sort_options, null, false);

        pinSwitch = dialogView.findViewById(R.id.pin_favourites);
        pinSwitch.setChecked(pinFavourites);

        // Selects the current sort order options in the layout
        nameSortChip = dialogView.findViewById(R.id.name_sort);
        dateSortChip = dialogView.findViewById(R.id.date_sort);
        durationSortChip = dialogView.findViewById(R.id.duration_sort);
        ascChip = dialogView.findViewById(R.id.asc_order);
        descChip = dialogView.findViewById(R.id.desc_order);

        // Listeners are attached before the groups are checked below, so the initial check already
        // runs them; e.g. a sort_mode of 2 checks duration_sort, which puts the duration labels on
        // the direction chips.
        nameSortChip.setOnCheckedChangeListener(sortByListener);
        dateSortChip.setOnCheckedChangeListener(sortByListener);
        durationSortChip.setOnCheckedChangeListener(sortByListener);
        ascChip.setOnCheckedChangeListener(sortOrderListener);
        descChip.setOnCheckedChangeListener(sortOrderListener);

        ChipGroup sortGroupSelection = dialogView.findViewById(R.id.sort_by_group);
        sortGroupSelection.check(getSortById());
        ChipGroup orderGroupSelection = dialogView.findViewById(R.id.sort_order_group);
        orderGroupSelection.check(getOrderId());

        MessageDialog dialog = MessageDialog.create(getContext(), null, null);
        dialog.setView(dialogView);
        // applySort runs only when Save is pressed, and it needs a target fragment of type
        // RecordsFragment.
        dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((RecordsFragment) getTargetFragment()).applySort(sortMode, sortOrder, pinSwitch.isChecked());
            }
        });
        // No handler is given for Discard, so applySort is never called from it.
        dialog.setNegativeButton(R.string.discard);
        return dialog.create();
    }

    /**
     * Maps sortMode to a chip id by position, so sortMode must be 0, 1 or 2 (name, date,
     * duration); any other value throws ArrayIndexOutOfBoundsException.
     */
    private int getSortById() {
        int[] sortIds = {
                R.id.name_sort,
                R.id.date_sort,
                R.id.duration_sort,
        };

        return sortIds[sortMode];
    }

    /**
     * Position 0 is ascending and 1 is descending, so sortOrder must be one of these two values.
     */
    private int getOrderId() {
        int[] sortIds = {
                R.id.asc_order,
                R.id.desc_order,
        };

        return sortIds[sortOrder];
    }

    /**
     * Like sortByListener, it ignores the chip being unchecked, so only the newly chosen direction
     * sets sortOrder.
     */
    private void onOrderChecked(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            return;
        }
        int id = buttonView.getId();
        switch (id) {
            case R.id.asc_order:
                sortOrder = 0;
                break;
            case R.id.desc_order:
                sortOrder = 1;
                break;
        }
    }
}
