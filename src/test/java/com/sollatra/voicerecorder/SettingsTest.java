/*
 * Tests the settings host reached from the drawer and the values its screens leave for the
 * recorder. openSettings launches the app, taps the drawer row and builds SettingsActivity from
 * the intent sent for a result. open taps a row and returns the screen then shown in
 * android.R.id.content, and back returns to the previous one. Each test checks the
 * VOICE_RECORDER_PREFERENCE file after backing out of a screen. Billing purchases are reset before
 * every test, and SettingsStore flags are set first to play a paid user or an available store.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.slider.Slider;
import com.sollatra.voicerecorder.ui.IAPActivity;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.settings.SettingsActivity;
import com.sollatra.voicerecorder.ui.settings.preferences.ProSwitchPreference;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;
import app.drawer.DrawerItem;
import app.recorder.StorageLocator;
import settings.AdvancedSettingsFragment;
import settings.AudioSettingsFragment;
import settings.GeneralSettingsFragment;
import settings.MainSettingsFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The settings host opened from the drawer, and what its screens store for the recorder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void storeUnavailable() {
        noStore();
    }

    /** The billing stand-in back to its default, no store (its purchases are static). */
    static void noStore() {
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, null);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, null);
    }

    @Test
    public void drawerSettingsRowOpensTheMainScreenWhoseEntriesOpenEachScreen() throws Exception {
        SettingsActivity settings = openSettings().get();

        PreferenceFragmentCompat main = shown(settings);
        assertTrue(main instanceof MainSettingsFragment);
        // Unpaid, store not available, consent stand-in needs no privacy options.
        assertNull(main.findPreference("ads_remove"));
        assertNull(main.findPreference("ads_option_key"));
        // Each open is paired with a back, so the next entry is tapped on the main screen again.
        assertTrue(open(settings, "general") instanceof GeneralSettingsFragment);
        back(settings);
        assertTrue(open(settings, "audio") instanceof AudioSettingsFragment);
        back(settings);
        assertTrue(open(settings, "advanced") instanceof AdvancedSettingsFragment);
        back(settings);
        assertTrue(shown(settings) instanceof MainSettingsFragment);
    }

    @Test
    public void removeAdsEntryStaysForUnpaidUsersWhenBillingIsAvailableAndOpensThePurchaseScreen() throws Exception {
        // With billing marked available, the ads_remove entry is kept for an unpaid user.
        new SettingsStore(RuntimeEnvironment.getApplication()).setBillingAvailable();
        SettingsActivity settings = openSettings().get();

        shown(settings).findPreference("ads_remove").performClick();

        assertEquals(IAPActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void generalScreenStoresPrefixAndNotificationAndKeepsProSwitchesLocked() throws Exception {
        File folder = Utils.getRecordingsFolder(RuntimeEnvironment.getApplication());
        // The folder gets 1000 blocks in all, of which 250 are free and 250 available.
        ShadowStatFs.registerStats(folder, 1000, 250, 250);
        SettingsActivity settings = openSettings().get();
        PreferenceFragmentCompat general = open(settings, "general");

        assertEquals(folder.getAbsolutePath(), general.findPreference("directory").getSummary());
        View storage = row(general, "storage_info");
        // Remaining is 250 blocks × 4096 bytes = 1,024,000. Usage is the other 750 blocks, which
        // is 3,072,000 bytes.
        assertEquals(StorageLocator.formatSize(250 * 4096L), text(storage, R.id.remainingSize));
        assertEquals(StorageLocator.formatSize(750 * 4096L), text(storage, R.id.usage));
        assertEquals("Recording", general.findPreference("key_prefix").getSummary());
        row(general, "key_prefix").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the prefix edit dialog appear before it is looked up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Memo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(general, "disable_notification").performClick();
        // For an unpaid user these rows hide their switch and show the pro badge instead.
        for (String key : new String[] {"security", "location"}) {
            assertEquals(View.GONE, row(general, key).findViewById(R.id.switch1).getVisibility());
        }
        // Tapping the badge opens the purchase screen rather than toggling anything.
        row(general, "location").findViewById(R.id.pro).performClick();
        assertEquals(IAPActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        back(settings);

        SharedPreferences read = recorderSettings();
        assertEquals("Memo", read.getString("PREFIX_PREFERENCE", null));
        assertTrue(read.getBoolean("DISABLE_NOTIFICATION_PREFERENCE", false));
        // The defaults passed are the opposite of the expected value, so these asserts need the
        // key stored false, not merely absent.
        assertFalse(read.getBoolean("INCLUDE_LOCATION", true));
        assertFalse(read.getBoolean("USE_SD_CARD", true));
    }

    @Test
    public void paidUserTurnsLocationOnOnceItsPermissionIsGrantedAndOffAgain() throws Exception {
        new SettingsStore(RuntimeEnvironment.getApplication()).setPurchased("ads_unlock", true);
        SettingsActivity settings = openSettings().get();
        PreferenceFragmentCompat general = open(settings, "general");

        row(general, "location").findViewById(R.id.switch1).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The first tap only asks for permission with request code 101; the switch stays off until
        // the result arrives.
        assertEquals(101, request.requestCode);
        assertFalse(((ProSwitchPreference) general.findPreference("location")).isChecked());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A zero-filled int array means every permission was granted, since
        // PackageManager.PERMISSION_GRANTED is 0.
        settings.onRequestPermissionsResult(101, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(((ProSwitchPreference) general.findPreference("location")).isChecked());
        back(settings);
        assertTrue(recorderSettings().getBoolean("INCLUDE_LOCATION", false));

        general = open(settings, "general");
        // Turning location off needs no permission, so a single tap stores false.
        row(general, "location").findViewById(R.id.switch1).performClick();
        back(settings);
        assertFalse(recorderSettings().getBoolean("INCLUDE_LOCATION", true));
    }

    @Test
    public void audioScreenQuickSettingsAndFormatRowsStoreFormatAndRateWithMp3Locked() throws Exception {
        SettingsActivity settings = openSettings().get();
        PreferenceFragmentCompat audio = open(settings, "audio");
        ListView formats = row(audio, "audioFormat").findViewById(R.id.radio_button_listview);
        // The first format row carries the pro label for an unpaid user.
        assertEquals(View.VISIBLE, formats.getChildAt(0).findViewById(R.id.pro_label).getVisibility());
        assertEquals(View.GONE, row(audio, "stereo").findViewById(R.id.switch1).getVisibility());

        formats.getChildAt(0).performClick();
        // Tapping the locked first row leaves the format at 4, the value the second row also
        // stores.
        assertEquals("4", stored(audio, "audioFormat"));
        row(audio, "quick_settings").findViewById(R.id.low).performClick();
        // The low preset stores rate 64 while the format is 4.
        assertEquals("64", stored(audio, "sample_rate"));
        formats.getChildAt(2).performClick();
        // Picking the third format replaces the rate with 16000.
        assertEquals("16000", stored(audio, "sample_rate"));
        back(settings);
        assertEquals("5", recorderSettings().getString("FORMAT_PREFERENCE", null));
        assertEquals("16000", recorderSettings().getString("BIT_RATE_PREFERENCE", null));

        audio = open(settings, "audio");
        formats = row(audio, "audioFormat").findViewById(R.id.radio_button_listview);
        formats.getChildAt(1).performClick();
        // Back to AAC: the rate becomes 192 and its preset is the one shown selected.
        assertEquals("192", stored(audio, "sample_rate"));
        // The best preset shows as activated, since it matches the 192 rate that was stored.
        assertTrue(row(audio, "quick_settings").findViewById(R.id.best).isActivated());
        back(settings);
        assertEquals("4", recorderSettings().getString("FORMAT_PREFERENCE", null));
        assertEquals("192", recorderSettings().getString("BIT_RATE_PREFERENCE", null));
        assertFalse(recorderSettings().getBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", true));
    }

    @Test
    public void paidUsersPickMp3AndStereoWhileUnpaidOnesFallBackToAac() throws Exception {
        // A stored format 6 is not kept for an unpaid user: the screen shows 4 and writes 4 back.
        recorderSettings().edit().putString("FORMAT_PREFERENCE", "6").commit();
        SettingsActivity settings = openSettings().get();
        assertEquals("4", stored(open(settings, "audio"), "audioFormat"));
        back(settings);
        assertEquals("4", recorderSettings().getString("FORMAT_PREFERENCE", null));

        new SettingsStore(settings).setPurchased("ads_unlock", true);
        // The value is reset to 6 after purchase because the earlier visit overwrote it with 4.
        recorderSettings().edit().putString("FORMAT_PREFERENCE", "6").commit();
        PreferenceFragmentCompat audio = open(settings, "audio");
        assertEquals("6", stored(audio, "audioFormat"));
        View stereo = row(audio, "stereo");
        // Once paid, the stereo row hides its pro badge, so its switch can be toggled.
        assertEquals(View.GONE, stereo.findViewById(R.id.pro).getVisibility());
        stereo.findViewById(R.id.switch1).performClick();
        back(settings);
        assertEquals("6", recorderSettings().getString("FORMAT_PREFERENCE", null));
        assertTrue(recorderSettings().getBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", false));
    }

    @Test
    public void advancedScreenStoresAudioSourceGainAndSkipSilence() throws Exception {
        SettingsActivity settings = openSettings().get();
        PreferenceFragmentCompat advanced = open(settings, "advanced");
        // No effect is available on this host, so the screen offers none.
        assertEquals(0, ((PreferenceGroup) advanced.findPreference("effects_category")).getPreferenceCount());

        row(advanced, "audio_source").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the source list is shown as Microphone and stored as "1".
        sources.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Microphone", advanced.findPreference("audio_source").getSummary());
        row(advanced, "adjust_gain").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog gain = ShadowDialog.getLatestDialog();
        Slider slider = gain.findViewById(R.id.slider);
        // The dialog's label follows the slider at once, before the positive button saves it.
        slider.setValue(6);
        assertEquals("+ 6 dB", ((TextView) gain.findViewById(R.id.text1)).getText().toString());
        ((AlertDialog) gain).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+ 6 dB", advanced.findPreference("adjust_gain").getSummary());
        row(advanced, "silence").performClick();
        back(settings);

        SharedPreferences read = recorderSettings();
        assertEquals("1", read.getString("AUDIO_SOURCE_PREFERENCE", null));
        assertEquals(6, read.getInt("ADJUST_GAIN_PREFERENCE", 0));
        assertTrue(read.getBoolean("SKIP_SILENCE_PREFERENCE", false));
        // The default given is 0, so -1 proves this key was written.
        assertEquals(-1, read.getInt("GAIN_CONTROL", 0));
    }

    /** Launches the app and taps the drawer's settings row; the settings host comes up from the intent it sends. */
    static ActivityController<SettingsActivity> openSettings() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch();
        ShadowActivity.IntentForResult sent = tapDrawerRow(main, main.getString(R.string.action_settings));
        // The drawer starts settings for a result with request code 1006.
        assertEquals(1006, sent.requestCode);
        // setup() drives the activity through create, start and resume, so its first screen is
        // attached.
        return Robolectric.buildActivity(SettingsActivity.class, sent.intent).setup();
    }

    static ShadowActivity.IntentForResult tapDrawerRow(MainActivity main, String title) {
        // Clears earlier starts, so the entries read below belong to this tap.
        drain(main);
        ListView drawer = main.findViewById(R.id.drawer_view);
        for (int position = 0; position < drawer.getCount(); position++) {
            Object item = drawer.getItemAtPosition(position);
            // Titles are matched ignoring case.
            if (item instanceof DrawerItem && ((DrawerItem) item).title.equalsIgnoreCase(title)) {
                drawer.performItemClick(null, position, position);
                // The plain entry of this start is discarded, and the for-result entry holding the
                // request code is returned.
                shadowOf(main).getNextStartedActivity();
                return shadowOf(main).getNextStartedActivityForResult();
            }
        }
        // No matching drawer row fails the test here.
        throw new AssertionError("no drawer row " + title);
    }

    /** Forgets the activity starts seen so far (the host keeps one list for the whole app). */
    static void drain(Activity activity) {
        // Each plain start also has its for-result entry popped, keeping the two queues in step.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
    }

    static PreferenceFragmentCompat shown(SettingsActivity settings) {
        // Idling commits pending fragment transactions before the current screen is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps an entry of the screen on show and returns the screen it opens. */
    static PreferenceFragmentCompat open(SettingsActivity settings, String key) {
        row(shown(settings), key).performClick();
        return shown(settings);
    }

    static void back(androidx.activity.ComponentActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row of a preference, scrolled into view and bound. */
    static View row(PreferenceFragmentCompat screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.getListView();
        // The preference adapter maps a key to its list position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // The list is measured and laid out at its current size after scrolling, so the target row
        // gets bound. Without that, the view holder lookup below could find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String stored(PreferenceFragmentCompat screen, String key) {
        Object preference = screen.findPreference(key);
        // List preferences report their own value; any other preference is read as an
        // AudioFormatPreference and would fail the cast if it were not one.
        if (preference instanceof androidx.preference.ListPreference) {
            return ((androidx.preference.ListPreference) preference).getValue();
        }
        return ((com.sollatra.voicerecorder.ui.settings.preferences.AudioFormatPreference) preference).getValue();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static SharedPreferences recorderSettings() {
        // The private preferences file the recorder reads its settings from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("VOICE_RECORDER_PREFERENCE", Context.MODE_PRIVATE);
    }
}
