/*
 * Tests of importing audio through the drawer's "Import recordings" row. The chooser intent that
 * row starts is answered with a result whose ClipData holds content URIs registered on the shadow
 * content resolver. The import then copies each stream into the recordings folder, and awaitToast
 * polls the main looper until the expected toast appears. Library creates files and database rows
 * and waits out each recordings load, and ShadowMediaMetadataRetriever supplies durations keyed by
 * file path. Two tests recreate the activity mid-import to check that the work outlives the
 * activity instance. The last test covers the folder scan, which lists unknown audio files and
 * drops rows whose files are gone.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import app.consent.RecordManager;
import app.consent.RecordingDatabase;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {


    /**
     * Eight bytes that begin with "RIFF"; every picked stream yields them, and the copies are
     * compared with them byte for byte.
     */
    private static final byte[] SONG = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    @Test
    public void importedFilesAreCopiedIntoTheRecordingsCategoryWithTheirDuration() throws Exception {
        MainActivity main = Library.launch();
        Library.drawerRow(main, "Import recordings");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent picked = picked("song.wav", "tune.wav");
        // The duration is keyed by the copied file's path, not the content URI, so it is read from
        // the file after the copy; "12000" then reappears as the time text.
        ShadowMediaMetadataRetriever.addMetadata(target("song.wav").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        // The toast marks the end of the copy; settle then waits for the reload that counts the
        // new rows.
        awaitToast("Import completed to the Recordings category");
        Library.settle();

        assertArrayEquals(SONG, Files.readAllBytes(target("song.wav").toPath()));
        Record song = RecordingDatabase.getInstance(main).getRecording(target("song.wav").getPath());
        assertEquals("Recordings", song.storage);
        assertEquals("12000", song.getTimeText());
        assertNotNull(RecordingDatabase.getInstance(main).getRecording(target("tune.wav").getPath()));
        // The progress dialog fragment must be gone once the import is complete.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("import_dialog"));
        // Both imported files land in Recordings, so its drawer count is 2.
        assertEquals(2, Library.drawerItem(main, "Recordings").count);
    }

    @Test
    public void aFileThatIsAlreadyThereIsNotImportedAgain() throws Exception {
        // An existing "song.wav" row in "Work" is the clash the import must detect by file name.
        Library.recording("song.wav", "Work", false, 5);
        MainActivity main = Library.launch();
        Library.drawerRow(main, "Import recordings");

        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, picked("song.wav"));
        awaitToast("song.wav already exists");
        Library.settle();

        // The duplicate is only reported: there is still one row, and it keeps its category.
        assertEquals(1, RecordingDatabase.getInstance(main).getAllRecordings().size());
        assertEquals("Work", RecordingDatabase.getInstance(main).getRecording(target("song.wav").getPath()).storage);
    }

    @Test
    public void theImportDialogSurvivesTheScreenBeingRecreated() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Library.drawerRow(controller.get(), "Import recordings");
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The result is delivered while the activity is stopped, and only afterwards is the
        // activity recreated.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, picked("song.wav"));
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        // The completion toast must still come after recreation, and the row must exist.
        awaitToast("Import completed to the Recordings category");

        assertNotNull(RecordingDatabase.getInstance(controller.get()).getRecording(target("song.wav").getPath()));
    }

    @Test
    public void anImportStillCopyingWhenTheScreenIsRecreatedFinishes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Library.drawerRow(controller.get(), "Import recordings");
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // copying signals that the copy has begun reading; picked holds that read until the
        // activity has been recreated.
        CountDownLatch copying = new CountDownLatch(1);
        CountDownLatch picked = new CountDownLatch(1);
        Uri uri = Uri.parse("content://com.example.files/document/slow.wav");
        shadowOf(Library.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(SONG) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                // The read blocks until picked is released, which the test thread does only after
                // recreate. The copy must therefore run off the test thread, or the test would
                // hang here.
                copying.countDown();
                try {
                    picked.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.read(buffer, offset, length);
            }
        });
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("slow.wav", uri));
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s for the copy to begin, so recreation happens mid-copy.
        copying.await(5, TimeUnit.SECONDS);

        controller.recreate();
        // Releasing the read now lets the copy finish under the new activity instance.
        picked.countDown();
        awaitToast("Import completed to the Recordings category");

        assertArrayEquals(SONG, Files.readAllBytes(target("slow.wav").toPath()));
    }

    @Test
    public void audioFilesFoundInTheFolderAreListedButNotTheOneBeingRecordedAndRowsOfMissingFilesGo() throws Exception {
        // gone.wav has both a file and a row; found.wav has only a file, with no row.
        File gone = Library.recording("gone.wav", "", false, 1);
        File found = Library.audioFile("found.wav");
        ShadowMediaMetadataRetriever.addMetadata(found.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        MainActivity main = Library.launch();
        Library.drawerRow(main, "All recordings");
        Library.settle();

        // Both show under the Recordings header by name without the extension: found because the
        // scan added it, gone because its file still exists.
        assertEquals("[# Recordings, found, gone]", Library.rows(main).toString());
        RecordingDatabase database = RecordingDatabase.getInstance(main);
        // The scan reads the duration from the file's metadata and files the new row under
        // Recordings.
        assertEquals("5000", database.getRecording(found.getPath()).getTimeText());
        assertEquals("Recordings", database.getRecording(found.getPath()).storage);

        gone.delete();
        File recording = Library.audioFile("recording.wav");
        // The load is given the path of a file being recorded and true; that file must get no row,
        // and this reload also drops the row of the deleted file.
        RecordManager.getInstance(main).startLoading(recording.getPath(), true);
        Library.settle();
        assertNull(database.getRecording(recording.getPath()));
        assertNull(database.getRecording(gone.getPath()));
        assertEquals("[# Recordings, found]", Library.rows(main).toString());
    }

    /** What the file picker hands back: content URIs whose streams hold SONG. */
    private static Intent picked(String... names) {
        // The first name creates the ClipData and later names are added as items, so one result
        // can carry several files; with no names the clip stays null.
        ClipData clip = null;
        for (String name : names) {
            Uri uri = Uri.parse("content://com.example.files/document/" + name);
            shadowOf(Library.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(SONG));
            if (clip == null) {
                clip = ClipData.newRawUri(name, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private static File target(String name) {
        // Where an imported file is expected: its picked name inside the app's recordings folder.
        return new File(Utils.getRecordingsFolder(Library.app()), name);
    }

    private static void awaitToast(String text) throws Exception {
        // Up to 500 rounds with 10 ms sleeps. showedToast checks every toast shown so far, not
        // only the latest, and a failure reports the latest one.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.showedToast(text)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no toast " + text + ", last " + ShadowToast.getTextOfLatestToast());
    }
}
