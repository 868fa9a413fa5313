// Stand-in for a dialog library's dialog and builder (shortened names c.a.a.f, f.d_2 and f.m, as
// SplashActivity calls them), built on the AppCompat AlertDialog.
package c.a.a;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class f {

    /** Button callback. */
    public interface m {
        void a(f dialog, b action);
    }

    private final AlertDialog dialog;

    private f(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** As android.app.Dialog's, which the library's dialog is. */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public static class d_2 {
        private final Context context;
        private int contentColorRes;
        private CharSequence content;
        private CharSequence positiveText;
        private m positiveCallback;

        public d_2(Context context) {
            this.context = context;
        }

        /** Content text colour, as a colour resource. */
        public d_2 g(int colorRes) {
            contentColorRes = colorRes;
            return this;
        }

        /** Content text, as a string resource. */
        public d_2 c(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        /** Positive button text, as a string resource. */
        public d_2 D(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        /** Called when the positive button is pressed. */
        public d_2 A(m callback) {
            positiveCallback = callback;
            return this;
        }

        /** Builds the dialog, shows it and returns it. */
        public f F() {
            CharSequence message = content;
            if (content != null && contentColorRes != 0) {
                SpannableString coloured = new SpannableString(content);
                coloured.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, contentColorRes)),
                        0, coloured.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                message = coloured;
            }
            AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(message).create();
            final f result = new f(alertDialog);
            if (positiveText != null) {
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (positiveCallback != null) {
                            positiveCallback.a(result, b.POSITIVE);
                        }
                    }
                });
            }
            alertDialog.show();
            return result;
        }
    }
}
