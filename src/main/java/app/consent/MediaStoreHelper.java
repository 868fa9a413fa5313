/*
 * Removes the MediaStore audio entry whose DATA column matches a file path, choosing the content
 * URI by Android version. Any exception from the resolver is recorded to Crashlytics and
 * swallowed, so callers never see a failure.
 */
package app.consent;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

@Deprecated
public class MediaStoreHelper {

  private Context context;

  public MediaStoreHelper(Context context) {
    this.context = context;
  }

  public void deleteFromMediaStore(String path) {
    try {
      final ContentResolver contentResolver = context.getContentResolver();

      Uri deleteUri;
      // From Android 10 (Q) the external volume is named explicitly; older versions use the fixed
      // external audio URI.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        deleteUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
      } else {
        deleteUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      }

      String selection = MediaStore.Audio.Media.DATA + " = ?";
      String[] selectionArgs = new String[]{path};

      contentResolver.delete(deleteUri, selection, selectionArgs);
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

}
