/*
 * Immutable pair of fetch timeout and minimum fetch interval. FetchSettingsBuilder collects the
 * values, and its build method hands the builder to the private constructor, which copies both
 * fields, so build is the only way to get an instance.
 */
package remoteconfig;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class FetchSettings {
  public static class FetchSettingsBuilder {
    private long fetchTimeout;
    private long minimumFetchInterval;

    /**
     * No setter changes fetchTimeout, so every built FetchSettings carries 60.
     * minimumFetchInterval starts at ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS.
     */
    public FetchSettingsBuilder() {
      this.fetchTimeout = 60L;
      this.minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;
    }

    @NonNull
    public FetchSettings build() {
      return new FetchSettings(this);
    }

    @NonNull
    public FetchSettingsBuilder setMinimumFetchInterval(long interval) {
      // Zero is accepted. Any negative value, e.g. -5, throws IllegalArgumentException with -5 in
      // the message and leaves the previous interval in place.
      if(interval < 0L) {
        throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. " + interval + " is an invalid argument");
      }
      this.minimumFetchInterval = interval;
      return this;
    }
  }

  private final long fetchTimeout;
  private final long minimumFetchInterval;

  /**
   * Reads the builder's private fields directly, which the nested class allows; later builder
   * changes do not affect this instance.
   */
  private FetchSettings(FetchSettingsBuilder builder) {
    this.fetchTimeout = builder.fetchTimeout;
    this.minimumFetchInterval = builder.minimumFetchInterval;
  }

  public long getFetchTimeout() {
    return this.fetchTimeout;
  }

  public long getMinimumFetchInterval() {
    return this.minimumFetchInterval;
  }
}
