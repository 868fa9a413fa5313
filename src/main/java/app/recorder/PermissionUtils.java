/*
 * Static helpers that test, and when asked also request, the runtime permissions for recording
 * audio, coarse location and writing external storage. Each check method returns false when a
 * permission is missing and, if request is true, starts a permission dialog whose answer reaches
 * the activity's permission callback later under the given request code. Storage permission counts
 * only while Utils.isStorageAvailable() returns false; otherwise storage is treated as granted.
 */
package app.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sollatra.voicerecorder.utils.Utils;

public class PermissionUtils {

    /**
     * Checks for app record permissions, and the storage permission where it is still needed.
     * @return true if the permission is granted
     */
    public static boolean checkRecordPermission(Activity activity, boolean request, int requestCode) {

        // Fails when the microphone is not granted, or when storage is needed and not granted;
        // with storage available only the microphone decides.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || (!Utils.isStorageAvailable() && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {

            if (request) {
                // When storage is needed both permissions go into one dialog, so the user answers
                // once; the answer arrives asynchronously, so false is returned whether or not a
                // request was made.
                ActivityCompat.requestPermissions(activity, Utils.isStorageAvailable() ?
                                new String[]{Manifest.permission.RECORD_AUDIO}
                                : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        requestCode);
            }
            return false;
        }

        return true;
    }

    public static boolean checkLocationPermission(Activity activity, boolean request, int requestCode) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if(request) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        requestCode);
            }
            return false;
        }

        return true;
    }

    public static boolean checkStoragePermission(Activity activity, boolean request, int requestCode) {

        // Returns true without any check while Utils.isStorageAvailable() is true.
        if (!Utils.isStorageAvailable() && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if(request) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return false;
        }

        return true;
    }

    public static boolean checkStoragePermissionDefault(Activity activity, boolean request) {
        // Uses request code 0, so the result callback cannot tell this request apart from any
        // other request that also uses 0.
        return checkStoragePermission(activity, request, 0);
    }


    public static boolean isLocationPermissionDenied(Activity activity) {
        // True whenever the system would show no rationale, which covers a permanent denial but
        // also a permission never asked for or already granted, so pair it with a failed check.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isStoragePermissionDenied(Activity activity) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasStoragePermission(Context context) {
        // Only reads the state and never requests, so a plain Context is enough.
        return Utils.isStorageAvailable() || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
