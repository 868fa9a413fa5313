/*
 * Drives the PIN lock through the real screens: turning it on in the general settings, confirming
 * it in PinActivity, the main screen asking for it on resume and after time away, turning it off,
 * and dropping it for users who have not paid. Each test sets the purchase and password through
 * SettingsStore, then builds MainActivity with startMain. Results between screens are handed back
 * by hand with receiveResult, so each test decides what the main screen or the settings screen
 * receives. Keys are found by their digit text, not by id.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.PinActivity;
import com.sollatra.voicerecorder.ui.settings.SettingsActivity;
import com.sollatra.voicerecorder.ui.settings.preferences.ProSwitchPreference;

import app.consent.SettingsStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The PIN lock: set in the general settings, asked for by the main screen (again after five minutes away), turned off; paid users only. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore store = new SettingsStore(app);

    @Before
    public void storeUnavailable() {
        SettingsTest.noStore();
    }

    @Test
    public void paidUserSetsPinTwiceInSettingsAndTheMainScreenAsksForItOnReturn() throws Exception {
        // The "ads_unlock" purchase makes the user paid; pinIsDroppedForUnpaidUsers shows that
        // without it a stored PIN is cleared.
        store.setPurchased("ads_unlock", true);
        ActivityController<MainActivity> main = startMain();
        ShadowActivity.IntentForResult sent = SettingsTest.tapDrawerRow(main.get(), app.getString(R.string.action_settings));
        // The main screen is paused while settings is in front, so resuming it later runs the lock
        // check again.
        main.pause();
        ActivityController<SettingsActivity> host = Robolectric.buildActivity(SettingsActivity.class, sent.intent).setup();
        PreferenceFragmentCompat general = SettingsTest.open(host.get(), "general");

        // Turning the switch on with no PIN starts PinActivity for a result, with request code 4.
        SettingsTest.row(general, "security").findViewById(R.id.switch1).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(4, setup.requestCode);
        PinActivity pin = (PinActivity) AppStart.start(setup.intent);
        // The first four digits move the screen to confirmation; the same four digits again finish
        // it.
        type(pin, "1234");
        assertEquals("Confirm PIN", ((TextView) pin.findViewById(R.id.status_text)).getText().toString());
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        // Handing the setup result back is what stores the PIN and leaves the switch checked.
        shadowOf(host.get()).receiveResult(setup.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertEquals("1234", store.getPassword());
        assertTrue(((ProSwitchPreference) general.findPreference("security")).isChecked());

        SettingsTest.back(host.get());
        SettingsTest.back(host.get());
        // On resume the main screen asks for the stored PIN, passed in the "_PASSWORD" extra.
        main.resume();
        ShadowActivity.IntentForResult check = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), check.intent.getComponent().getClassName());
        assertEquals("1234", check.intent.getStringExtra("_PASSWORD"));
        PinActivity lock = (PinActivity) AppStart.start(check.intent);
        type(lock, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // RESULT_OK keeps the main screen open; compare RESULT_CANCELED in the wrong-PIN test.
        shadowOf(main.get()).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void mismatchedConfirmationShakesTheLockAndStaysOpen() throws Exception {
        // The "_SETUP_MODE" action opens the lock in setup mode directly, without going through
        // settings.
        PinActivity pin = (PinActivity) AppStart.start(new Intent(app, PinActivity.class).setAction("_SETUP_MODE"));

        type(pin, "1234");
        // A confirmation that differs from the first entry keeps the screen open, disables the
        // keyboard and runs an animation on the lock view.
        type(pin, "1243");

        assertFalse(pin.isFinishing());
        assertFalse(pin.findViewById(R.id.keyboard).isEnabled());
        assertNotNull(pin.findViewById(R.id.lock).getAnimation());
    }

    @Test
    public void wrongPinKeepsTheLockAndBackClosesTheMainScreen() throws Exception {
        store.setPurchased("ads_unlock", true);
        store.setPassword("1234");
        ActivityController<MainActivity> main = startMain();
        ShadowActivity.IntentForResult check = shadowOf(main.get()).getNextStartedActivityForResult();
        PinActivity lock = (PinActivity) AppStart.start(check.intent);

        // A wrong PIN leaves the lock open; only back closes it, with RESULT_CANCELED, and that
        // result makes the main screen finish.
        type(lock, "9999");
        assertFalse(lock.isFinishing());
        lock.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        shadowOf(main.get()).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void theMainScreenAsksForThePinAgainAfterFiveMinutesAway() throws Exception {
        ActivityController<MainActivity> main = unlockedMain();
        // Each call removes one recorded start, so the later assertNull sees only starts made
        // after the return.
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) {
            // starts made before the unlock
        }
        // MainActivity is instrumented (robolectric.properties), so its clock follows the looper's.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        main.pause().stop();
        // 299 s away is under the five-minute limit, so no lock is started.
        looper.idleFor(Duration.ofSeconds(299));
        main.restart().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        main.pause().stop();
        // A full 300 s away is enough, so the boundary lies between 299 and 300 seconds.
        looper.idleFor(Duration.ofMinutes(5));
        main.restart().resume();
        ShadowActivity.IntentForResult check = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), check.intent.getComponent().getClassName());
        assertEquals("1234", check.intent.getStringExtra("_PASSWORD"));
    }

    @Test
    public void turningTheLockOffClearsThePin() throws Exception {
        ActivityController<MainActivity> main = unlockedMain();
        ShadowActivity.IntentForResult sent = SettingsTest.tapDrawerRow(main.get(), app.getString(R.string.action_settings));
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class, sent.intent).setup().get();
        PreferenceFragmentCompat general = SettingsTest.open(host, "general");
        ProSwitchPreference security = general.findPreference("security");
        assertTrue(security.isChecked());

        SettingsTest.row(general, "security").findViewById(R.id.switch1).performClick();

        // Turning the switch off clears the stored PIN and unchecks the preference.
        assertNull(store.getPassword());
        assertFalse(security.isChecked());
        // Still off when the list binds the row again.
        general.getListView().getAdapter().notifyDataSetChanged();
        assertFalse(((CompoundButton) SettingsTest.row(general, "security").findViewById(R.id.switch1)).isChecked());
        // A fresh main screen then starts no lock.
        assertNull(shadowOf(startMain().get()).getNextStartedActivity());
    }

    @Test
    public void pinIsDroppedForUnpaidUsers() throws Exception {
        // A PIN without a purchase: the main screen starts nothing and clears the PIN.
        store.setPassword("1234");

        MainActivity main = startMain().get();

        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(store.getPassword());
    }

    /** The main screen as the splash hands over to it, past its first-launch permission request. */
    private ActivityController<MainActivity> startMain() {
        // With the first launch marked done, the main screen skips its first-launch path.
        store.markFirstLaunchDone();
        SettingsTest.drain(Robolectric.buildActivity(Activity.class).get());
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
    }

    /** A paid user's main screen with PIN 1234, unlocked. */
    private ActivityController<MainActivity> unlockedMain() {
        store.setPurchased("ads_unlock", true);
        store.setPassword("1234");
        ActivityController<MainActivity> main = startMain();
        // For a paid user with a PIN, setup starts the lock at once; answering RESULT_OK unlocks
        // the main screen.
        ShadowActivity.IntentForResult check = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).receiveResult(check.intent, Activity.RESULT_OK, null);
        return main;
    }

    private static void type(PinActivity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            key((ViewGroup) pin.findViewById(R.id.keyboard), String.valueOf(digit)).performClick();
        }
    }

    /**
     * Searches nested groups depth first and returns the first TextView whose text equals the
     * digit, or null, in which case type fails on the click.
     */
    private static View key(ViewGroup group, String digit) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && digit.equals(((TextView) child).getText().toString())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = key((ViewGroup) child, digit);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
