/*
 * Bottom sheet that saves the edited recording. It builds an AudioConverter from the recording
 * path and the edit list set through setAudioSession, reads the source format and bitrate from it,
 * and lets the user choose output format and gain. The action button starts conversion after a
 * free-space check and acts as cancel while it runs. The converter reports through onProgress and
 * onFinished, which post their UI work with runOnUiThread. On success, a new Record with remapped
 * bookmarks is stored, and the activity finishes either way.
 */
package app.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.core.AacEncoder;
import com.sollatra.voicerecorder.core.AudioEncoder;
import com.sollatra.voicerecorder.core.Mp3Encoder;
import com.sollatra.voicerecorder.core.WavWriter;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.utils.Utils;

import audio.convert.AudioConverter;
import audio.convert.EditList;

import java.io.File;
import java.util.ArrayList;

import app.consent.RecordManager;
import app.dialog.MessageDialog;
import app.recorder.FileNameUtils;

public class SaveAudioDialog extends BottomSheetDialogFragment implements AudioConverter.ConvertListener {

    private View dialogView;

    private TextView gainLabel, formatLabel;
    private TextView progressText, progressDetails;
    private MaterialButton actionButton;

    private AudioConverter converter;
    private AudioEditorActivity activity;

    /**
     * Decides whether the action button starts or cancels conversion.
     */
    private boolean processing = false;
    /**
     * Whole decibels; changes only when the gain dialog is confirmed.
     */
    int gainDb = 0;
    /**
     * Index into the decodingMode array; createEncoder also picks the encoder from it.
     */
    int formatIndex = 0;
    /**
     * bitrate is in units of 1024 bits per second, as loadEncoderState derives it.
     */
    int sampleRate, bitrate;
    /**
     * Static, so it is shared by every instance; setAudioSession must run before onCreateView,
     * which builds the converter from it.
     */
    private static EditList audioSession;
    int defaultEncoderIndex = 2; // WAV

    /**
     * The slider starts at the current gain and its label follows it while dragging; gainDb
     * changes only on OK, and cancel leaves it unchanged.
     */
    private void showGainDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.preference_gain_adjust, null);

        TextView text1 = v.findViewById(R.id.text1);
        Slider slider = v.findViewById(R.id.slider);
        slider.setValue(gainDb);
        text1.setText(String.format("+ %d dB", gainDb));
        slider.addOnChangeListener(new GainSliderListener(text1));

        MessageDialog messageDialog = MessageDialog.create(getContext(), null, null);
        messageDialog.setView(v);
        messageDialog.setNegativeButton(android.R.string.cancel);
        messageDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> onGainSelected(slider, dialog, which));
        messageDialog.show();
    }

    /**
     * Swaps the settings for the progress view and makes the sheet non-cancelable, so only the
     * action button can stop a running conversion; a setup or start failure shows a toast and
     * dismisses.
     */
    private void startProcessing() {
        if (!hasEnoughSpace()) {
            return;
        }

        processing = true;
        actionButton.setText(android.R.string.cancel);

        dialogView.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.output_settings_container).setVisibility(View.INVISIBLE);
        setCancelable(false);

        try {
            converter.setup(createEncoder(), bitrate, gainDb);
            converter.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Failed to start conversion: " + e.getMessage(), Toast.LENGTH_LONG).show();

            dismiss();
        }
    }

    private void setFormatIndex(int index) {
        formatIndex = index;
        refreshLabels();
    }

    private void refreshLabels() {
        // formatIndex indexes this array directly.
        String[] values = getContext().getResources().getStringArray(R.array.decodingMode);
        formatLabel.setText(values[formatIndex]);
        gainLabel.setText(String.format("+ %d dB", gainDb));
    }

    private void cancelProcessing() {
        converter.cancel();
        dismiss();
    }

    /**
     * Requires free space above 1.1 times the source size, e.g. a 10 MB source needs more than 11
     * MB free in its folder; block size times available blocks gives bytes, and a failed check
     * dismisses the sheet.
     */
    private boolean hasEnoughSpace() {
        File sourceFile = new File(activity.recording.getPath());
        StatFs location = new StatFs(sourceFile.getParentFile().getAbsolutePath());

        double availableSpace = location.getBlockSize() * ((long)location.getAvailableBlocks());
        double estimatedRequiredSpace = sourceFile.length() * 1.1;

        if (availableSpace <= estimatedRequiredSpace) {
            Toast.makeText(getContext(), "Failed to start conversion: not enough space", Toast.LENGTH_LONG).show();

            dismiss();
            return false;
        }

        return true;
    }

    private AudioEncoder createEncoder() {
        // 0 gives MP3 and 2 gives WAV; any other index, 1 included, gives AAC.
        switch (formatIndex) {
            case 0:
                return new Mp3Encoder();
            case 2:
                return new WavWriter();
        }

        return new AacEncoder();
    }

    private void onActionClick(View v) {
        if (processing) {
            cancelProcessing();
        } else {
            startProcessing();
        }
    }

    private void onGainSelected(Slider slider, DialogInterface dialog, int which) {
        // The slider value is rounded, e.g. 5.6 gives 6.
        gainDb = Math.round(slider.getValue());
        refreshLabels();
    }

    /**
     * Starts from the source's own settings: bitRate is divided by 1024, e.g. 131072 gives 128,
     * and a zero or negative result falls back to defaultBitrateFor the sample rate.
     */
    private void loadEncoderState() {
        formatIndex = converter.audioType;
        sampleRate = converter.sampleRate;
        bitrate = converter.bitRate / 1024;
        if (bitrate <= 0) {
            bitrate = defaultBitrateFor(sampleRate);
        }

        refreshLabels();
    }

    public void showFormatDialog() {
        MessageDialog messageDialog = MessageDialog.createFromResources(getContext(), R.string.decoding_tittle, -1);
        messageDialog.setNegativeButton(android.R.string.cancel);
        messageDialog.setSingleChoiceItems(R.array.decodingMode, formatIndex, new MessageDialog.ChoiceListener() {
            @Override
            public void onItemSelected(int position, String name) {
                // Choosing an entry stores it, refreshes the labels and closes the list.
                setFormatIndex(position);
                messageDialog.getDialog().dismiss();
            }
        });
        messageDialog.show();
    }

    @Override
    public void onFinished(boolean success, final File outputFile) {
        Record recording = activity.recording;

        // A failed or cancelled conversion leaves no recording to add.
        if (success) {
            int duration = Utils.getDuration(outputFile);
            // Bookmarks are remapped through the static edit list to fit the new file.
            ArrayList<Pin> updatedPins = audioSession.remapPins(Utils.parsePins(recording.bookmarks));

            // The duration is stored as whole seconds in text, e.g. 65400 gives "65"; title,
            // favorite, storage, colour and location are then copied from the source record.
            Record newRecording = new Record(outputFile.getName(), System.currentTimeMillis(), (duration / 1000) + "",
                    outputFile.getAbsolutePath(), recording.getFolder(), outputFile.length(), 0);
            newRecording.setTitle(recording.getTitle());
            newRecording.favorite = recording.favorite;
            newRecording.storage = recording.getStorage();
            newRecording.bookmarks = Utils.serializePins(updatedPins);
            newRecording.setColorIndex(recording.getColorIndex());
            newRecording.location = recording.location;

            RecordManager.getInstance(activity).saveRecord(newRecording);
        }

        // RESULT_OK is set only on success; the toast names the outcome, and the activity finishes
        // in both cases.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    activity.setResult(Activity.RESULT_OK);
                }

                Toast.makeText(activity, success
                        ? "Saved as: " + FileNameUtils.getDisplayName(outputFile.getName())
                        : "An unknown error occurred during processing audio", Toast.LENGTH_SHORT).show();

                activity.finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cancelable while idle; startProcessing turns this off.
        setCancelable(true);

        activity = (AudioEditorActivity) getActivity();
        dialogView = inflater.inflate(R.layout.fragment_audio_editor_save, null);

        gainLabel = dialogView.findViewById(R.id.current_gain);
        formatLabel = dialogView.findViewById(R.id.current_format);

        progressText = dialogView.findViewById(R.id.progress_text);
        progressDetails = dialogView.findViewById(R.id.progress_details);
        actionButton = dialogView.findViewById(R.id.action_process);

        // Prepare controls
        dialogView.findViewById(R.id.action_process).setOnClickListener(this::onActionClick);
        dialogView.findViewById(R.id.encoder).setOnClickListener(this::onFormatClick);
        dialogView.findViewById(R.id.adjust_gain).setOnClickListener(this::onGainClick);

        try {
            // Opening the converter reads the source; on failure the sheet shows a toast and
            // dismisses.
            converter = new AudioConverter(activity.recording.getPath(), audioSession);
            converter.setListener(this);

            loadEncoderState();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "An unknown error occurred during opening audio", Toast.LENGTH_SHORT).show();

            dismiss();
        }

        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Configuration configuration = getActivity().getResources().getConfiguration();
        // On tablets in landscape or screens at least 600 dp wide, the width comes from the scaled
        // screen width and the height fills the screen.
        if (MainActivity.isTabletLandscape || configuration.screenWidthDp >= 600) {
            getDialog().getWindow().setLayout(Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static void onGainChanged(TextView labelText, Slider slider, float value, boolean touched) {
        setGainText(labelText, slider, value, touched);
    }

    private int defaultBitrateFor(int rate) {
        // Fallback kbit rates by sample rate: 8000 and 11025 give 32, 16000 gives 64, 22050 gives
        // 96, and any other rate gives 128.
        switch (rate) {
            case 8000:
            case 11025:
                return 32;
            case 16000:
                return 64;
            case 22050:
                return 96;
        }

        return 128;
    }

    private void onFormatClick(View v) {
        showFormatDialog();
    }

    private void onGainClick(View v) {
        showGainDialog();
    }

    private static void setGainText(TextView labelText, Slider slider, float value, boolean touched) {
        // Rounds to whole dB for the label, e.g. 3.4 shows "+ 3 dB".
        int gain = Math.round(value);
        labelText.setText(String.format("+ %d dB", gain));
    }

    public void setAudioSession(EditList editSession) {
        // Writes the static field, so the latest call applies to every dialog instance.
        this.audioSession = editSession;
    }

    @Override
    public void onProgress(final int done, final int total) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // e.g. done 90 and total 180 give "50%" and "01:30 / 03:00"; a total of 0 shows
                // 0%.
                int progress = total > 0 ? (done * 100 / total) : 0;

                progressText.setText(String.format("%d%%", progress));
                progressDetails.setText(String.format("%02d:%02d / %02d:%02d", done / 60,
                        (done % 60), total / 60, (total % 60)));
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
