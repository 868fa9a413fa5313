package app.recorder;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.dialogs.RecordingDetailsSheet;

/**
 * Locates the recordings folder on removable storage (an SD card) and reads storage sizes.
 */
public final class StorageLocator {

    private StorageLocator() {
    }

    /**
     * The app's recordings folder on the first mounted removable volume, or null when there is
     * none.
     */
    public static File getExternalDirectory(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, "Recordings");
        // Entry 0 is the primary shared storage; the others are secondary volumes.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                return dir;
            }
        }
        return null;
    }

    public static String formatSize(long bytes) {
        return RecordingDetailsSheet.formatSize(bytes);
    }

    /**
     * 0 when the path cannot be read.
     */
    public static long getAvailableBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static long getTotalBytes(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
