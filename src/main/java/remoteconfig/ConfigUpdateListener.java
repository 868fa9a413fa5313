/*
 * Callback contract with two paths: onUpdate receives a non-null ConfigUpdate, and onError
 * receives a FirebaseRemoteConfigException.
 */
package remoteconfig;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

public interface ConfigUpdateListener {
  void onError(FirebaseRemoteConfigException exception);

  void onUpdate(@NonNull ConfigUpdate configUpdate);
}
