/*
 * Robolectric tests of recording end to end. Each test sets preferences through Mic.settings(),
 * taps start on the main screen, and advances the microphone with Mic.pass. It then stops and
 * inspects the written file, its row in the recordings table and the intent sent to SaveActivity.
 * WAV files are checked through their canonical 44-byte header and 16-bit samples, MP3 files
 * through the first frame header, and rows through row(), which RecordNotificationTest also uses.
 * start(), stop() and state() keep the order: start, wait for state 1, act, stop, wait for state
 * 0, then pass time before reading results.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.sollatra.voicerecorder.jobs.HostAudioSystem;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.SaveActivity;
import com.sollatra.voicerecorder.ui.settings.SettingsActivity;

import app.consent.RecordingDatabase;
import app.consent.SettingsStore;
import app.ipc.IRecordService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** Recording from the record page: start, live page, pause, stop and save, in each format and with the options. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Mic.install runs before every test; unless a test changes Mic.peak, recordings peak at
        // 1000, as the asserts below show.
        Mic.install();
    }

    @Test
    public void recordPageRecordsWavShowsItLiveAndOpensTheSaveScreen() throws Exception {
        // Stereo and location are paid options: without paid access the recording is mono and has no place.
        wav16k().putBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", true).putBoolean("INCLUDE_LOCATION", true).commit();
        start();
        Mic.pass(1300);

        // After 1.3 s the timer reads 00:01, counting whole seconds only.
        assertEquals("00:01", shown(main.findViewById(R.id.timer)));
        assertEquals("Recording #1.wav", ((TextView) main.findViewById(R.id.record_info)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stop).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flag).getVisibility());
        // The service's average level equals the microphone's constant peak of 1000.
        assertEquals(1000, service().getAverageLevel());

        stop();

        File file = recording("Recording #1.wav");
        ByteBuffer wav = wav(file);
        // The canonical WAV header gives channels at offset 22, and the 1 here confirms mono
        // despite the stereo preference. It also gives the sample rate at 24 and the data size at
        // 40, which equals the file length minus the 44-byte header.
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        int dataBytes = wav.getInt(40);
        assertEquals(file.length() - 44, dataBytes);
        // 16000 samples of 2 bytes make 32000 bytes a second, so at least one second was written.
        assertTrue(dataBytes >= 32000);
        assertEquals(1000, peak(wav));
        String[] row = row(file);
        assertEquals("Recording #1", row[0]);
        // Duration is stored as whole seconds in milliseconds: for example 41,600 data bytes is
        // 1.3 s, 41600 / 32000 = 1, giving 1000.
        assertEquals(dataBytes / 32000 * 1000 + "", row[1]);
        // A new recording lands in the Recordings category, and its latitude is 0 without paid
        // access.
        assertEquals("Recordings", row[2]);
        assertEquals("0", row[5]);
        // Stopping on the record page opens SaveActivity for result with the name, path,
        // whole-second duration and the format set above.
        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("Recording #1.wav", save.getStringExtra("_full_name"));
        assertEquals(file.getAbsolutePath(), save.getStringExtra("_path"));
        assertEquals(dataBytes / 32000, save.getIntExtra("_duration", -1));
        assertEquals(5, save.getIntExtra("_format", -1));
        assertEquals(View.GONE, main.findViewById(R.id.stop).getVisibility());
    }

    @Test
    public void stopButtonPausesAndResumesAndThePauseIsLeftOut() throws Exception {
        wav16k().commit();
        start();
        Mic.pass(700);
        ImageButton stop = main.findViewById(R.id.stop);
        // While recording, the stop button toggles pause, and its icon switches to resume.
        stop.performClick();
        Mic.waitFor(() -> paused());
        Mic.pass(700);
        assertEquals(R.drawable.ic_resume_recording, shadowOf(stop.getDrawable()).getCreatedFromResId());
        File file = recording("Recording #1.wav");
        long length = file.length();
        String time = shown(main.findViewById(R.id.timer));
        // During 1.5 s of pause, neither the file size nor the timer moves.
        Mic.pass(1500);
        assertEquals(length, file.length());
        assertEquals(time, shown(main.findViewById(R.id.timer)));

        stop.performClick();
        Mic.waitFor(() -> !paused());
        Mic.pass(100);
        assertEquals(R.drawable.ic_pause_recording, shadowOf(stop.getDrawable()).getCreatedFromResId());
        Mic.pass(700);
        assertTrue(file.length() > length);
        stop();
        // About 3.7 s passed from start to stop; the 2.2 s paused are not in the file or its length.
        int seconds = wav(file).getInt(40) / 32000;
        // The recorded part is 0.7 + 0.1 + 0.7 = 1.5 s plus read slack, so the file holds at most
        // 2 whole seconds.
        assertTrue(seconds + " s", seconds <= 2);
        assertEquals(seconds * 1000 + "", row(file)[1]);
    }

    @Test
    public void aacRecordingIsSavedAsM4a() throws Exception {
        // With no format set here, the recording is an .m4a file, and the save intent carries
        // format 4.
        start();
        Mic.pass(1200);
        stop();
        File file = recording("Recording #1.m4a");
        // The host's codec passes PCM through and its muxer writes the samples as they come: 88200 bytes a second.
        assertEquals(1.2, file.length() / 88200.0, 0.3);
        // 1.2 s is stored as 1000 ms, whole seconds again.
        assertEquals("1000", row(file)[1]);
        assertEquals(4, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("_format", -1));
    }

    @Test
    public void mp3RecordingIsMpegLayer3At128Kbps() throws Exception {
        // Format preference 6 records MP3, as the .mp3 file name shows.
        Mic.settings().putString("FORMAT_PREFERENCE", "6").commit();
        start();
        Mic.pass(1200);
        stop();
        File file = recording("Recording #1.mp3");
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // These are MPEG audio frame-header checks. 0xFF plus the top bits of byte 2 are the frame
        // sync, and 0xFA under mask 0xFE means MPEG-1 Layer III. Bitrate index 9 in byte 3's high
        // nibble is 128 kbps for that layer. Channel mode 11 in byte 4's top bits is single
        // channel.
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xFA, mp3[1] & 0xFE);
        assertEquals(9, (mp3[2] & 0xF0) >> 4);
        assertEquals(0xC0, mp3[3] & 0xC0);
        assertEquals("1000", row(file)[1]);
    }

    @Test
    public void gainPrefixAudioSourceAndFolderSettingsReachTheRecording() throws Exception {
        // Gain 6 should lift the 1000 peak to 1995, which matches 1000 × 10^(6/20) ≈ 1995.3 read
        // as decibels. Memo replaces the Recording prefix, and audio source 1 must reach the
        // recorder.
        wav16k().putInt("ADJUST_GAIN_PREFERENCE", 6).putString("PREFIX_PREFERENCE", "Memo")
                .putString("AUDIO_SOURCE_PREFERENCE", "1").putBoolean("USE_SD_CARD", true).commit();
        start();
        Mic.pass(600);
        stop();
        // This device has no SD card: the recording goes to the default folder.
        assertEquals(1995, peak(wav(recording("Memo #1.wav"))));
        assertEquals(1, Mic.record.getAudioSource());
    }

    @Test
    public void paidUserRecordsStereoMp3WithThePlace() throws Exception {
        // Paid access, a granted coarse-location permission, and a last known network location at
        // 48.5, 2.25.
        paidUserAtAPlace();
        Mic.settings().putString("FORMAT_PREFERENCE", "6").putBoolean("STEREO_RECORDING_ENABLE_PREFERENCE", true)
                .putBoolean("INCLUDE_LOCATION", true).commit();
        start();
        Mic.pass(1300);
        stop();
        File file = recording("Recording #1.mp3");
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // Stereo reaches the recorder as two channels, and the MP3 channel mode is no longer
        // single channel, while the bitrate index stays 9.
        assertEquals(2, Mic.record.getChannelCount());
        assertEquals(9, (mp3[2] & 0xF0) >> 4);
        assertTrue((mp3[3] & 0xC0) != 0xC0);
        String[] row = row(file);
        assertEquals(48.5, Double.parseDouble(row[5]), 0);
        assertEquals(2.25, Double.parseDouble(row[6]), 0);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // No location listener remains registered once recording has stopped.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aRecordingMadeAfterLocationIsTurnedOffHasNoPlace() throws Exception {
        paidUserAtAPlace();
        wav16k().putBoolean("INCLUDE_LOCATION", true).commit();
        start();
        Mic.pass(600);
        stop();
        assertEquals(48.5, Double.parseDouble(row(recording("Recording #1.wav"))[5]), 0);

        // Turning INCLUDE_LOCATION off before the second recording on the same main screen leaves
        // that recording's latitude at 0.
        wav16k().putBoolean("INCLUDE_LOCATION", false).commit();
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 1);
        Mic.pass(600);
        stop();
        assertEquals(0, Double.parseDouble(row(recording("Recording #2.wav"))[5]), 0);
    }

    @Test
    public void wav48kHzIsTakenOnlyWhenTheDeviceOutputsIt() throws Exception {
        // The device output rate that the settings screen checks a chosen sample rate against.
        HostAudioSystem.primaryOutputSampleRate = 44100;
        SettingsActivity settings = SettingsTest.openSettings().get();
        PreferenceFragmentCompat audio = SettingsTest.open(settings, "audio");
        ((ListView) SettingsTest.row(audio, "audioFormat").findViewById(R.id.radio_button_listview)).getChildAt(2).performClick();
        // Entry 3 of sample_rate is refused while the output is 44100: a toast shows and the value
        // stays 16000.
        choose(audio, "sample_rate", 3);
        assertEquals("Sample rate not supported by device", ShadowToast.getTextOfLatestToast());
        assertEquals("16000", ((ListPreference) audio.findPreference("sample_rate")).getValue());

        HostAudioSystem.primaryOutputSampleRate = 48000;
        // With a 48000 output the same entry is taken, and after leaving settings the recording's
        // WAV header holds 48000 at offset 24.
        choose(audio, "sample_rate", 3);
        SettingsTest.back(settings);
        start();
        Mic.pass(600);
        stop();
        assertEquals(48000, wav(recording("Recording #1.wav")).getInt(24));
    }

    @Test
    public void launcherShortcutOpensTheMainScreenThatStartsARecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(launch.getComponent(), PackageManager.GET_META_DATA);
        // Reads the shortcuts XML named by the launcher activity's android.app.shortcuts
        // meta-data.
        XmlResourceParser shortcuts = app.getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        // Advances to the first intent start tag; the assert fails the test instead of reading
        // past the end of the document.
        while (!(shortcuts.next() == XmlPullParser.START_TAG && "intent".equals(shortcuts.getName()))) {
            assertTrue(shortcuts.getEventType() != XmlPullParser.END_DOCUMENT);
        }
        // Intent.parseIntent turns that element into the shortcut's Intent.
        Intent shortcut = Intent.parseIntent(app.getResources(), shortcuts, shortcuts);

        // Starting the shortcut intent must open the main screen and begin recording without a
        // tap, so the test only waits for state 1 and stops.
        main = (MainActivity) AppStart.follow(AppStart.start(shortcut));
        Mic.waitFor(() -> state() == 1);
        stop();
    }

    @Test
    public void skipSilenceLeavesOutSilenceAfterTwoSeconds() throws Exception {
        wav16k().putBoolean("SKIP_SILENCE_PREFERENCE", true).commit();
        start();
        Mic.pass(1000);
        // Peak 0 makes the microphone read 5 s of silence.
        Mic.peak = 0;
        Mic.pass(5000);
        Mic.peak = 1000;
        Mic.pass(1000);
        stop();
        // 1 s of tone, the first 2 s of the silence, 1 s of tone; the other 3 s of silence are left out.
        assertEquals(4.0, wav(recording("Recording #1.wav")).getInt(40) / 32000.0, 0.5);
    }

    @Test
    public void flagDuringRecordingIsSavedAsBookmark() throws Exception {
        wav16k().commit();
        start();
        Mic.pass(1200);
        main.findViewById(R.id.flag).performClick();
        // The flag is pressed twice in a row, yet the row holds a single bookmark of two
        // comma-separated fields: a millisecond position, then 1.
        main.findViewById(R.id.flag).performClick();
        Mic.pass(300);
        stop();
        String[] bookmark = row(recording("Recording #1.wav"))[3].split(",");
        assertEquals(2, bookmark.length);
        assertEquals("1", bookmark[1]);
        int ms = Integer.parseInt(bookmark[0]);
        // The audio written when the flag was pressed, which comes in reads of half a second here.
        assertTrue(ms + "", ms >= 500 && ms <= 1500 && ms % 100 == 0);
    }

    @Test
    public void startFailureIsReportedOnTheRecordPageAndLeavesNoFile() throws Exception {
        // Format preference 1 makes the start fail here.
        Mic.settings().putString("FORMAT_PREFERENCE", "1").commit();
        main = (MainActivity) AppStart.launch();
        main.findViewById(R.id.start).performClick();
        // Waits until a TextView reading exactly Internal error appears anywhere on the record
        // page.
        Mic.waitFor(() -> onScreen(main.getWindow().getDecorView(), "Internal error"));
        // The failure leaves state 0, no file in Recordings, the stop button hidden and the
        // notification stream unmuted.
        assertEquals(0, state());
        assertEquals(0, main.getExternalFilesDir("Recordings").list().length);
        assertEquals(View.GONE, main.findViewById(R.id.stop).getVisibility());
        assertFalse(main.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void crashIsFlaggedHandedOnAndStopsTheRatePrompt() {
        Application app = RuntimeEnvironment.getApplication();
        // Keeps the runner's default handler so the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = {null};
        try {
            // The platform's handler is in place when the app starts.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
            // app.onCreate installs the app's own handler over the one just set.
            app.onCreate();
            SettingsStore settings = new SettingsStore(app);
            settings.registerLaunch();
            settings.registerLaunch();
            // Two launches are enough for the rate prompt to be due.
            assertTrue(settings.shouldAskForRate());

            RuntimeException crash = new RuntimeException("crash");
            // Calling the installed handler as the runtime would on a crash: it must hand the same
            // throwable to the previous handler and switch off the rate prompt.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            assertFalse(settings.shouldAskForRate());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Sets up what the paid stereo and location tests need: the ads_unlock purchase, the
     * coarse-location permission, an enabled network provider and its last known place.
     */
    private static void paidUserAtAPlace() {
        Application app = RuntimeEnvironment.getApplication();
        new SettingsStore(app).setPurchased("ads_unlock", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location place = new Location(LocationManager.NETWORK_PROVIDER);
        place.setLatitude(48.5);
        place.setLongitude(2.25);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, place);
    }

    /** Picks an entry of a list preference in its dialog. */
    private static void choose(PreferenceFragmentCompat screen, String key, int entry) {
        // Opens the list dialog, then picks the entry with it as both position and id; each idle
        // lets the dialog show, the value save and any toast appear.
        SettingsTest.row(screen, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns an uncommitted editor, so callers can add more keys before commit.
     */
    private static SharedPreferences.Editor wav16k() {
        return Mic.settings().putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "16000");
    }

    /**
     * Recordings are written to the app's external Recordings folder.
     */
    private File recording(String name) {
        return new File(main.getExternalFilesDir("Recordings"), name);
    }

    /**
     * Stop is the same start button tapped again; the 500 ms pass lets the service's follow-up
     * work run before files, rows and intents are read.
     */
    private void stop() throws Exception {
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 0);
        Mic.pass(500);
    }

    private boolean paused() {
        try {
            return service().isPaused();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string.
     */
    static boolean onScreen(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (onScreen(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No time is passed after the wait, so each test passes time itself.
     */
    private void start() throws Exception {
        main = (MainActivity) AppStart.launch();
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 1);
    }

    private IRecordService service() {
        return main.getRecorderService();
    }

    private int state() {
        try {
            return service().getState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** The text a view draws. */
    static String shown(View view) {
        // Captures the last text the view draws and returns null if it draws none; the one-element
        // array lets the anonymous Canvas write it.
        String[] drawn = {null};
        // The 200 by 100 bitmap only backs the canvas; drawText is overridden, so nothing is
        // painted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        };
        view.draw(canvas);
        return drawn[0];
    }

    static ByteBuffer wav(File file) throws Exception {
        // Little-endian, as WAV stores its fields; the RIFF and WAVE tags at offsets 0 and 8 must
        // be present.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVE", new String(wav.array(), 8, 4));
        return wav;
    }

    static int peak(ByteBuffer wav) {
        int peak = 0;
        // Samples start after the 44-byte header, and i + 1 < limit keeps a trailing odd byte from
        // being read as half a sample. The result is the largest absolute 16-bit value, for
        // example 1000 for the default tone.
        for (int i = 44; i + 1 < wav.limit(); i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        return peak;
    }

    /** _title, _duration, _category, _bookmarks, _favourite, _lat, _long of the recording's row. */
    static String[] row(File file) {
        // Looks the row up by absolute path in _data and fails the test if there is none. Every
        // column is read as a string, so numbers come back as text such as 1000 or 48.5.
        try (Cursor c = RecordingDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(
                        "select _title, _duration, _category, _bookmarks, _favourite, _lat, _long from recordings where _data = ?",
                        new String[] {file.getAbsolutePath()})) {
            assertTrue("row for " + file, c.moveToFirst());
            String[] row = new String[7];
            for (int i = 0; i < 7; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }
}
