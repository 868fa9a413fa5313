/*
 * Stores one row per audio file in a single SQLite table named recordings, keyed by the file's
 * absolute path in the unique _data column. One shared instance, created through getInstance or
 * initialize on the application context, serves every caller, and most methods are synchronized on
 * it. Every update except renameCategory, and every delete, matches rows by _data, so callers must
 * pass the same absolute path that insertRecording stored. Reads rebuild Record objects from the
 * columns and turn stored seconds back into milliseconds. convertRecordings copies older records,
 * with their notes, pins and favourites, into this table.
 */
package app.consent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Location;
import com.sollatra.voicerecorder.model.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.recorder.FileNameUtils;

public class RecordingDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance, created on the first getInstance or initialize call and reused after that.
     */
    private static RecordingDatabase instance;
    private Context context;
    private RecordingDatabase(Context context) {
        // Database file name and schema version 1; raising the version runs onUpgrade, which only
        // re-runs onCreate.
        super(context, "RecordingDatabase.db", null, 1);
        this.context = context;
    }

    /**
     * Creates the instance lazily; being synchronized, two threads cannot each build their own.
     */
    public static synchronized RecordingDatabase getInstance(Context context) {
        if (instance==null) {
            instance = new RecordingDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Creates the instance if it is absent and returns nothing; a later getInstance call returns
     * this same object.
     */
    public static synchronized void initialize(Context context) {
        if (instance==null) instance = new RecordingDatabase(context.getApplicationContext());
    }

    /**
     * Moves every recording whose category equals old into newname; if no row matches, the table
     * is left unchanged.
     */
    public synchronized void renameCategory(String old, String newname) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_category", newname);
        String[] whereArgs = {old};
        db.update("recordings", cv, "_category= ?", whereArgs);
    }

    /**
     * Rewrites both the title and the _data path, so later calls must pass newName, because
     * oldName no longer matches any row.
     */
    public synchronized void updateTitle(String oldName, String newName, String title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_title", title);
        cv.put("_data", newName);
        String[] whereArgs = {oldName};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    public synchronized void updateBookmarks(String name, String bookmarks) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_bookmarks", bookmarks);
        String[] whereArgs = {name};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    public synchronized void updateDuration(String name, int duration) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_duration", duration);
        String[] whereArgs = {name};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    public synchronized void updateFavourite(String name, boolean favourite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Booleans are stored as 1 or 0, and readers treat only 1 as true.
        cv.put("_favourite", favourite ? 1 : 0);
        String[] whereArgs = {name};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    public synchronized void updateLocation(String path, Location location) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A null location is written as an empty name with 0,0 coordinates, the same values
        // insertRecording writes.
        if (location != null) {
            cv.put("_location", location.name);
            cv.put("_lat", location.latitude);
            cv.put("_long", location.longitude);
        } else {
            cv.put("_location", "");
            cv.put("_lat", 0);
            cv.put("_long", 0);
        }
        String[] whereArgs = {path};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    public synchronized void updateNote(String path, String note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_note", note);
        String[] whereArgs = {path};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    public synchronized void insertRecording(File file, long duration, String name, String category, String bookmarks, int recID, boolean favourite, String note, Location location) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("audio_id", recID);
        cv.put("_title", name);
        // The date is kept in whole seconds: a lastModified of 98765 ms is stored as 98, and
        // readers multiply by 1000 to get 98000.
        cv.put("_date", (int) (file.lastModified() / 1000));
        // Duration arrives in seconds and is stored in milliseconds, so 65 becomes 65000;
        // getRecording and getAllRecordings read it back unchanged as milliseconds.
        cv.put("_duration", duration * 1000);
        cv.put("_data", file.getAbsolutePath());
        // A null or empty category falls back to the records string resource.
        cv.put("_category", category != null && !category.isEmpty() ? category : context.getString(R.string.records));
        cv.put("_bookmarks", bookmarks);
        cv.put("_favourite", favourite ? 1 : 0);
        cv.put("_note", note);
        if (location != null) {
            cv.put("_location", location.name);
            cv.put("_lat", location.latitude);
            cv.put("_long", location.longitude);
        } else {
            cv.put("_location", "");
            cv.put("_lat", 0);
            cv.put("_long", 0);
        }
        // insert returns -1 when the row is not written, for example when _data already exists
        // under the unique constraint; no id is assigned then.
        long row = db.insert("recordings", null, cv);
        // A recording saved without an id of its own (-1) gets one from its row, below -1 so that
        // it meets no media store id; the note screen finds recordings by this id.
        if (recID == -1 && row != -1) {
            cv.clear();
            // Row 1 gives -2 and row 7 gives -8, so each row gets its own id.
            cv.put("audio_id", -1 - row);
            db.update("recordings", cv, "rowid = ?", new String[]{String.valueOf(row)});
        }
    }

    public synchronized void deleteRecording(String data) {
        SQLiteDatabase db = getWritableDatabase();
        String[] wArgs = {data};
        db.delete("recordings", "_data= ?", wArgs);
    }

    /**
     * Collects the path and coordinates of rows whose location name is exactly Unknown; each
     * returned record carries only the path and a location with an empty name.
     */
    public List<Record> getUnlocatedRecordings() {
        List<Record> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        String[] cols = {"_data", "_lat", "_long"};
        String[] wArgs = {"Unknown"};
        c = db.query("recordings", cols, "_location= ?", wArgs, null, null, null, null);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            String path = c.getString(0);
            double lat = c.getDouble(1);
            double lon = c.getDouble(2);
            Record record = new Record(path, "");
            record.location = new Location("", lon, lat);
            list.add(record);
        }
        c.close();
        return list;
    }

    /**
     * Returns null when no row has this path. Category is put in storage, the same mapping
     * getAllRecordings uses.
     */
    public synchronized Record getRecording(String data) {
        Record record = null;
        Cursor c;
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = {"audio_id", "_title", "_date", "_duration", "_data", "_category", "_bookmarks", "_favourite", "_note", "_location", "_lat", "_long"};
        String selection = "_data = ?";
        String[] selectionArguments = {data};
        c = db.query("recordings", cols, selection, selectionArguments, "_category", null, null, null);
        if (c == null) return null;
        if (c.getCount() != 0) {
            c.moveToPosition(0);
            int id = c.getInt(0);
            String name = c.getString(1);
            // Stored seconds are widened to long before multiplying, so the millisecond value
            // cannot overflow int.
            long dateAdded = c.getInt(2) * 1000L;
            long durationMs = c.getLong(3);
            String path = c.getString(4);
            String category = c.getString(5);
            String bookmarks = c.getString(6);
            boolean favourite = c.getInt(7) == 1;
            String note = c.getString(8);
            String location = c.getString(9);
            double lat = c.getDouble(10);
            double lon = c.getDouble(11);
            File file = new File(path);
            // Duration reaches Record as a string of milliseconds, and the size comes from the
            // file on disk, which is 0 when the file is missing.
            record = new Record(name, dateAdded, durationMs + "", path, FileNameUtils.getFileType(path), file.length(), id);
            record.storage = category;
            record.note = note;
            record.bookmarks = bookmarks;
            record.favorite = favourite;
            record.location = new Location(location, lon, lat);
        }
        c.close();
        return record;
    }

    // Moves recordings and their legacy notes, pins and favourites into this database
    public synchronized List<Record> convertRecordings(List<Record> list) {
        // Only records inserted before any failure are added here and returned.
        List<Record> newList = new ArrayList<>();
        boolean success = true;
        // Note and location come from the notes database and pins from settings, all looked up by
        // audio id; favourites instead match by exact path.
        NotesDatabase notesDatabase = new NotesDatabase(context);
        SettingsStore settingsStore = new SettingsStore(context);
        List<String> legacyFavourites = settingsStore.getLegacyFavourites();

        try {
            for (Record r : list) {
                FirebaseCrashlytics.getInstance().log("Converting recording: " + r.getTitle());
                Location location = notesDatabase.getLocation(r.getAudioId() + "");
                String note = notesDatabase.getNote(r.getAudioId() + "");
                String bookmarks = settingsStore.getRecordingPins(r.getAudioId() + "");
                File file = new File(r.getPath());
                // getTimeText holds milliseconds; dividing here and multiplying in insertRecording
                // drops the remainder, so 65432 is stored as 65000.
                int duration = (int) (Long.parseLong(r.getTimeText()) / 1000);

                boolean isFavorite = false;
                for (String fav : legacyFavourites) {
                    if (r.getPath().equals(fav)) {
                        isFavorite = true;
                        break;
                    }
                }

                // insertRecording is synchronized on this same instance; Java monitors are
                // reentrant, so the call does not block.
                insertRecording(file, duration, r.getTitle(), r.storage, bookmarks, (int) r.getAudioId(), isFavorite, note, location);

                // Reflect the migrated values on the record
                r.favorite = isFavorite;
                r.location = location;
                r.note = note;
                r.bookmarks = bookmarks;

                newList.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            FirebaseCrashlytics.getInstance().log("error converting");
        }

        // Legacy tables and pins are cleared only when every record converted, so a failed run
        // keeps its sources for another attempt; the notes database is closed either way.
        if (success) {
            notesDatabase.dropLegacyTables();
            settingsStore.clearRecordingPins();
        }
        notesDatabase.close();

        return newList;
    }

    /**
     * Reads every row in table order and builds each record the same way getRecording does.
     */
    public synchronized List<Record> getAllRecordings() {
        List<Record> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        String[] cols = {"audio_id", "_title", "_date", "_duration", "_data", "_category", "_bookmarks", "_favourite", "_note", "_location", "_lat", "_long"};
        c = db.query("recordings", cols, null, null, null, null, null, null );
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            int id = c.getInt(0);
            String name = c.getString(1);
            long dateAdded = c.getInt(2) * 1000L;
            long durationMs = c.getLong(3);
            String path = c.getString(4);
            String category = c.getString(5);
            String bookmarks = c.getString(6);
            boolean favourite = c.getInt(7) == 1;
            String note = c.getString(8);
            String location = c.getString(9);
            double lat = c.getDouble(10);
            double lon = c.getDouble(11);
            File file = new File(path);
            Record record = new Record(name, dateAdded, durationMs + "", path, FileNameUtils.getFileType(path), file.length(), id);
            record.storage = category;
            record.note = note;
            record.bookmarks = bookmarks;
            record.favorite = favourite;
            record.location = new Location(location, lon, lat);

            list.add(record);
        }
        c.close();
        return list;
    }

    public synchronized void setCategory(String data, String category) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_category", category);
        String[] whereArgs = {data};
        db.update("recordings", cv, "_data= ?", whereArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because _data is unique, a second insert for the same path fails; this class never reads
        // or writes _extra1.
        db.execSQL("CREATE TABLE IF NOT EXISTS recordings (" +
                "_title TEXT," +
                "_data TEXT unique," +
                "audio_id INTEGER," +
                "_date INTEGER," +
                "_duration INTEGER," +
                "_category TEXT," +
                "_favourite INTEGER," +
                "_note TEXT," +
                "_bookmarks TEXT," +
                "_location TEXT," +
                "_lat REAL," +
                "_long REAL," +
                "_extra1 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With CREATE TABLE IF NOT EXISTS, an upgrade leaves an existing table and its rows as
        // they are and adds no columns.
        onCreate(db);
    }
}
