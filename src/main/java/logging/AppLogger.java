/*
 * Sends debug-level messages to the Android log under one tag; getDefault returns a single shared
 * instance tagged "AppLogger".
 */
package logging;

import android.util.Log;

/** Writes messages to the Android log. */
public class AppLogger {
    private static final AppLogger DEFAULT = new AppLogger("AppLogger");

    private final String tag;

    private AppLogger(String tag) {
        this.tag = tag;
    }

    public static AppLogger getDefault() {
        return DEFAULT;
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
