/*
 * Lets the user rename a finished recording and choose its category before keeping it. The fields
 * come from the fragment arguments on first creation, or from the saved state after re-creation,
 * both under the same "_"-prefixed keys. onStart takes over the Save button so the dialog closes
 * only when saveRecording accepts the input. On any dismissal, onDismiss hides the keyboard and
 * passes savedFile and category to MainActivity.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.RecordManager;
import app.consent.SettingsStore;

import app.recorder.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

public class SaveRecordingDialog extends DialogFragment {

    /**
     * Full name with extension; baseName is the same name without it, and it is both the name
     * field's starting text and what saveRecording compares against.
     */
    private String fileName;
    private String baseName;
    private String path;
    private boolean stereo;
    private int format;
    private int sampleRate;
    private int fileLength;
    private int duration;
    private ArrayList<String> categories = new ArrayList<>();
    private View dialogView;
    /**
     * Set only when saveRecording renamed the file; it stays null if the name was unchanged or the
     * dialog was cancelled.
     */
    public File savedFile = null;
    /**
     * Taken from the spinner by saveRecording; it stays null when the dialog is cancelled.
     */
    public String category = null;
    private MainActivity activity;
    private SettingsStore categoryStore;

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.requestFocus();
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns true when the dialog may close and false to keep it open; a sanitized name shorter
     * than three characters, such as "ab", keeps it open without any message.
     */
    public boolean saveRecording() {
        String savePath = path;
        EditText nameEditText = dialogView.findViewById(R.id.recording_name);
        if (nameEditText == null) {
            return true;
        }

        String newName = Utils.sanitizeFileName(nameEditText.getText().toString());
        if (newName.length() < 3) {
            return false;
        }

        // Rename the file
        if (!newName.equals(baseName)) {
            savedFile = RecordManager.getInstance(activity)
                    .renameRecord(savePath, newName);
            // A null result is reported as a name clash and keeps the dialog open so the user can
            // pick another name.
            if (savedFile == null) {
                Toast.makeText(activity, "File with the same name already exists", Toast.LENGTH_SHORT).show();
                return false;
            }
            savePath = savedFile.getAbsolutePath();
        }

        // Select the category
        Spinner spinner = dialogView.findViewById(R.id.category);
        category = (String) spinner.getSelectedItem();
        // When nothing is selected, for example with an empty category list, there is no category
        // to apply.
        if (category == null) {
            return true;
        }

        try {
            // The default category is not written; a failure while setting the category is only
            // logged, and the save still counts as done.
            if (!category.equals(categoryStore.getDefaultCategory())) {
                RecordManager.getInstance(activity).setCategory(savePath, category);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        activity = (MainActivity) getActivity();

        categoryStore = new SettingsStore(activity);

        // On first creation the fields come from the arguments, which use the saved-state keys.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("_full_name");
            path = savedInstanceState.getString("_path");
            // baseName is not stored in the saved state, so it is derived here from fileName on
            // every creation.
            baseName = FileNameUtils.removeExtension(fileName);
            stereo = savedInstanceState.getBoolean("_stereo");
            format = savedInstanceState.getInt("_format");
            sampleRate = savedInstanceState.getInt("_sample_rate");
            fileLength = savedInstanceState.getInt("_file_length");
            duration = savedInstanceState.getInt("_duration");
            categories = savedInstanceState.getStringArrayList("_categories");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.fragment_save_actionbar, null, false);
        EditText editText = dialogView.findViewById(R.id.recording_name);
        editText.setText(baseName);

        // Show the keyboard
        showKeyboard((EditText) dialogView.findViewById(R.id.recording_name));

        ((EditText) dialogView.findViewById(R.id.recording_name)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each edit of the name asks the activity to rebuild its options menu.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Initialize the category list
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, categories);
        ((Spinner) dialogView.findViewById(R.id.category)).setAdapter(arrayAdapter);

        // Cancel uses the default handler, which simply closes the dialog, and it leaves savedFile
        // and category untouched.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.save))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    // Left empty, because a handler here would be followed by the dialog's
                    // automatic dismissal; the real handler is installed in onStart.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create();
    }

    /**
     * Refreshes activity from getActivity when attached, because the stored reference may belong
     * to a screen that was re-created.
     */
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }

        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Runs on every dismissal, including cancel, so savedFile and category may both be
            // null here.
            activity.selectCategoryForFile(savedFile, category);
        }

        super.onDismiss(dialog);
    }

    /**
     * These keys must match the ones onCreate reads, since arguments and saved state are parsed by
     * the same code.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("_full_name", fileName);
        savedInstanceState.putString("_path", path);
        savedInstanceState.putBoolean("_stereo", stereo);
        savedInstanceState.putInt("_format", format);
        savedInstanceState.putInt("_sample_rate", sampleRate);
        savedInstanceState.putInt("_file_length", fileLength);
        savedInstanceState.putInt("_duration", duration);
        savedInstanceState.putStringArrayList("_categories", categories);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, so its buttons exist from this point on.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the listener on the Button itself replaces the dialog's own handler, which
            // would otherwise close the dialog even when saveRecording returned false.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveRecording()) {
                        dismiss();
                    }
                }
            });
        }
    }
}
