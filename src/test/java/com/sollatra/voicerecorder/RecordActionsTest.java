/*
 * Robolectric tests of what can be done to a single recording from the main list. Each test opens
 * a recording's details sheet through its row menu, then uses edit, select, delete, rename, share,
 * favourite, move or note. It then checks the files, the RecordingDatabase rows, the list and
 * drawer rows, and the intents that were started. setUp creates a Work category and three
 * recordings: two with an empty category and one in Work. It then launches the main screen and
 * shows All recordings, so every test starts from the same three rows. Action-mode steps reach
 * MainActivity's private actionMode and actionModeCallback fields by reflection. Each UI step
 * idles the main looper so that posted work has run before the asserts.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.IAPActivity;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.utils.NoteActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.consent.RecordingDatabase;
import app.consent.SettingsStore;
import app.dialogs.RecordingDetailsSheet;

@RunWith(RobolectricTestRunner.class)
public class RecordActionsTest {


    /**
     * The two recordings with an empty category; tests check their files and database rows by path
     * after acting on them.
     */
    private File one;
    private File two;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Library.categories("Work", 7);
        one = Library.recording("one.wav", "", false, 1);
        two = Library.recording("two.wav", "", false, 2);
        // talk.wav sits in Work; it is the only row left after the delete test and the second
        // member Work counts in the move test.
        Library.recording("talk.wav", "Work", false, 3);
        main = Library.launch();
        // Showing All recordings lists all three files, which is why select-all counts 3 and
        // multi-share sends 3 URIs.
        Library.drawerRow(main, "All recordings");
        Library.settle();
    }

    @Test
    public void theDetailsSheetShowsTheRecordingAndEditOpensTheEditorOnlyForPaidUsers() throws Exception {
        DialogFragment sheet = openSheet("one");

        // The sheet's name is the title without extension, the size is the sheet's own formatter
        // applied to the file length, and the details line is the database's date text for that
        // path.
        assertEquals("one", text(sheet, R.id.name));
        assertEquals(RecordingDetailsSheet.formatSize(one.length()), text(sheet, R.id.size));
        assertEquals(RecordingDatabase.getInstance(main).getRecording(one.getPath()).getDateText(), text(sheet, R.id.details));

        // Without a purchase the edit button starts IAPActivity instead of the editor.
        sheet.getDialog().findViewById(R.id.edit).performClick();
        assertEquals(IAPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Marking ads_unlock purchased is what turns edit into the editor launch; a fresh sheet is
        // opened for the second tap.
        new SettingsStore(main).setPurchased("ads_unlock", true);
        openSheet("one").getDialog().findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEditorActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the Record as a parcelable under EXTRA_RECORD, carrying the same
        // file path.
        assertEquals(one.getPath(), ((Record) edit.getParcelableExtra(AudioEditorActivity.EXTRA_RECORD)).getPath());
    }

    @Test
    public void selectingStartsActionModeAndSelectAllTakesEveryRow() throws Exception {
        // Select on the sheet starts action mode with that one row, and the mode's title holds the
        // selection count.
        openSheet("one").getDialog().findViewById(R.id.select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isActionModeActive());
        assertEquals("1", actionMode().getTitle().toString());
        // Rename is offered only while exactly one row is selected; select-all with three rows
        // hides it.
        assertTrue(actionMode().getMenu().findItem(R.id.rename).isVisible());

        actionItem(R.id.selectAll);
        assertEquals("3", actionMode().getTitle().toString());
        assertFalse(actionMode().getMenu().findItem(R.id.rename).isVisible());

        main.finishActionMode();
        assertFalse(main.isActionModeActive());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFilesAndRows() throws Exception {
        openSheet("one").getDialog().findViewById(R.id.select).performClick();
        // In action mode, tapping a row's main layout adds it to the selection, making two.
        Library.row(main, "two").findViewById(R.id.main_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        actionItem(R.id.delete);

        // Deletion waits for this confirmation; nothing is removed until its positive button is
        // pressed.
        AlertDialog confirm = Library.dialog();
        assertEquals("2 recording(s) will be deleted.", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.settle();

        // Both files are gone from disk and from the database, the snackbar reports the count, and
        // only the Work header and talk remain in the list.
        assertFalse(one.exists());
        assertFalse(two.exists());
        assertNull(RecordingDatabase.getInstance(main).getRecording(one.getPath()));
        assertNull(RecordingDatabase.getInstance(main).getRecording(two.getPath()));
        assertEquals("2 recordings deleted", Library.snackbar(main));
        assertEquals("[# Work, talk]", Library.rows(main).toString());
    }

    @Test
    public void renameRenamesTheFileAndItsRow() throws Exception {
        openSheet("one").getDialog().findViewById(R.id.rename).performClick();

        AlertDialog rename = Library.dialog();
        EditText input = findEditText(rename.getWindow().getDecorView());
        // The rename field starts with the title without extension.
        assertEquals("one", input.getText().toString());
        input.setText("first");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.settle();

        // The new name keeps the .wav extension and the old folder, and the database row moves to
        // the new path with the new file name.
        File renamed = new File(one.getParent(), "first.wav");
        assertTrue(renamed.exists());
        assertFalse(one.exists());
        assertEquals("first", RecordingDatabase.getInstance(main).getRecording(renamed.getPath()).getFileName());
        assertTrue(Library.rows(main).contains("first"));
    }

    @Test
    public void shareSendsContentUrisOfTheFilesThroughAChooser() throws Exception {
        openSheet("one").getDialog().findViewById(R.id.share).performClick();
        // Sharing goes through a chooser, so the real ACTION_SEND intent is the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority and a recordings path,
        // not a file path.
        assertEquals("content://com.sollatra.voicerecorder.provider/recordings/one.wav", uri.toString());

        openSheet("one").getDialog().findViewById(R.id.select).performClick();
        actionItem(R.id.selectAll);
        // With more than one file selected, the share becomes ACTION_SEND_MULTIPLE with a list of
        // URIs, here all three.
        actionItem(R.id.share);
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
    }

    @Test
    public void theHeartMakesAFavouriteThatTheFavouritesCategoryThenHolds() throws Exception {
        // The heart acts on the row directly, with no sheet or action mode.
        Library.row(main, "two").findViewById(R.id.heart).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RecordingDatabase.getInstance(main).getRecording(two.getPath()).favorite);
        Library.drawerRow(main, "Favourites");
        Library.settle();
        // Favourites lists two under its own category header, Recordings, and the drawer counts 1
        // favourite.
        assertEquals("[# Recordings, two]", Library.rows(main).toString());
        assertEquals(1, Library.drawerItem(main, "Favourites").count);
    }

    @Test
    public void moveFilesTheSelectionUnderTheChosenCategory() throws Exception {
        openSheet("one").getDialog().findViewById(R.id.select).performClick();
        // Move needs a selection; its chooser lists two targets.
        actionItem(R.id.action_move_item);

        ListView targets = Library.dialog().getListView();
        assertEquals(2, targets.getAdapter().getCount());
        // Position 1 is the Work target, as the assertions below confirm; the adapter's view is
        // built and its container clicked directly.
        targets.getAdapter().getView(1, null, targets).findViewById(R.id.container).performClick();
        Library.settle();

        // Moving sets the storage field, shows a snackbar, ends action mode, and raises Work's
        // drawer count from 1 (talk) to 2.
        assertEquals("Work", RecordingDatabase.getInstance(main).getRecording(one.getPath()).storage);
        assertEquals("Moved 1 items to Work", Library.snackbar(main));
        assertFalse(main.isActionModeActive());
        assertEquals(2, Library.drawerItem(main, "Work").count);
    }

    @Test
    public void theNoteScreenOpensTheTappedRecordingAndSavesItsNote() throws Exception {
        openSheet("two").getDialog().findViewById(R.id.note).performClick();
        Intent note = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), note.getComponent().getClassName());

        // NoteActivity is built from the exact intent the main screen started, so the extras that
        // pick the recording carry over.
        ActivityController<NoteActivity> controller = Robolectric.buildActivity(NoteActivity.class, note).setup();
        EditText text = controller.get().findViewById(R.id.note_text);
        assertEquals("", text.getText().toString());
        text.setText("call back on Monday");
        // Pausing the note screen is what saves: the text lands in two's row, while one's note
        // stays null.
        controller.pause();

        assertEquals("call back on Monday", RecordingDatabase.getInstance(main).getRecording(two.getPath()).note);
        assertNull(RecordingDatabase.getInstance(main).getRecording(one.getPath()).note);
    }

    /**
     * Taps the row's vertical menu, idles, and returns the details sheet whose dialog is showing;
     * the isShowing check skips any sheet fragment whose dialog is no longer up. Throws
     * AssertionError if none is showing.
     */
    private DialogFragment openSheet(String name) throws Exception {
        Library.row(main, name).findViewById(R.id.vertical_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordingDetailsSheet && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("no details sheet");
    }

    /**
     * Reads the text of the TextView with the given id from the sheet's dialog.
     */
    private static String text(DialogFragment sheet, int id) {
        return ((TextView) sheet.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Reads MainActivity's private actionMode field by reflection; renaming that field breaks
     * these tests at run time, not at compile time.
     */
    private ActionMode actionMode() throws Exception {
        Field field = MainActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(main);
    }

    /**
     * Calls the private action-mode callback with a fake menu item of the given id, as a tap on
     * that action would, then idles the looper so the posted results land before asserting.
     */
    private void actionItem(int id) throws Exception {
        Field field = MainActivity.class.getDeclaredField("actionModeCallback");
        field.setAccessible(true);
        ((ActionMode.Callback) field.get(main)).onActionItemClicked(actionMode(), new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first EditText under a view; returns null if there is none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
