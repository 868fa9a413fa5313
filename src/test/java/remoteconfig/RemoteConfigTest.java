/*
 * Checks the value behaviour of ConfigUpdate and the defaults and argument checks of the
 * FetchSettings builder.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RemoteConfigTest {
    @Test
    public void configUpdateComparesByItsKeys() {
        ConfigUpdate update = ConfigUpdate.create(Collections.singleton("k"));
        assertEquals(Collections.singleton("k"), update.getUpdatedKeys());
        assertEquals("ConfigUpdate{updatedKeys=[k]}", update.toString());
        // Equality depends on the keys only, not on which Set class holds them.
        assertEquals(ConfigUpdate.create(new HashSet<>(Collections.singleton("k"))), update);
        // The hash is the key set's hash, which for one key is that key's hash, XORed with
        // 1000003.
        assertEquals(Collections.singleton("k").hashCode() ^ 1000003, update.hashCode());
        assertNotEquals(ConfigUpdate.create(Collections.singleton("other")), update);
        NullPointerException e = assertThrows(NullPointerException.class, () -> ConfigUpdate.create(null));
        assertEquals("Null updatedKeys", e.getMessage());
    }

    @Test
    public void fetchSettingsDefaultToSixtySecondsAndTwelveHours() {
        FetchSettings defaults = new FetchSettings.FetchSettingsBuilder().build();
        assertEquals(60, defaults.getFetchTimeout());
        // Twelve hours in seconds, 43200.
        assertEquals(12 * 60 * 60, defaults.getMinimumFetchInterval());

        FetchSettings.FetchSettingsBuilder builder = new FetchSettings.FetchSettingsBuilder();
        assertEquals(0, builder.setMinimumFetchInterval(0).build().getMinimumFetchInterval());
        // Zero is allowed, but a negative interval throws with the value in the message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> builder.setMinimumFetchInterval(-1));
        assertEquals("Minimum interval between fetches has to be a non-negative number. -1 is an invalid argument",
                e.getMessage());
        // The rejected -1 leaves the builder's earlier 0 in place.
        assertEquals(0, builder.build().getMinimumFetchInterval());
    }
}
