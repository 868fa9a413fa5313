/*
 * Tests of the main activity launched over a library built with Library helpers. They cover its
 * tabs and drawer counts, the drawer's action rows, paid access reported by the billing client,
 * storage permission results, the PIN lock, the save flow and pause behaviour. Paid access comes
 * either from SettingsStore or from BillingClient.setPurchasesForTest, which is reset in a finally
 * block so other tests see no purchase. Intents are read back from the shadow activity's queues of
 * started activities, and Library.settle waits for each recordings reload before rows or counts
 * are read.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.sollatra.voicerecorder.ui.HelpActivity;
import com.sollatra.voicerecorder.ui.IAPActivity;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.MapsActivity;
import com.sollatra.voicerecorder.ui.PinActivity;
import com.sollatra.voicerecorder.ui.SaveActivity;
import com.sollatra.voicerecorder.ui.WifiTransferActivity;
import com.sollatra.voicerecorder.ui.settings.SettingsActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.consent.RecordManager;
import app.consent.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {


    @Test
    public void mainScreenHasTheRecorderAndRecordingsTabsAndTheDrawerCountsEachCategory() throws Exception {
        // Category Work; a is in Work, b is a favourite without a category, and c is in neither.
        Library.categories("Work", 7);
        Library.recording("a.wav", "Work", false, 3);
        Library.recording("b.wav", "", true, 4);
        Library.recording("c.wav", "", false, 5);

        MainActivity main = Library.launch();

        ViewPager pager = main.findViewById(R.id.root_layout);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, tabs.getTabCount());
        // All counts 3, Favourites 1 (b) and Work 1 (a); Recordings counts 2 (b and c), so rows
        // with an empty category count under Recordings.
        assertEquals(3, Library.drawerItem(main, "All recordings").count);
        assertEquals(1, Library.drawerItem(main, "Favourites").count);
        assertEquals(2, Library.drawerItem(main, "Recordings").count);
        assertEquals(1, Library.drawerItem(main, "Work").count);

        // Selecting the second tab moves the pager and sets the title to the selected category;
        // the first tab brings back the app name.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("All recordings", main.getSupportActionBar().getTitle().toString());
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void eachDrawerActionRowOpensItsScreenAndTheMapNeedsPaidAccess() throws Exception {
        MainActivity main = Library.launch();
        ShadowActivity shadow = shadowOf(main);

        Library.drawerRow(main, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Library.drawerRow(main, "Power-ups");
        assertEquals(IAPActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Without paid access, Map view opens the purchase screen instead of the map.
        Library.drawerRow(main, "Map view");
        assertEquals(IAPActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Library.drawerRow(main, "Import recordings");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a GET_CONTENT intent limited to audio types.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        Library.drawerRow(main, "Wi-Fi transfer");
        assertEquals(WifiTransferActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Library.drawerRow(main, "Help");
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The Help row passes the support address to HelpActivity in the "url" extra.
        assertEquals("https://support.example/", help.getStringExtra("url"));
    }

    @Test
    public void withTheStandInTheDrawerShowsTheUnpaidState() throws Exception {
        MainActivity main = Library.launch();

        TextView label = main.findViewById(R.id.premium_title);
        assertEquals("Basic", label.getText().toString());
        assertNotNull(Library.drawerItem(main, "Power-ups"));
        // With no purchase reported, nothing has been written to that preferences file.
        assertTrue(main.getSharedPreferences("PURCHASE_CONFIGURATIONS", 0).getAll().isEmpty());
    }

    @Test
    public void aPurchaseTheStoreReportsUnlocksTheMapAndDropsThePowerUpsRow() throws Exception {
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, Collections.singletonList(
                new Purchase(Collections.singletonList("ads_unlock"), Purchase.PurchaseState.PURCHASED, 1L, "token", true, false)));
        // The finally block clears the reported purchases even when an assertion fails.
        try {
            MainActivity main = Library.launch();

            assertEquals("Premium", ((TextView) main.findViewById(R.id.premium_title)).getText().toString());
            assertTrue(new SettingsStore(main).isPurchased("ads_unlock"));
            // Paid access removes the Power-ups row, and Map view now opens MapsActivity.
            assertNull(Library.drawerItem(main, "Power-ups"));
            Library.drawerRow(main, "Map view");
            assertEquals(MapsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, null);
        }
    }

    @Test
    public void aDeniedStoragePermissionShowsThePermissionStateAndASnackbar() throws Exception {
        MainActivity main = Library.launch();
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};

        // Request code 82 denied shows the no-permission state and its snackbar.
        main.onRequestPermissionsResult(82, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_permission_state).getVisibility());
        assertEquals("No permission to load recordings", Library.snackbar(main));

        // Granting code 82 starts a reload, and once it settles the state is hidden.
        main.onRequestPermissionsResult(82, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Library.settle();
        assertEquals(View.GONE, main.findViewById(R.id.no_permission_state).getVisibility());

        main.onRequestPermissionsResult(81, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Code 81 denied gives a different snackbar asking the user to go to settings.
        assertEquals("Permission denied. Go to settings and enable permissions", Library.snackbar(main));
    }

    @Test
    public void aPaidUsersPinLocksTheMainScreenAndCancellingItLeaves() throws Exception {
        SettingsStore settings = new SettingsStore(Library.app());
        settings.setPurchased("ads_unlock", true);
        settings.setPassword("4321");
        // With paid access and a stored PIN, the launch ends on PinActivity, which is given the
        // password in its "_PASSWORD" extra.
        Activity pin = AppStart.launch();
        assertEquals(PinActivity.class, pin.getClass());
        assertEquals("4321", pin.getIntent().getStringExtra("_PASSWORD"));
        // Drains the queue of intents the launch already started.
        while (shadowOf(pin).getNextStartedActivity() != null) {
            // the launch's own hand-overs, already followed
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Setup alone makes the main screen ask PinActivity for a result.
        ShadowActivity.IntentForResult lock = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), lock.intent.getComponent().getClassName());
        // RESULT_OK unlocks; the queue is then drained of starts made before the unlock.
        shadowOf(main).receiveResult(lock.intent, Activity.RESULT_OK, new Intent());
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // starts made before the unlock
        }
        // Once unlocked, a pause and resume must not lock again.
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new instance locks again, and cancelling the PIN finishes it.
        lock = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), lock.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(lock.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutPaidAccessAStoredPinIsErasedAndDoesNotLock() throws Exception {
        // A stored PIN without paid access must be erased at launch, with no lock.
        new SettingsStore(Library.app()).setPassword("4321");

        MainActivity main = Library.launch();

        assertEquals(MainActivity.class, main.getClass());
        assertNull(new SettingsStore(main).getPassword());
    }

    @Test
    public void afterSavingTheListShowsTheChosenCategoryAndTheRatePromptFollows() throws Exception {
        // One launch is registered before the save, and the rate prompt is expected after it.
        new SettingsStore(Library.app()).registerLaunch();
        Library.categories("Work", 7);
        java.io.File file = Library.recording("new.wav", "Work", false, 2);
        MainActivity main = Library.launch();

        // Opening the save dialog starts SaveActivity for a result.
        main.openSaveDialog("new.wav", file.getAbsolutePath(), 2, 0, 44100);
        ShadowActivity.IntentForResult save = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SaveActivity.class.getName(), save.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(save.intent, Activity.RESULT_OK,
                new Intent().putExtra("_path", file.getAbsolutePath()).putExtra("_current_category", "Work"));
        // The work after the result is delayed, so 600 ms of looper time are run before the reload
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Library.settle();

        // The pager moves to the recordings tab, Work becomes the selected and default category,
        // and the list shows only Work with the new row.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.root_layout)).getCurrentItem());
        assertEquals("Work", main.getSelectedCategory().getName());
        assertEquals("Work", new SettingsStore(main).getDefaultCategory());
        assertEquals("[# Work, new]", Library.rows(main).toString());
        assertEquals("Enjoying the app? Please take a moment to rate it.",
                ((TextView) Library.dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(RecordManager.getInstance(main).getCategories().isEmpty());
    }

    @Test
    public void aPauseLeavesTheTabsStartedAndTheirStateUnsaved() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // After a pause, the fragment state must not be saved yet, and each tab fragment must
        // still be at least STARTED.
        controller.pause();

        FragmentManager fragments = controller.get().getSupportFragmentManager();
        assertFalse(fragments.isStateSaved());
        for (Fragment tab : fragments.getFragments()) {
            assertTrue(tab + "", tab.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        }
    }

    @Test
    public void theRecordingCounterAdvancesFromOneRecordingToTheNext() {
        SettingsStore settings = new SettingsStore(Library.app());

        // The counter returns its value and then increments it, so a fresh store gives 1 and then
        // 2.
        assertEquals(1, settings.getAndIncrementRecordingCount());
        assertEquals(2, settings.getAndIncrementRecordingCount());
    }
}
