// Stand-in for Google UMP's UserMessagingPlatform under the shortened names the settings screen
// uses: a(Activity) = getConsentInformation, c(Activity, listener) = showPrivacyOptionsForm.
// Consent is not required here, so privacy options are NOT_REQUIRED and no privacy options form
// exists; c() reports that through the listener on the main Looper.
package x;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class f_2 {

    private f_2() {
    }

    public static c_2 a(Activity activity) {
        return () -> c_2.c_3.NOT_REQUIRED;
    }

    public static void c(Activity activity, OnFormDismissed listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onDismissed(new e_2(0, "Privacy options form is not required")));
    }

    public interface OnFormDismissed {
        void onDismissed(e_2 formError);
    }
}
