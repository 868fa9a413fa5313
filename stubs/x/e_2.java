// Stand-in for Google UMP's FormError under the shortened name the settings screen uses (x.e_2).
package x;

import com.google.android.ump.FormError;

public class e_2 extends FormError {

    public e_2(int errorCode, String message) {
        super(errorCode, message);
    }
}
