/*
 * Shared test helpers that build a user's library through the app's own classes: WAV files,
 * recording rows and categories. They also start the main screen and wait for its loads to finish,
 * and they read or drive that screen: drawer rows, list rows, dialogs and snackbars. settle reads
 * RecordManager's private loading flag by reflection while idling the main looper, so it depends
 * on that field's name. rowViews forces a measure and layout so RecyclerView rows exist without a
 * real screen. Helpers that read views idle the main looper first, so posted updates are applied
 * before anything is read.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.consent.RecordManager;
import app.consent.SettingsStore;
import app.drawer.DrawerItem;

/** A user's recordings library made through the app's own classes, and reading of the main screen. */
public final class Library {

    /**
     * Static helpers only; never instantiated.
     */
    private Library() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A short silent 8 kHz mono WAV file in the app's recordings folder. */
    public static File audioFile(String name) throws Exception {
        File folder = Utils.getRecordingsFolder(app());
        folder.mkdirs();
        File file = new File(folder, name);
        // 1600 bytes of zero samples: 800 16-bit samples, which is 0.1 s at 8000 Hz.
        int data = 1600;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header. RIFF size 36 + 1600 = 1636 (file length minus 8), fmt size
        // 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 = 8000 × 2, block align 2, 16
        // bits, data size 1600.
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[data]);
        }
        return file;
    }

    /** A recording as the app saves one: its audio file and its database row. Longer ones are newer. */
    public static File recording(String name, String category, boolean favourite, long seconds) throws Exception {
        File file = audioFile(name);
        // Each second of length adds 60 000 ms to the modified time, so 3 s and 5 s recordings are
        // two minutes apart and the longer one is newer.
        file.setLastModified(1_700_000_000_000L + seconds * 60_000L);
        // The duration text is the seconds as a string, so 5 becomes "5".
        Record record = new Record(name, file.lastModified(), seconds + "", file.getAbsolutePath(), ".wav", file.length(), -1L);
        record.storage = category;
        record.favorite = favourite;
        // The row is saved through RecordManager, the same path the app uses.
        RecordManager.getInstance(app()).saveRecord(record);
        return file;
    }

    /** The user's own categories, each with its colour index. */
    public static void categories(Object... nameThenColour) {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < nameThenColour.length; i += 2) {
            // Arguments are read in name-then-colour pairs; an odd count throws
            // ArrayIndexOutOfBoundsException, and a colour that is not an Integer throws
            // ClassCastException.
            categories.add(new Category((String) nameThenColour[i], (Integer) nameThenColour[i + 1], 1));
        }
        new SettingsStore(app()).saveCategories(categories);
    }

    public static MainActivity launch() throws Exception {
        // Assumes the launch ends on the main screen; a PIN or other screen fails the cast.
        MainActivity main = (MainActivity) AppStart.launch();
        settle();
        return main;
    }

    /** Waits until the recordings load that is running has been delivered on the main thread. */
    public static void settle() throws Exception {
        RecordManager manager = RecordManager.getInstance(app());
        // Read by reflection; renaming the field makes this throw NoSuchFieldException.
        Field loading = RecordManager.class.getDeclaredField("loading");
        loading.setAccessible(true);
        // At most 1000 rounds of 10 ms, about 10 s, each idling the main looper so the load's
        // result can be delivered.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!loading.getBoolean(manager)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the recordings load never finished");
    }

    /** Taps the drawer row with this title. */
    public static void drawerRow(MainActivity main, String title) {
        List<DrawerItem> items = main.getDrawerItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).title.equals(title)) {
                ListView list = main.findViewById(R.id.drawer_view);
                // List positions are one ahead of the item index, so item i is clicked at position
                // i + 1; the clicked view is passed as null.
                main.onItemClick(list, null, i + 1, 0);
                return;
            }
        }
        fail("no drawer row " + title);
    }

    public static DrawerItem drawerItem(MainActivity main, String title) {
        for (DrawerItem item : main.getDrawerItems()) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        // null when no item has that title, as with Power-ups once paid access is unlocked.
        return null;
    }

    /** The recordings page as shown: section headers as "# name", rows by their name text. */
    public static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(main)) {
            TextView section = row.findViewById(R.id.section_text);
            // A row with a section_text view is a header; any other row must have a name view.
            rows.add(section != null ? "# " + section.getText() : ((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    public static List<View> rowViews(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // An exact 1080 × 20000 size lays out every row at once, and rows are sorted by top
        // because child order need not match screen order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        // A list that is not visible, as in the no-permission state, yields no rows.
        if (list.getVisibility() != View.VISIBLE) {
            return rows;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

    /** The row view of the recording shown with this name. */
    public static View row(MainActivity main, String name) {
        for (View row : rowViews(main)) {
            TextView text = row.findViewById(R.id.name);
            if (text != null && text.getText().toString().equals(name)) {
                return row;
            }
        }
        fail("no row " + name);
        // fail throws, so this return is never reached.
        return null;
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null unless the latest dialog is an AlertDialog that is still showing.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The text of the snackbar shown on the main screen, or null. */
    public static String snackbar(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        texts(main.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, texts);
        // When several snackbars are in the tree, the last one in depth-first order is returned.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private static void texts(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }
}
