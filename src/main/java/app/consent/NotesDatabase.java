/*
 * SQLite helper for the version-2 Notes.db, which holds note text and location rows keyed by audio
 * id. A boolean in the NotesDatabase preferences file, loaded into outdated at construction, marks
 * that dropLegacyTables has run. From then on both lookups return null without opening the
 * database, so the flag must be checked before any query.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.sollatra.voicerecorder.model.Location;

public class NotesDatabase extends SQLiteOpenHelper {
  public boolean outdated;
  private SharedPreferences prefs;

  public NotesDatabase(Context context) {
    super(context, "Notes.db", null, 2);

    prefs = context.getSharedPreferences("NotesDatabase", Context.MODE_PRIVATE);
    outdated = prefs.getBoolean("IS_OUTDATED", false);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE notes (" +
                   "audio_id INTEGER," +
                   "content TEXT," +
                   "audio_path TEXT)"
    );

    db.execSQL("CREATE TABLE data (" +
                   "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                   "audio_id TEXT," +
                   "location TEXT," +
                   "lat REAL," +
                   "long REAL," +
                   "extra1 TEXT)"
    );
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading from version 1 creates only the data table and leaves the notes table as it is; no
    // other old version changes anything.
    if (oldVersion == 1) {
      db.execSQL("CREATE TABLE data (" +
                     "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                     "audio_id TEXT," +
                     "location TEXT," +
                     "lat REAL," +
                     "long REAL," +
                     "extra1 TEXT)"
      );
    }
  }

  public void dropLegacyTables() {
    if (outdated) {
      return;
    }

    // The flag is persisted asynchronously via apply and set in memory before the tables are
    // dropped, so any later call or lookup, on this or a new instance, short-circuits.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("IS_OUTDATED", true);
    editor.apply();

    outdated = true;
    getWritableDatabase().execSQL("DROP TABLE IF EXISTS notes");
    getWritableDatabase().execSQL("DROP TABLE IF EXISTS data");
  }

  public String getNote(String audioId) {
    if (outdated) {
      return null;
    }

    final String[] columns = {"content"};
    final String selection = "audio_id = ?";
    final String[] selectionArgs = {audioId};

    final Cursor cursor = getReadableDatabase().query("notes", columns, selection, selectionArgs, null, null, null);

    String note = null;
    // Only the first matching row is used; null when no row has this audio id.
    if (cursor.moveToFirst()) {
      note = cursor.getString(0);
    }

    cursor.close();

    return note;
  }

  @Nullable
  public Location getLocation(String audioId) {
    if (outdated) {
      return null;
    }

    final String[] columns = {"location", "long", "lat"};
    final String selection = "audio_id = ?";
    final String[] selectionArgs = {audioId};

    final Cursor cursor = getReadableDatabase().query("data", columns, selection, selectionArgs, null, null, null);

    Location location = null;
    if (cursor.moveToFirst()) {
      // Columns are read in the requested order, so the constructor receives the location text,
      // then longitude, then latitude.
      location = new Location(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2));
    }

    cursor.close();

    return location;
  }
}
