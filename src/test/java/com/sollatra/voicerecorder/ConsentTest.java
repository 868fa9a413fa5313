/*
 * Robolectric tests for the app's first screens: the splash's permission note, the consent
 * screen's stored ad-personalisation choice, and the ad start at launch. They drive each screen
 * through AppStart and the shadow main looper, then check dialogs, started intents, activity
 * results and SettingsStore. startSplash resets a private static flag by reflection so each call
 * behaves like a fresh process. assertOpensMain advances looper time and skips permission-request
 * intents before it checks the hand-over to MainActivity. tap and find search the whole view tree
 * depth first for the first TextView whose text matches a label, ignoring case, and click it.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollatra.voicerecorder.ui.ConsentActivity;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.SplashActivity;

import app.consent.SettingsStore;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The splash with its permission note, the old consent screen whose choice the ad requests read, and the UMP flow. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * The Robolectric application, used for string resources, intents, the package manager and
     * SettingsStore.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashShowsThePermissionNoteOnceAndOpensTheMainScreenWhateverTheAnswer() throws Exception {
        SplashActivity splash = startSplash();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permissions_note), ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        // Only its button closes the note.
        note.onBackPressed();
        assertTrue(note.isShowing());

        // The click's follow-up is posted, so the main looper is idled before the permission
        // request is read back.
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The single request asks for three permissions at once; the denial array below must match
        // that length.
        assertEquals(3, request.requestedPermissions.length);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Every permission is denied, yet the splash must still hand over to the main screen.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertOpensMain(splash);

        // The once-per-process flag is reset again, yet the latest dialog is still the first note
        // instance, so no new note is shown on this start.
        SplashActivity again = startSplash();
        assertSame(note, ShadowDialog.getLatestDialog());
        assertOpensMain(again);
    }

    @Test
    public void gdprScreenNonPersonalisedChoiceIsTheOneAdRequestsRead() throws Exception {
        // AppStart.start returns the activity the intent opened, cast to the screen the test
        // drives.
        ConsentActivity consent = (ConsentActivity) AppStart.start(new Intent(app, ConsentActivity.class));

        // Disagree leads to a second choice; picking non-personalised ads there finishes the
        // screen with RESULT_OK and stores the flag.
        tap(consent, "Disagree");
        tap(consent, "Show non-personalized ads");

        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertTrue(new SettingsStore(app).isAdsNotPersonalized());
    }

    @Test
    public void gdprScreenAgreeAfterGoingBackKeepsPersonalisedAdsButLeavingItDoesNot() throws Exception {
        SettingsStore store = new SettingsStore(app);
        // The flag is set beforehand so that only the Agree path can explain it being cleared.
        store.setAdsNotPersonalized(true);
        ConsentActivity consent = (ConsentActivity) AppStart.start(new Intent(app, ConsentActivity.class));
        tap(consent, "Disagree");
        // Back returns from the disagree step to the first choice, where Agree is available again.
        tap(consent, "Back");
        tap(consent, "Agree");
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertFalse(store.isAdsNotPersonalized());

        ConsentActivity left = (ConsentActivity) AppStart.start(new Intent(app, ConsentActivity.class));
        // Leaving with back finishes with RESULT_CANCELED, and the stored flag reads true again
        // even though Agree had just cleared it.
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertTrue(store.isAdsNotPersonalized());
    }

    @Test
    public void consentUpdateOnTheUmpStandInLetsTheAdsStart() throws Exception {
        // A new process: ads have not been started yet.
        VoiceRecorder.initialized.set(false);

        // The launch must end with the ads started, which the initialized flag records.
        AppStart.launch();

        assertTrue(VoiceRecorder.initialized.get());
    }

    /** A new process: the splash's once-per-process flag starts over. */
    private SplashActivity startSplash() throws Exception {
        // The private static flag is written by reflection; renaming it makes this throw.
        ReflectionHelpers.setStaticField(SplashActivity.class, "firstLaunch", true);
        // The package's launch intent is expected to open SplashActivity, hence the cast.
        return (SplashActivity) AppStart.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void assertOpensMain(SplashActivity splash) {
        // The hand-over to the main screen is posted with a delay, so 150 ms of looper time are
        // run; a longer delay would fail the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // requestPermissions shows up as its own started intent, so those are skipped. If no
        // main-screen intent follows, next is null and the test fails on the next line.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION, next.getFlags());
        assertTrue(splash.isFinishing());
    }

    private static void tap(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        // The label is the failure message, so a missing button names itself.
        assertNotNull(label, button);
        button.performClick();
    }

    private static View find(View view, String label) {
        // Matching ignores case, so "Disagree" also finds a button shown as "DISAGREE"; visibility
        // is not checked, and the first match in depth-first order wins.
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
