/*
 * Tests the recordings list against a fixed library of two declared categories and four
 * recordings. Each test launches the main screen through Library, taps drawer rows, and compares
 * the flattened list rows, the stored settings and what the RecordManager singleton holds.
 * Library.settle follows every drawer tap and reload, before any assertion reads the list. The
 * sort-case table drives SettingsStore and reload directly, with no screen.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.chip.Chip;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.consent.RecordManager;
import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class RecordingsListTest {


    @Before
    public void setUp() throws Exception {
        // Work is given 7, which the loader test later reads back as meeting's color index; Empty
        // never gets a recording and backs the empty-state check.
        Library.categories("Work", 7, "Empty", 2);
        // Arguments are name, category, favourite and duration: the favourites row shows only the
        // two true ones, and sorting by mode 2 orders them 10, 20, 30, 40.
        Library.recording("zeta.wav", "Work", false, 30);
        // An empty category name puts alpha under the default Recordings section.
        Library.recording("alpha.wav", "", true, 10);
        Library.recording("meeting.wav", "Work", true, 20);
        // Wear is never declared, so it shows up only because a recording names it, and its
        // section comes after the declared ones.
        Library.recording("watch.wav", "Wear", false, 40);
    }

    @Test
    public void aCategoryRowListsItsRecordingsUnderSectionHeaders() throws Exception {
        MainActivity main = Library.launch();

        Library.drawerRow(main, "All recordings");
        Library.settle();
        // Header rows carry a leading #. Sections run default, declared, then found categories,
        // and Work lists meeting before zeta.
        assertEquals("[# Recordings, alpha, # Work, meeting, zeta, # Wear, watch]", Library.rows(main).toString());

        Library.drawerRow(main, "Work");
        Library.settle();
        assertEquals("Work", main.getSupportActionBar().getTitle().toString());
        assertEquals("[# Work, meeting, zeta]", Library.rows(main).toString());
        // Picking a category row also stores it as the default category.
        assertEquals("Work", new SettingsStore(main).getDefaultCategory());

        Library.drawerRow(main, "Empty");
        Library.settle();
        // A category with no recordings shows the no_records view instead of rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_records).getVisibility());
    }

    @Test
    public void theFavouritesRowListsFavouritesFromEveryCategory() throws Exception {
        MainActivity main = Library.launch();

        Library.drawerRow(main, "Favourites");
        Library.settle();

        // Only favourites are kept, each under its own category's header; Work's zeta and Wear's
        // watch drop out, so Wear loses its header.
        assertEquals("[# Recordings, alpha, # Work, meeting]", Library.rows(main).toString());
    }

    @Test
    public void searchFiltersByNameAndSaysWhenNothingMatches() throws Exception {
        MainActivity main = Library.launch();
        Library.drawerRow(main, "All recordings");
        Library.settle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.button_search).getActionView();

        // "ETA" matches zETA regardless of case and matches nothing else, so every other section
        // and its header disappear.
        search.setQuery("ETA", false);
        assertEquals("[# Work, zeta]", Library.rows(main).toString());

        search.setQuery("nothing", false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_results_text).getVisibility());
        assertEquals("There were no results for \"nothing\". Try a new search.",
                ((TextView) main.findViewById(R.id.search_no_results_text)).getText().toString());

        search.setQuery("", false);
        // An empty query brings back all seven rows: three headers plus four recordings.
        assertEquals(7, Library.rows(main).size());
    }

    @Test
    public void theSortDialogSavesTheChoiceAndReordersTheList() throws Exception {
        MainActivity main = Library.launch();
        Library.drawerRow(main, "Work");
        Library.settle();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        // Idling lets the dialog fragment's transaction commit, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sort = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sort_dialog");
        ((Chip) sort.getDialog().findViewById(R.id.duration_sort)).setChecked(true);
        ((Chip) sort.getDialog().findViewById(R.id.desc_order)).setChecked(true);
        ((android.widget.CompoundButton) sort.getDialog().findViewById(R.id.pin_favourites)).setChecked(false);
        ((androidx.appcompat.app.AlertDialog) sort.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SettingsStore settings = new SettingsStore(main);
        // The duration chip is stored as mode 2. With descending on and pinning off, Work shows
        // zeta (30) before meeting (20).
        assertEquals(2, settings.getSortMode());
        assertTrue(settings.isSortDescending());
        assertEquals(false, settings.isPinFavourites());
        assertEquals("[# Work, zeta, meeting]", Library.rows(main).toString());
    }

    @Test
    public void eachSortModeOrdersByItsKeyInBothDirectionsWithFavouritesFirstWhenPinned() throws Exception {
        SettingsStore settings = new SettingsStore(Library.app());
        // mode, "ascending" preference, pin favourites -> expected order of the four recordings
        Object[][] cases = {
                {0, false, false, "[alpha, meeting, watch, zeta]"},
                {0, true, false, "[zeta, watch, meeting, alpha]"},
                {2, false, false, "[alpha, meeting, zeta, watch]"},
                {2, true, false, "[watch, zeta, meeting, alpha]"},
                {2, false, true, "[alpha, meeting, zeta, watch]"},
                {2, true, true, "[meeting, alpha, watch, zeta]"},
                {0, true, true, "[meeting, alpha, zeta, watch]"},
                {1, false, false, "[watch, zeta, meeting, alpha]"},
                {1, true, false, "[alpha, meeting, zeta, watch]"},
        };
        // Reading the second column: true reverses mode 0 from a–z to z–a, and mode 1 with false
        // gives the same order as mode 2 with true. With pinning on, favourites lead. For example,
        // mode 2 with true gives meeting (20) and alpha (10), then watch (40) and zeta (30).
        for (Object[] c : cases) {
            settings.setSortOptions((Integer) c[0], (Boolean) c[1], (Boolean) c[2]);
            // Records are read from the singleton after the reload has settled, so each case sees
            // its own options applied.
            RecordManager.getInstance(Library.app()).reload(false);
            Library.settle();
            List<String> names = new ArrayList<>();
            for (Record record : RecordManager.getInstance(Library.app()).getRecords()) {
                names.add(record.getFileName().replace(".wav", ""));
            }
            // The message names the failing case, because one test loops over all nine.
            assertEquals("mode " + c[0] + " asc " + c[1] + " pin " + c[2], c[3], names.toString());
        }
    }

    @Test
    public void theLoaderLaysOutAllFavouritesDefaultThenUserAndFoundCategoriesSharingRecordObjects() throws Exception {
        Library.launch();
        List<Category> categories = RecordManager.getInstance(Library.app()).getCategories();

        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getName() + " " + category.getRecords().size());
        }
        // All recordings and Favourites come first, then the default, declared and found
        // categories. Empty is kept with 0 records.
        assertEquals("[All recordings 4, Favourites 2, Recordings 1, Work 2, Empty 0, Wear 1]", names.toString());
        // Index 3 is Work, whose first record is meeting.
        Record meeting = categories.get(3).getRecords().get(0);
        // The same Record instance sits in Work, All recordings and Favourites (index 1 in both,
        // after alpha). A change made through one list is therefore seen in the others.
        assertSame(meeting, categories.get(0).getRecords().get(1));
        assertSame(meeting, categories.get(1).getRecords().get(1));
        assertEquals(7, meeting.getColorIndex());
        // alpha, the only record in the default Recordings category, carries color index 3.
        assertEquals(3, categories.get(2).getRecords().get(0).getColorIndex());
        // The returned list must accept additions; an unmodifiable list would throw here and fail
        // the test.
        categories.add(new Category(new ArrayList<>(), "Added"));
    }

    @Test
    public void aFailedLoadIsStillDeliveredSoTheNextRequestLoadsAgain() throws Exception {
        RecordManager manager = RecordManager.getInstance(Library.app());
        // Settles before the listener is added, so only the reloads below are counted.
        Library.settle();
        File untitled = Library.audioFile("untitled.wav");
        RecordingDatabase database = RecordingDatabase.getInstance(Library.app());
        // A row with an empty title and null fields, pointing at a real file, is what drives the
        // reload below to produce no categories.
        database.insertRecording(untitled, 1, null, "", "", -1, false, null, null);
        List<String> threads = new ArrayList<>();
        manager.addListener(() -> threads.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other"));

        manager.reload(false);
        Library.settle();
        // Even with no categories produced, the listener is called, exactly once and on the main
        // thread.
        assertEquals("[main]", threads.toString());
        assertTrue(manager.getCategories().isEmpty());

        // Removing both the row and its file lets the next reload succeed and report the four
        // fixture recordings, through a second main-thread call.
        database.deleteRecording(untitled.getPath());
        untitled.delete();
        manager.reload(false);
        Library.settle();
        assertEquals("[main, main]", threads.toString());
        assertEquals(4, manager.getRecords().size());
    }
}
