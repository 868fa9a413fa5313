package loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.consent.MediaStoreHelper;
import app.consent.RecordManager;
import app.consent.RecordScanner;
import app.consent.RecordingDatabase;
import app.consent.SettingsStore;

/**
 * Loads every recording from the database and sorts it into categories, on the thread that runs
 * it. Index 0 holds all recordings, index 1 the favourites, index 2 the default save category,
 * then the user's categories and any other category name the recordings carry. The same Record
 * objects appear in every category they belong to. With storage permission, audio files found in
 * the recordings folders that the database does not know are added to it first. The listener is
 * called once per run, on the main thread, even when loading fails.
 */
public class CategoryLoader implements Runnable {

    /**
     * Implement either callback; onCategoriesLoaded hands the list on to setCategories unless it
     * is overridden.
     */
    public interface CategoriesListener {
        default void onCategoriesLoaded(List<Category> categories) {
            setCategories(categories);
        }

        default void setCategories(List<Category> categories) {
        }
    }

    public boolean hasStoragePermission;
    /**
     * The file being recorded, if any. The scan never adds it.
     */
    public String path;
    /**
     * Drops database rows, and their media store entries, whose file no longer exists.
     */
    public boolean force;

    private final Context context;
    private final MediaStoreHelper mediaStoreHelper;
    private final CategoriesListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CategoryLoader(Context context, MediaStoreHelper mediaStoreHelper, CategoriesListener listener) {
        this.context = context;
        this.mediaStoreHelper = mediaStoreHelper;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<Category> categories = new ArrayList<>();
        try {
            List<Record> records;
            try {
                records = loadRecords();
            } catch (Exception e) {
                // The categories are still delivered, without recordings.
                FirebaseCrashlytics.getInstance().recordException(e);
                records = new ArrayList<>();
            }
            categories = buildCategories(records);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        final List<Category> result = categories;
        mainHandler.post(() -> listener.onCategoriesLoaded(result));
    }

    private List<Record> loadRecords() {
        RecordingDatabase database = RecordingDatabase.getInstance(context);
        List<Record> records = database.getAllRecordings();

        // Without storage permission a file may only look missing, so nothing is dropped then.
        if (force && hasStoragePermission) {
            Iterator<Record> iterator = records.iterator();
            while (iterator.hasNext()) {
                Record record = iterator.next();
                if (!new File(record.getPath()).exists()) {
                    database.deleteRecording(record.getPath());
                    mediaStoreHelper.deleteFromMediaStore(record.getPath());
                    iterator.remove();
                }
            }
        }

        if (hasStoragePermission) {
            List<Record> newRecords = new RecordScanner(context).scan(records, path);
            for (Record record : newRecords) {
                // The scanner gives milliseconds, saveRecord takes seconds.
                record.setTimeText(Long.parseLong(record.getTimeText()) / 1000);
                RecordManager.getInstance(context).saveRecord(record);
            }
            // Read back, so the new rows carry the same fields as the others.
            if (!newRecords.isEmpty()) {
                records = database.getAllRecordings();
            }
        }
        return records;
    }

    private List<Category> buildCategories(List<Record> records) {
        List<Category> categories = new ArrayList<>();
        Category all = new Category(new ArrayList<>(), context.getString(R.string.all_record), true);
        Category favourites = new Category(new ArrayList<>(), context.getString(R.string.fav_records), true);
        Category defaultCategory = new Category(new ArrayList<>(), context.getString(R.string.records), true);
        categories.add(all);
        categories.add(favourites);
        categories.add(defaultCategory);
        for (Category category : new SettingsStore(context).getCategories()) {
            if (findCategory(categories, category.getName()) == null) {
                categories.add(category);
            }
        }

        Collections.sort(records, Utils.getSortComparator(context));
        for (Record record : records) {
            // Same fallback as the database uses when a recording is stored without a category.
            if (record.storage == null || record.storage.isEmpty()) {
                record.storage = defaultCategory.getName();
            }
            Category category = findCategory(categories, record.storage);
            if (category == null) {
                category = new Category(new ArrayList<>(), record.storage);
                categories.add(category);
            }
            category.getRecords().add(record);
            all.getRecords().add(record);
            if (record.favorite) {
                favourites.getRecords().add(record);
            }
            // The list colours a recording's section by its category colour.
            record.setColorIndex(category.getColorIndex());
        }
        return categories;
    }

    /**
     * Looks only among the categories records are filed under, not all and favourites.
     */
    private static Category findCategory(List<Category> categories, String name) {
        for (int i = MainActivity.firstUserCategoryIndex; i < categories.size(); i++) {
            if (categories.get(i).getName().equals(name)) {
                return categories.get(i);
            }
        }
        return null;
    }
}
