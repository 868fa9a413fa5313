/*
 * Keeps a flag in a private preferences file. The note counts as unshown until
 * setPermissionNoteShown stores true, and nothing here clears it.
 */
package com.sollatra.voicerecorder.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the note explaining the app's permissions was shown.
 */
public class PermissionPrefs {
    private final SharedPreferences prefs;

    public PermissionPrefs(Context context) {
        prefs = context.getSharedPreferences("PermissionPrefs", Context.MODE_PRIVATE);
    }

    public boolean shouldShowPermissionNote() {
        return !prefs.getBoolean("PERMISSION_NOTE_SHOWN", false);
    }

    public void setPermissionNoteShown() {
        // apply saves in the background, but later reads see the new value at once.
        prefs.edit().putBoolean("PERMISSION_NOTE_SHOWN", true).apply();
    }
}
