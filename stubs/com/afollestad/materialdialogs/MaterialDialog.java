// Stand-in for Material Dialogs' MaterialDialog and its builder, built on the AppCompat AlertDialog.
// Material Dialogs 0.9 is served, but it needs the old Android support libraries, which are not.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class MaterialDialog {

    /** Button callback. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final AlertDialog dialog;

    private MaterialDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** As android.app.Dialog's, which the library's dialog is. */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public static class Builder {
        private final Context context;
        private int contentColorRes;
        private CharSequence content;
        private CharSequence positiveText;
        private SingleButtonCallback positiveCallback;

        public Builder(Context context) {
            this.context = context;
        }

        /** Content text colour, as a colour resource. */
        public Builder contentColorRes(int colorRes) {
            contentColorRes = colorRes;
            return this;
        }

        /** Content text, as a string resource. */
        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        /** Positive button text, as a string resource. */
        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        /** Called when the positive button is pressed. */
        public Builder onPositive(SingleButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public MaterialDialog show() {
            CharSequence message = content;
            if (content != null && contentColorRes != 0) {
                SpannableString coloured = new SpannableString(content);
                coloured.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, contentColorRes)),
                        0, coloured.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message = coloured;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(message).create();
            final MaterialDialog result = new MaterialDialog(alertDialog);
            if (positiveText != null) {
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (positiveCallback != null) {
                            positiveCallback.onClick(result, DialogAction.POSITIVE);
                        }
                    }
                });
            }
            alertDialog.show();
            return result;
        }
    }
}
