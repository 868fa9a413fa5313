/*
 * Value type for a set of updated config keys; AutoValue generates the implementation behind
 * create, including equals, hashCode and toString.
 */
package remoteconfig;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

import java.util.Set;

@AutoValue
public abstract class ConfigUpdate {
  @NonNull
  public static ConfigUpdate create(@NonNull Set<String> set) {
    return new AutoValue_ConfigUpdate(set);
  }

  @NonNull
  public abstract Set<String> getUpdatedKeys();
}
