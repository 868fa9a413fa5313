/*
 * Walks a PersistedInstallationEntry from DEFAULT through each with* transition, checking that
 * each returns an entry whose status and named fields changed while the rest carried over.
 */
package installations2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import installations2.InstallationStatus.RegistrationStatus;

import org.junit.Test;

public class PersistedInstallationEntryTest {
    @Test
    public void transitionsChangeOnlyWhatTheyName() {
        // DEFAULT starts in ATTEMPT_MIGRATION, counts as migrating and as needing registration,
        // and has no fid.
        PersistedInstallationEntry entry = PersistedInstallationEntry.DEFAULT;
        assertEquals(RegistrationStatus.ATTEMPT_MIGRATION, entry.getStatus());
        assertTrue(entry.isMigrating());
        assertTrue(entry.needsRegistration());
        assertNull(entry.getFid());

        // The arguments are fid, refresh token, registration time, auth token and expiration, as
        // the toString shows.
        PersistedInstallationEntry registered = entry.withRegistered("fid1", "rt", 10, "at", 3600);
        assertTrue(registered.isRegistered());
        assertFalse(registered.needsRegistration());
        assertEquals("PersistedInstallationEntry{fid=fid1, status=REGISTERED, authToken=at, refreshToken=rt, "
                + "expirationTime=3600, registrationTime=10, errorMessage=null}", registered.toString());

        // Renewing the auth token also sets the registration time to 20 but keeps the refresh
        // token.
        PersistedInstallationEntry renewed = registered.withGeneratedAuthToken("at2", 7200, 20);
        assertEquals("at2", renewed.getAuthToken());
        assertEquals(7200, renewed.getExpirationTime());
        assertEquals(20, renewed.getRegistrationTime());
        assertEquals("rt", renewed.getRefreshToken());

        assertNull(registered.withoutAuthToken().getAuthToken());
        assertEquals("fid1", registered.withoutAuthToken().getFid());

        // An error keeps the refresh token, and a later unregistered entry keeps the error
        // message.
        PersistedInstallationEntry failed = registered.withRegistrationError("boom");
        assertTrue(failed.isRegisterError());
        assertEquals("boom", failed.getErrorMessage());
        assertEquals("rt", failed.getRefreshToken());

        PersistedInstallationEntry unregistered = failed.withUnregistered("fid2");
        assertTrue(unregistered.isUnregistered());
        assertEquals("fid2", unregistered.getFid());
        assertEquals("boom", unregistered.getErrorMessage());

        // NOT_GENERATED needs registration again, yet keeps the old auth token.
        PersistedInstallationEntry notGenerated = registered.withNotGenerated();
        assertEquals(RegistrationStatus.NOT_GENERATED, notGenerated.getStatus());
        assertTrue(notGenerated.needsRegistration());
        assertEquals("at", notGenerated.getAuthToken());
    }
}
