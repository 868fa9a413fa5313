package installations2;

/** The registration states a {@link PersistedInstallationEntry} can be in. */
public class InstallationStatus {
    public enum RegistrationStatus {
        ATTEMPT_MIGRATION,
        NOT_GENERATED,
        UNREGISTERED,
        REGISTERED,
        REGISTER_ERROR
    }
}
