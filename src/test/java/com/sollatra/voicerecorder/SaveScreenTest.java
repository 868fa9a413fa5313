/*
 * Tests the screen that follows a stopped recording. recordAndOpenSaveScreen launches the app,
 * records about a second through Mic, stops, and starts SaveActivity from the intent the main
 * screen sent for a result. It sets main, opened and file, which the test body then reads, so it
 * must run first in every test. Results are handed back to main with receiveResult, and Mic.pass
 * then gives the finished notification time to change before it is checked.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.SaveActivity;

import app.consent.RecordingDatabase;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The save screen that opens after a recording is stopped on the record page. */
@RunWith(RobolectricTestRunner.class)
public class SaveScreenTest {

    private MainActivity main;
    /**
     * The intent main started for a result; passing it to receiveResult makes main treat the save
     * screen's result as the reply to its own request.
     */
    private Intent opened;
    private File file;

    @Before
    public void setUp() {
        Mic.install();
        // Format 5 at 16000 is what the save screen reports as WAV. The settings test shows the
        // audio screen storing the same pair for its third format row.
        Mic.settings().putString("FORMAT_PREFERENCE", "5").putString("BIT_RATE_PREFERENCE", "16000").commit();
    }

    @Test
    public void renameCategoryAndFavouriteAreSavedAndTheNotificationTakesTheNewName() throws Exception {
        SaveActivity save = recordAndOpenSaveScreen();
        assertEquals("WAV", text(save, R.id.encoding));
        // The 1200 ms recorded in recordAndOpenSaveScreen shows as 00:01.
        assertEquals("00:01", text(save, R.id.duration));
        assertEquals(file.getParent(), text(save, R.id.directory));
        assertEquals("Recording #1", text(save, R.id.recording_name));
        ViewGroup chips = save.findViewById(R.id.horizontal_content);
        // The first category offered is taken; which ones are offered depends on the categories the app has loaded
        // so far (a process-wide list that tests share), and with none offered the recording keeps its own.
        String category = "Recordings";
        // A tapped chip's title becomes the expected category column; with no chips the default
        // Recordings is expected.
        if (chips.getChildCount() > 0) {
            chips.getChildAt(0).performClick();
            category = ((TextView) chips.getChildAt(0).findViewById(R.id.title)).getText().toString();
        }
        ((EditText) save.findViewById(R.id.recording_name)).setText("Interview");
        ArrayList<View> heart = new ArrayList<>();
        // The favourite toggle is found by its content description rather than an id.
        save.getWindow().getDecorView().findViewsWithText(heart, "Favourite", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        heart.get(0).performClick();

        shadowOf(save).clickMenuItem(R.id.action_save);

        assertTrue(save.isFinishing());
        File renamed = new File(file.getParent(), "Interview.wav");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        // In the database row, column 0 holds the title, 2 the category and 4 the favourite flag,
        // here 1.
        String[] row = RecordingTest.row(renamed);
        assertEquals("Interview", row[0]);
        assertEquals(category, row[2]);
        assertEquals("1", row[4]);
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Mic.pass(700);
        // After the result reaches main, the finished notification follows the renamed file.
        assertNotNull(RecordNotificationTest.finished("Interview.wav"));
    }

    @Test
    public void deleteRemovesTheRecordingAndItsFinishedNotification() throws Exception {
        SaveActivity save = recordAndOpenSaveScreen();
        // The finished notification already exists when the save screen opens.
        assertNotNull(RecordNotificationTest.finished("Recording #1.wav"));
        save.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Mic.pass(100);

        assertTrue(save.isFinishing());
        assertFalse(file.exists());
        try (Cursor c = RecordingDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select _title from recordings where _data = ?", new String[] {file.getAbsolutePath()})) {
            assertEquals(0, c.getCount());
        }
        // The delete result is told apart from a save by its action, not its result code.
        assertEquals("ACTION_DELETE", shadowOf(save).getResultIntent().getAction());
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Mic.pass(700);
        assertNull(RecordNotificationTest.finished("Recording #1.wav"));

        // The next recording takes the next number, not the freed one.
        main.findViewById(R.id.start).performClick();
        // State 1 is recording, the same wait recordAndOpenSaveScreen uses.
        Mic.waitFor(() -> state() == 1);
        assertEquals("Recording #2.wav", main.getRecorderService().getCurrentFileName());
    }

    @Test
    public void shareHandsTheFileToTheChooserThroughTheFileProvider() throws Exception {
        SaveActivity save = recordAndOpenSaveScreen();
        save.findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("audio/*", share.getType());
        Uri uri = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(save.getPackageName() + ".provider", uri.getAuthority());
        // Either the encoded or the plain form of the space and # is accepted in the provider
        // path.
        assertTrue(uri.getPath().endsWith("/Recording%20#1.wav") || uri.getPath().endsWith("/Recording #1.wav"));
    }

    /** Records a second on the record page and stops it there, which opens the save screen. */
    private SaveActivity recordAndOpenSaveScreen() throws Exception {
        main = (MainActivity) AppStart.launch();
        // The same start button starts recording and, on the second tap, stops it.
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 1);
        Mic.pass(1200);
        main.findViewById(R.id.start).performClick();
        Mic.waitFor(() -> state() == 0);
        // The pause after stopping gives main time to send the save-screen intent that is read
        // next.
        Mic.pass(600);
        file = new File(main.getExternalFilesDir("Recordings"), "Recording #1.wav");
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        return (SaveActivity) AppStart.start(opened);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int state() {
        try {
            // Any exception becomes an AssertionError, so this can be polled from the lambdas
            // given to Mic.waitFor.
            return main.getRecorderService().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
