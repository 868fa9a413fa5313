package installations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

/** This API allows one to manipulate or fetch Firebase Installations data. */
public interface InstallationsApi {

  /** Returns the Firebase Installation ID for this client. */
  @NonNull
  Task<String> getId();

  /**
   * Returns an auth token for the current Firebase Installation.
   *
   * @param forceRefresh whether the token should be refreshed
   */
  @NonNull
  Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
