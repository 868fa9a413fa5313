package installations2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

import installations2.InstallationStatus.RegistrationStatus;

/** Class representing a persisted installation. */
@AutoValue
public abstract class PersistedInstallationEntry {
  /**
   * Shared default entry with migration status, zero registration and expiration times, and a null
   * fid, tokens and error message.
   */
  @NonNull
  public static PersistedInstallationEntry DEFAULT =
      PersistedInstallationEntry.defaultBuilder().build();

  /**
   * AutoValue's build() throws if a non-nullable property was never set. This builder supplies the
   * status and both times, so build() works on it directly; the nullable fields stay null.
   */
  @NonNull
  public static PersistedInstallationEntry.Builder defaultBuilder() {
    return new AutoValue_PersistedInstallationEntry.Builder()
        .setRegistrationTime(0L)
        .setStatus(RegistrationStatus.ATTEMPT_MIGRATION)
        .setExpirationTime(0L);
  }

  @Nullable
  public abstract String getFid();

  @NonNull
  public abstract RegistrationStatus getStatus();

  @Nullable
  public abstract String getAuthToken();

  @Nullable
  public abstract String getRefreshToken();

  public abstract long getExpirationTime();

  public abstract long getRegistrationTime();

  @Nullable
  public abstract String getErrorMessage();

  public boolean isRegisterError() {
    return getStatus() == RegistrationStatus.REGISTER_ERROR;
  }

  public boolean isRegistered() {
    return getStatus() == RegistrationStatus.REGISTERED;
  }

  public boolean isUnregistered() {
    return getStatus() == RegistrationStatus.UNREGISTERED;
  }

  public boolean isMigrating() {
    return getStatus() == RegistrationStatus.ATTEMPT_MIGRATION;
  }

  /** Builds a new {@code PersistedInstallationEntry} with the same values as this. */
  @NonNull
  public abstract PersistedInstallationEntry.Builder toBuilder();

  /** Returns {@code true} if the installation needs to be registered. */
  public boolean needsRegistration() {
    // The default entry has ATTEMPT_MIGRATION, so it also counts as needing registration.
    return (getStatus() == RegistrationStatus.NOT_GENERATED)
        || (getStatus() == RegistrationStatus.ATTEMPT_MIGRATION);
  }

  /** Creates a new Installation removing the {@code authToken}. */
  @NonNull
  public PersistedInstallationEntry withoutAuthToken() {
    // Only the auth token is cleared; the fid, status, refresh token and both times carry over.
    return this.toBuilder().setAuthToken(null).build();
  }

  /** Creates a new Installation with NOT_GENERATED status. */
  @NonNull
  public PersistedInstallationEntry withNotGenerated() {
    // Only the status changes; the fid, tokens, times and error message are kept.
    return this.toBuilder().setStatus(RegistrationStatus.NOT_GENERATED).build();
  }

  /** Creates a new Installation with {@code authToken} and adds a new expiration time. */
  @NonNull
  public PersistedInstallationEntry withGeneratedAuthToken(
      @NonNull String authToken, long expirationTimeInSecs, long currentTimeInSecs) {
    // Status and refresh token are left as they were. The registration time is overwritten with
    // currentTimeInSecs, not kept from the earlier registration.
    return this.toBuilder()
        .setAuthToken(authToken)
        .setExpirationTime(expirationTimeInSecs)
        .setRegistrationTime(currentTimeInSecs)
        .build();
  }

  /**
   * Creates a new Installation with {@code errorMessage} and status {@code REGISTER_ERROR}.
   */
  @NonNull
  public PersistedInstallationEntry withRegistrationError(@NonNull String errorMessage) {
    // The fid, tokens and times are kept, so an entry in error can still hold an earlier refresh
    // token.
    return this.toBuilder().setErrorMessage(errorMessage).setStatus(RegistrationStatus.REGISTER_ERROR).build();
  }

  /**
   * Creates a new Installation with {@code registered} status and adds {@code fid}, {@code
   * refreshToken}, {@code registrationTime} and {@code tokenExpirationTime}.
   */
  @NonNull
  public PersistedInstallationEntry withRegistered(
      @NonNull String fid,
      @NonNull String refreshToken,
      long registrationTime,
      @Nullable String authToken,
      long tokenExpirationTime) {
    // A null authToken clears any earlier auth token. Any error message from an earlier failure is
    // not cleared.
    return this.toBuilder()
        .setFid(fid)
        .setStatus(RegistrationStatus.REGISTERED)
        .setAuthToken(authToken)
        .setRefreshToken(refreshToken)
        .setExpirationTime(tokenExpirationTime)
        .setRegistrationTime(registrationTime)
        .build();
  }

  /**
   * Creates a new Installation with {@code unregistered} status and {@code fid}.
   */
  @NonNull
  public PersistedInstallationEntry withUnregistered(@NonNull String fid) {
    // Only the fid and status change; tokens, times and any error message carry over.
    return this.toBuilder().setFid(fid).setStatus(RegistrationStatus.UNREGISTERED).build();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    /**
     * Sets the installation ID.
     *
     * @param fid installation ID.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setFid(@NonNull String fid);

    /**
     * Sets the {@link RegistrationStatus}.
     *
     * @param status The {@link RegistrationStatus} of the installation.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setStatus(@NonNull RegistrationStatus status);

    /**
     * Sets the authentication {@link String} token.
     *
     * @param authToken the authentication token.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setAuthToken(@Nullable String authToken);

    /**
     * Sets the refresh {@link String} token.
     *
     * @param refreshToken the refresh token.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setRefreshToken(@Nullable String refreshToken);

    /**
     * Sets the expiration time of the authentication token.
     *
     * @param expirationTimeInSeconds the token expiration time.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setExpirationTime(long expirationTimeInSeconds);

    /**
     * Sets the registration time.
     *
     * @param registrationTimeInSeconds the registration time.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setRegistrationTime(long registrationTimeInSeconds);

    /**
     * Sets the error message of a failed registration.
     *
     * @param errorMessage the registration error message.
     */
    @NonNull
    public abstract PersistedInstallationEntry.Builder setErrorMessage(@Nullable String errorMessage);

    /**
     * Throws if the status or either time was never set. Both defaultBuilder() and toBuilder()
     * supply them.
     */
    @NonNull
    public abstract PersistedInstallationEntry build();
  }
}
