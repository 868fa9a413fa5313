/*
 * The record given to setRecord is put into the saved state, and onCreateDialog reads it back when
 * the fragment is recreated, so the dialog can be rebuilt after a configuration change. The title
 * is the file name, and the message is the date with an optional place line.
 */
package com.sollatra.voicerecorder.ui.views;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MapsActivity;

/**
 * Shown when a recording's marker is tapped on the map: its name, date and place. "Play" hands
 * the recording back through MapsActivity.returnRecord, and MainActivity then opens it in the
 * player.
 */
public class RecordInfoDialog extends DialogFragment {

    private static final String KEY_RECORD = "record";

    private Record record;

    public void setRecord(Record record) {
        this.record = record;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A recreated fragment has lost the field set through setRecord, so the record comes from
        // the bundle written in onSaveInstanceState.
        if (record == null && savedInstanceState != null) {
            record = savedInstanceState.getParcelable(KEY_RECORD);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // With no record from either source, a bare alert dialog is returned.
        if (record == null) {
            return builder.create();
        }
        StringBuilder message = new StringBuilder(record.getDateText());
        String place = record.getLocationName();
        // An empty place name leaves the date as the whole message.
        if (!place.isEmpty()) {
            message.append('\n').append(place);
        }
        builder.setTitle(record.getFileName());
        builder.setMessage(message.toString());
        builder.setPositiveButton("Play", (dialog, which) -> {
            // The host is checked when Play is pressed. Under any other activity the button only
            // closes the dialog.
            if (getActivity() instanceof MapsActivity) {
                ((MapsActivity) getActivity()).returnRecord(record);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (record != null) {
            outState.putParcelable(KEY_RECORD, record);
        }
    }
}
