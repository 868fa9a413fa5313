package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.List;

import app.adapters.CategoryAdapter;
import app.adapters.SingleChoiceAdapter;
import app.drawer.DrawerItem;

/**
 * The app's alert dialog: a title and message with buttons, a custom view, a list of categories,
 * a single choice list or a one-field text input. Set everything up, then call show(), or create()
 * when a DialogFragment shows the dialog.
 */
public class MessageDialog {

    public interface ChoiceListener {
        void onItemSelected(int position, String name);
    }

    public interface InputConfirmedListener {
        void onInputConfirmed(String text);
    }

    private final Context context;
    private final MaterialAlertDialogBuilder builder;
    private Dialog dialog;
    private AppCompatEditText input;
    private int inputMinLength;

    private MessageDialog(Context context, String title, String message) {
        this.context = context;
        builder = new MaterialAlertDialogBuilder(context);
        // A null title or message leaves that part out.
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
    }

    public static MessageDialog create(Context context, String title, String message) {
        return new MessageDialog(context, title, message);
    }

    public static MessageDialog createWithTitleId(Context context, int titleRes, String message) {
        return new MessageDialog(context, context.getString(titleRes), message);
    }

    /**
     * -1 for either resource leaves that part out.
     */
    public static MessageDialog createFromResources(Context context, int titleRes, int messageRes) {
        return new MessageDialog(context,
                titleRes == -1 ? null : context.getString(titleRes),
                messageRes == -1 ? null : context.getString(messageRes));
    }

    public void setView(View view) {
        builder.setView(view);
    }

    /**
     * Rows are categories; the listener gets the row index. It does not close the dialog.
     */
    public void setItems(List<DrawerItem> items, CategoryAdapter.CategoryListener listener) {
        builder.setAdapter(new CategoryAdapter(context, items, listener), null);
    }

    /**
     * Rows are the strings of the array resource, with the row at checked shown selected. The
     * listener gets the row index and text. It does not close the dialog.
     */
    public void setSingleChoiceItems(int arrayRes, int checked, ChoiceListener listener) {
        String[] items = context.getResources().getStringArray(arrayRes);
        builder.setAdapter(new SingleChoiceAdapter(context, items, checked, listener), null);
    }

    /**
     * A text field prefilled with text. OK is enabled only while the trimmed text has at least
     * minLength characters; no more than maxLength can be typed.
     */
    public void setInput(String hint, String text, int minLength, int maxLength) {
        input = new AppCompatEditText(context);
        input.setHint(hint);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(text);
        input.setSelection(input.getText().length());
        inputMinLength = minLength;

        FrameLayout container = new FrameLayout(context);
        int padding = Utils.dpToPx(20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);
        builder.setView(container);
    }

    public void setInputLines(int lines) {
        input.setSingleLine(lines == 1);
        input.setMaxLines(lines);
    }

    /**
     * Adds the OK button, which passes the typed text to the listener.
     */
    public void setOnInputConfirmed(InputConfirmedListener listener) {
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> listener.onInputConfirmed(input.getText().toString()));
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textRes, listener);
    }

    /**
     * The button only closes the dialog.
     */
    public void setNegativeButton(int textRes) {
        builder.setNegativeButton(textRes, null);
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textRes, listener);
    }

    public void setNegativeText(String text) {
        builder.setNegativeButton(text, null);
    }

    /**
     * Builds the dialog without showing it. getDialog returns it afterwards.
     */
    public Dialog create() {
        final AlertDialog alertDialog = builder.create();
        if (input != null) {
            alertDialog.setOnShowListener(d -> watchInput(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        }
        dialog = alertDialog;
        return dialog;
    }

    public void show() {
        create().show();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private void watchInput(final Button okButton) {
        if (okButton == null) {
            return;
        }
        okButton.setEnabled(input.getText().toString().trim().length() >= inputMinLength);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                okButton.setEnabled(s.toString().trim().length() >= inputMinLength);
            }
        });
    }
}
