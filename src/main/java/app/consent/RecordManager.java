/*
 * Process-wide singleton that keeps the loaded recording categories in memory and forwards edits
 * to RecordingDatabase and MediaStoreHelper. startLoading hands a CategoryLoader to a
 * single-thread executor, and results arrive through onCategoriesLoaded, which replaces the
 * category list, clears the loading flag and notifies every registered Listener. Lookups read the
 * category at MainActivity.defaultCategoryIndex, so they give empty or null results until a load
 * has completed. Deletes, renames and metadata updates write to the database directly and do not
 * start a reload themselves.
 */
package app.consent;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.recorder.FileNameUtils;
import app.recorder.PermissionUtils;
import loader.CategoryLoader;

public class RecordManager implements CategoryLoader.CategoriesListener {

    private Context context;
    private MediaStoreHelper mediaStoreHelper;
    private RecordingDatabase database;

    /**
     * True from startLoading until onCategoriesLoaded; while set, further startLoading calls are
     * ignored.
     */
    private boolean loading = false;
    private List<Category> categories = new ArrayList<>();
    private List<Listener> listeners = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private RecordManager(Context context) {
        this.context = context;
        mediaStoreHelper = new MediaStoreHelper(this.context);
        database = RecordingDatabase.getInstance(this.context);
    }

    private static RecordManager instance;

    public static synchronized RecordManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to the Activity or
            // Service that first asked for it.
            instance = new RecordManager(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCategoriesLoaded(List<Category> categories) {
        this.categories = categories;
        loading = false;
        FirebaseCrashlytics.getInstance().log("Data Loading Success");
        for (Listener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Linear scan of the default category by audio id; null when nothing is loaded or no record
     * matches.
     */
    @Nullable
    public Record findRecord(long id) {
        if (categories == null || categories.isEmpty()) {
            return null;
        }

        Record foundRecord = null;
        final List<Record> defaultCollection = categories.get(MainActivity.defaultCategoryIndex).getRecords();
        for (Record record : defaultCollection) {
            if (record.getAudioId() == id) {
                foundRecord = record;

                break;
            }
        }

        return foundRecord;
    }

    public List<Record> getRecords() {
        if (categories == null || categories.size() == 0) {
            return new ArrayList<>();
        }

        // Returns a copy so callers can add or remove items without changing the loaded category.
        return new ArrayList<>(this.categories.get(MainActivity.defaultCategoryIndex).getRecords());
    }

    /**
     * Takes the storage name of the record with the same path in the first category, then copies
     * the category named after that storage. With no categories loaded the record alone is
     * returned; if nothing matches, the list is empty.
     */
    public List<Record> getRecordsInSameCategory(Record record) {
        if (categories.size() == 0) {
            final List<Record> recordList = new ArrayList<>();
            recordList.add(record);

            return recordList;
        }

        String storageName = null;
        for (Record currentRecord : categories.get(0).getRecords()) {
            if (currentRecord.getPath().equals(record.getPath())) {
                storageName = currentRecord.getStorage();
                break;
            }
        }

        final String finalStorageName = storageName;
        List<Record> grouped = null;
        for (Category category : categories) {
            if (category.getName().equals(finalStorageName)) {
                grouped = new ArrayList<>(category.getRecords());
                break;
            }
        }

        if (grouped != null) {
            return grouped;
        } else {
            return new ArrayList<>();
        }
    }

    public List<Category> getCategories() {
        // The live list is returned, not a copy; onCategoriesLoaded swaps it for a new one.
        return categories;
    }

    public void refreshIfConnected(boolean refresh) {
        if (PermissionUtils.hasStoragePermission(context)) {
            reload(refresh);
        }
    }

    public synchronized void startLoading(@Nullable String scrollTo, boolean deleteNonExists) {
        if (loading) {
            return;
        }

        loading = true;

        // Each load gets a fresh loader set up with the current permission state, the path to
        // scroll to and the deleteNonExists flag.
        final CategoryLoader categoryLoader = new CategoryLoader(context, mediaStoreHelper, this);
        categoryLoader.hasStoragePermission = PermissionUtils.hasStoragePermission(context);
        categoryLoader.path = scrollTo;
        categoryLoader.force = deleteNonExists;

        executor.execute(categoryLoader);
    }

    public synchronized void reload(boolean mustChange) {
        startLoading(null, mustChange);
    }

    public boolean isLoadedEmpty() {
        // True only while a load is running and nothing has been loaded yet, such as during the
        // first load.
        return loading && categories.isEmpty();
    }

    public void updateDuration(String path, int duration) {
        database.updateDuration(path, duration);
    }

    public boolean deleteRecord(String path) {
        final File file = new File(path);

        // Starts true so a file that no longer exists still has its database and media store
        // entries removed; an exception from the delete returns false and leaves both untouched.
        boolean deleted = true;
        if (file.exists()) {
            try {
                deleted = Utils.forceDelete(file, false);
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            }
        }

        if (deleted) {
            Record dbRecord = database.getRecording(path);
            // Without a database row, a Record is built from the path alone so the deletes below
            // still use that path.
            if (dbRecord == null) {
                dbRecord = new Record(path, "");
            }

            database.deleteRecording(dbRecord.getPath());
            mediaStoreHelper.deleteFromMediaStore(dbRecord.getPath());

            return true;
        }

        return false;
    }

    @Nullable
    public File renameRecord(String path, String newName) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        final File audio = new File(path);
        final String extension = FileNameUtils.getExtension(path);
        // For path /rec/a.m4a and newName b, with the extension returned as .m4a, newPath is
        // /rec/b.m4a; the rename is refused if that file already exists.
        final String newPath = audio.getParent() + "/" + newName + extension;
        final File newAudio = new File(newPath);

        if (newAudio.exists()) {
            return null;
        }

        boolean audioSuccess = audio.renameTo(newAudio);
        if (!audioSuccess) {
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();

            return null;
        }

        // The database is updated only after the file rename succeeded, keyed by the old path.
        database.updateTitle(path, newPath, newName);

        return newAudio;
    }

    /**
     * getTimeText must hold a plain number, since Long.parseLong throws NumberFormatException
     * otherwise.
     */
    public void saveRecord(Record record) {
        database.insertRecording(
                new File(record.getPath()),
                Long.parseLong(record.getTimeText()),
                record.getFileName(),
                record.storage,
                record.bookmarks,
                -1,
                record.favorite,
                record.note,
                record.location
        );
    }

    public void setCategory(String path, String category) {
        database.setCategory(path, category);
    }

    public void updateBookmarks(String path, String bookmarks) {
        database.updateBookmarks(path, bookmarks);
    }

    public void updateNote(String path, String note) {
        database.updateNote(path, note);
    }

    public void setFavorite(String path, boolean fav) {
        database.updateFavourite(path, fav);
    }

    public Category updateCategory(Category category, String newName, int categoryIndex, int backgroundIndex) {
        final String oldName = category.getName();
        // The database is renamed even when no loaded category has the old name, in which case
        // null is returned; only the first in-memory match gets the new name, color and
        // background.
        database.renameCategory(oldName, newName);

        for (Category currentCategory : categories) {
            if (currentCategory.getName().equals(oldName)) {
                currentCategory.setName(newName);
                currentCategory.setColorIndex(categoryIndex);
                currentCategory.setBackgroundIndex(backgroundIndex);

                return currentCategory;
            }
        }

        return null;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        void onChanged();
    }
}
