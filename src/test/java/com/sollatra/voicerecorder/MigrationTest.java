/*
 * Checks that an install first opened before Android 11 is flagged for migration, and that the
 * migration screen moves its recordings from the shared VoiceRecorder folder into the app's
 * recordings folder. The first test seeds one file at the old location and one already in the app
 * folder, each with a database row. It then starts the main screen, follows its hand-off to
 * MigrationActivity, taps migrate and polls until the next screen starts. firstOpenedOnAndroid10
 * fakes the first launch by lowering Build.VERSION.SDK_INT for a moment, then restoring it.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.MigrationActivity;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Old installs are sent to the migration screen, which moves their recordings into the app's folder. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oldInstallIsSentToMigrationWhichMovesItsRecordingsIntoTheAppFolderAlsoAfterAPartlyFailedRun() throws Exception {
        // The old location on shared storage; the three bytes are only there so the file exists
        // and can be moved.
        File old = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder/Memo.wav");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        // This row points at the old path; after migration one of the rows must point at the moved
        // file instead.
        RecordingDatabase.getInstance(app).insertRecording(old, 1, "Memo", null, "", 0, false, "", null);
        // Moved by an earlier run that did not finish.
        File earlier = new File(Utils.getRecordingsFolder(app), "Earlier.wav");
        earlier.getParentFile().mkdirs();
        Files.write(earlier.toPath(), new byte[] {4});
        // With this second row, the total of two checked below shows that migration neither drops
        // nor duplicates a row.
        RecordingDatabase.getInstance(app).insertRecording(earlier, 1, "Earlier", null, "", 0, false, "", null);
        firstOpenedOnAndroid10(new SettingsStore(app));

        // The main screen hands over from its onCreate.
        MainActivity main = (MainActivity) AppStart.start(new Intent(app, MainActivity.class));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        MigrationActivity migration = (MigrationActivity) AppStart.start(sent);
        migration.findViewById(R.id.migrate_button).performClick();
        Intent next = null;
        // Real sleeps let any background work run while idleFor runs the main looper's tasks; 50
        // rounds of 20 ms give about one second. If nothing is started in time, next stays null
        // and the final screen check fails.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(migration).getNextStartedActivity();
        }

        File moved = new File(Utils.getRecordingsFolder(app), "Memo.wav");
        assertTrue(moved.exists());
        assertFalse(old.exists());
        List<Record> rows = RecordingDatabase.getInstance(app).getAllRecordings();
        assertEquals(2, rows.size());
        // The order of getAllRecordings is not fixed here, so either row may hold the moved path.
        assertTrue(rows.get(0).getPath().equals(moved.getAbsolutePath()) || rows.get(1).getPath().equals(moved.getAbsolutePath()));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new SettingsStore(app).needsMigration());
        // Reported as a full success.
        assertTrue(app.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", 0).getBoolean("RECORDINGS_MIGRATED", false));
    }

    @Test
    public void installFirstOpenedBeforeAndroid11IsMigratedOnAndroid11ButAFreshOneIsNot() {
        SettingsStore store = new SettingsStore(app);
        // A first launch on the runner's SDK needs no migration.
        store.markFirstLaunchDone();
        assertFalse(store.needsMigration());

        // Marking the first launch again under Android 10 turns the flag on, so the latest call
        // decides what needsMigration compares against.
        firstOpenedOnAndroid10(store);
        assertTrue(store.needsMigration());
    }

    /** The install's first launch was on Android 10, where no migration was needed; the device now runs Android 11+. */
    private static void firstOpenedOnAndroid10(SettingsStore store) {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is a static field, so it is restored in finally; otherwise every later test
            // would run as Android 10.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
            store.markFirstLaunchDone();
            // On Android 10 itself no migration is needed yet.
            assertFalse(store.needsMigration());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
