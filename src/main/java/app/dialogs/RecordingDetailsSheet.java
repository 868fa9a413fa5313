/*
 * Shows a bottom sheet with the details of one Record: its name, size, date, optional location and
 * a pro label. The record arrives through setRecord, not through arguments, and the retained
 * instance keeps it across configuration changes. The five action buttons forward the clicked view
 * id to MainActivity.onRecordMenuAction, and the note button opens NoteActivity for the record's
 * audio id. Both paths then close the sheet.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.consent.SettingsStore;
import app.recorder.FileNameUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.NoteActivity;
import com.sollatra.voicerecorder.utils.Utils;

public class RecordingDetailsSheet extends BottomSheetDialogFragment {
    private Record record;
    private View cachedView;
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getDialog().dismiss();
        }
    };
    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored if the fragment is detached or has no record. The view id tells
            // the host which action was chosen.
            if (!isAdded() || getActivity() == null || record == null) {
                return;
            }
            ((MainActivity) getActivity()).onRecordMenuAction(record, view.getId());
            // Using the state-loss variant lets the sheet close even if the host has already saved
            // its instance state.
            dismissAllowingStateLoss();
        }
    };

    private View.OnClickListener noteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isAdded() || getActivity() == null || record == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), NoteActivity.class);
            intent.putExtra("AUDIO_ID", record.getAudioId());
            // Started from the activity with request code 1009, so the result goes to the activity
            // rather than to this fragment.
            getActivity().startActivityForResult(intent, 1009);
            dismissAllowingStateLoss();

        }
    };

    /**
     * Converts bytes to MB, using integer division for the first step. For example, 5242880 gives
     * 5.00 MB and 2147483648 gives 2048 MB, shown as 2.00 GB. Exactly 1024 MB stays "1024.00 MB".
     * String.format uses the default locale's decimal separator.
     */
    public static String formatSize(long size) {
        float sz = size / 1024L / 1024f;
        boolean GB= (sz > 1024);
        if (GB) sz/=1024;
        return String.format("%.2f %s", sz, GB?"GB":"MB");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record field has no other source after a configuration change, so the instance is
        // retained to keep it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An earlier view is detached from its old parent before a new one is inflated over it.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }
        try {
            cachedView = View.inflate(getContext(), R.layout.fragment_recording_details_sheet, null);
        } catch (InflateException e) {
            //do nothing
        }

        // Without a record, for example when setRecord was never called, the sheet closes at once.
        if (record == null) {
            dismissAllowingStateLoss();
            return cachedView;
        }
        ((TextView) cachedView.findViewById(R.id.name)).setText(FileNameUtils.getDisplayName(record.getFileName()));
        ((TextView) cachedView.findViewById(R.id.size)).setText(formatSize(record.getSize()));
        ((TextView) cachedView.findViewById(R.id.details)).setText(record.getDateText());
        // The location row appears only when the record has a location and that location has an
        // address.
        if (record.hasLocation() && record.location.address != null) {
            cachedView.findViewById(R.id.location).setVisibility(View.VISIBLE);
            ((TextView) cachedView.findViewById(R.id.location)).setText(record.getLocationName());
        }

        // The pro label is visible only when the user is not premium and Utils.appStore is
        // GOOGLE_PLAY.
        cachedView.findViewById(R.id.pro_label).setVisibility(
                new SettingsStore(getContext()).isPremium() ||
                        Utils.appStore != Utils.AppStore.GOOGLE_PLAY ? View.GONE : View.VISIBLE);
        cachedView.findViewById(R.id.select).setOnClickListener(actionListener);
        cachedView.findViewById(R.id.edit).setOnClickListener(actionListener);
        cachedView.findViewById(R.id.rename).setOnClickListener(actionListener);
        cachedView.findViewById(R.id.share).setOnClickListener(actionListener);
        cachedView.findViewById(R.id.delete).setOnClickListener(actionListener);
        cachedView.findViewById(R.id.note).setOnClickListener(noteListener);

        return cachedView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // The width changes only in tablet landscape or at 600 dp and above. Otherwise the sheet
        // keeps its default width.
        if (MainActivity.isTabletLandscape || configuration.screenWidthDp >= 600) {
            getDialog().getWindow().setLayout(Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
    }

    /**
     * Must be called before onCreateView, or the sheet dismisses itself.
     */
    public void setRecord(Record r) {
        this.record = r;
    }
}
