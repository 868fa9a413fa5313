/*
 * Exercises category management from the main screen. Before each test, a stored category Work
 * holds talk.wav, memo.wav has no category, and the main screen is launched. The tests create a
 * category, refuse a short or taken name, rename Work with its recordings, delete it and its
 * recordings after confirmation, and check that only the user category can be edited.
 * finishCategoryScreen fills in and saves the started CategoryActivity, and the test passes its
 * result back to the main screen by hand. saved reads the stored categories as "name colourIndex"
 * pairs.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.ui.CategoryActivity;
import com.sollatra.voicerecorder.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {


    private File talk;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The second argument is what saved later reports as Work's colour index, 7.
        Library.categories("Work", 7);
        talk = Library.recording("talk.wav", "Work", false, 3);
        // An empty category name leaves memo uncategorised; after Work is deleted it shows under
        // Recordings.
        Library.recording("memo.wav", "", false, 2);
        main = Library.launch();
    }

    @Test
    public void aNewCategoryIsSavedSelectedAndShownInTheDrawer() throws Exception {
        Library.drawerRow(main, "New category");
        // The drawer click only records the started intent; the category screen is built from it
        // separately.
        Intent started = shadowOf(main).getNextStartedActivity();

        Intent result = finishCategoryScreen(started, "Meetings", R.id.lime, R.id.music);
        // The lime swatch comes back as colour index 7 and the music icon as icon 8.
        assertEquals(7, result.getIntExtra("_color", 0));
        assertEquals(8, result.getIntExtra("_icon", 0));
        // receiveResult delivers the result to the main screen, as happens when the category
        // screen returns.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        Library.settle();

        // The new category is stored after Work, in creation order.
        assertEquals("[Work 7, Meetings 7]", saved());
        assertEquals(0, Library.drawerItem(main, "Meetings").count);
        assertEquals("Meetings", main.getSupportActionBar().getTitle().toString());
        assertEquals("Meetings", new SettingsStore(main).getDefaultCategory());
        // Selecting the new category also moves the pager to its second page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.root_layout)).getCurrentItem());
    }

    @Test
    public void aNameThatIsTakenOrTooShortIsRefused() throws Exception {
        Library.drawerRow(main, "New category");
        Intent started = shadowOf(main).getNextStartedActivity();
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.recording_name)).setText("ab");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save).isEnabled());

        // The result is sent without the screen; "work" still collides with "Work", so the
        // duplicate check ignores case.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("_full_name", "work"));
        assertEquals("Category with the same name already exists.", Library.snackbar(main));
        assertEquals("[Work 7]", saved());
    }

    @Test
    public void renamingACategoryRenamesItAndRefilesItsRecordings() throws Exception {
        Library.drawerRow(main, "Work");
        Library.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename_category));
        Intent started = shadowOf(main).getNextStartedActivity();
        // The rename screen receives the current name as _source_name.
        assertEquals("Work", started.getStringExtra("_source_name"));

        Intent result = finishCategoryScreen(started, "Projects", R.id.teal, R.id.work);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        Library.settle();

        // talk's database row now names Projects as its storage.
        assertEquals("Projects", RecordingDatabase.getInstance(main).getRecording(talk.getPath()).storage);
        // The teal swatch gives colour index 9, replacing Work's 7.
        assertEquals("[Projects 9]", saved());
        assertEquals("Projects", main.getSupportActionBar().getTitle().toString());
        // Only Projects' heading and talk are listed; memo stays out of the renamed category.
        assertEquals("[# Projects, talk]", Library.rows(main).toString());
    }

    @Test
    public void deletingACategoryAfterConfirmationDeletesItsRecordings() throws Exception {
        Library.drawerRow(main, "Work");
        Library.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_category));
        Library.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.settle();

        // Deletion removes the file from disk as well as its database row.
        assertFalse(talk.exists());
        assertNull(RecordingDatabase.getInstance(main).getRecording(talk.getPath()));
        assertEquals("[]", saved());
        // The default category falls back to Recordings once Work is gone.
        assertEquals("Recordings", new SettingsStore(main).getDefaultCategory());
        assertNull(Library.drawerItem(main, "Work"));
        assertEquals("[# Recordings, memo]", Library.rows(main).toString());
    }

    @Test
    public void onlyUserCategoriesCanBeRenamedOrDeleted() throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Among these four rows only Work is a user category; the others are built in.
        String[] rows = {"All recordings", "Favourites", "Recordings", "Work"};
        List<String> editable = new ArrayList<>();
        for (String row : rows) {
            Library.drawerRow(main, row);
            Library.settle();
            // The menu is rebuilt and the looper idled so item visibility reflects the newly
            // selected row.
            main.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            // A row counts as editable only if both rename and delete are visible.
            if (toolbar.getMenu().findItem(R.id.action_rename_category).isVisible()
                    && toolbar.getMenu().findItem(R.id.action_delete_category).isVisible()) {
                editable.add(row);
            }
        }
        assertEquals("[Work]", editable.toString());
    }

    /** Fills in and saves the category screen the main screen started; returns its result. */
    private static Intent finishCategoryScreen(Intent started, String name, int colour, int icon) {
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.recording_name)).setText(name);
        screen.findViewById(colour).performClick();
        screen.findViewById(icon).performClick();
        // Calls the save handler directly rather than tapping a menu view.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        ShadowActivity shadow = shadowOf(screen);
        // Saving must finish the screen with RESULT_OK before its result intent is read.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private static String saved() {
        List<String> names = new ArrayList<>();
        // A fresh SettingsStore reads the stored categories, not what the screen shows.
        for (Category category : new SettingsStore(Library.app()).getCategories()) {
            names.add(category.getName() + " " + category.getColorIndex());
        }
        return names.toString();
    }
}
