/*
 * Registers an empty receiver and then null with BreadcrumbsEventHandler. It expects exactly two
 * AppLogger entries, the first a debug-level note that no handler was registered.
 */
package breadcrumbs;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbsEventHandlerTest {
    @Test
    public void registerLogsThatNoHandlerWasRegistered() {
        // Clearing first keeps entries from earlier code out of the count.
        ShadowLog.clear();
        BreadcrumbEventSource source = new BreadcrumbsEventHandler();
        source.register(new BreadcrumbEventReceiver() {});
        source.register(null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppLogger");
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("Could not register handler for breadcrumbs events.", logs.get(0).msg);
    }
}
