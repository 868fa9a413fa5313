package remoteconfig;

import androidx.annotation.NonNull;

import java.util.Set;

final class ConfigUpdateValue extends ConfigUpdate {
  private final Set<String> updatedKeys;

  ConfigUpdateValue(Set<String> updatedKeys) {
    // Rejecting null here keeps equals, hashCode and toString from failing later.
    if(updatedKeys == null) {
      throw new NullPointerException("Null updatedKeys");
    }
    this.updatedKeys = updatedKeys;
  }

  @Override
  public boolean equals(Object object) {
    if(object == this) {
      return true;
    }
    // Equal to any ConfigUpdate with an equal key set, not only to ConfigUpdateValue instances.
    return object instanceof ConfigUpdate ? this.updatedKeys.equals(((ConfigUpdate)object).getUpdatedKeys()) : false;
  }

  @Override
  @NonNull
  public Set<String> getUpdatedKeys() {
    return this.updatedKeys;
  }

  @Override
  public int hashCode() {
    return this.updatedKeys.hashCode() ^ 1000003;
  }

  @Override
  public String toString() {
    return "ConfigUpdate{updatedKeys=" + this.updatedKeys + "}";
  }
}
