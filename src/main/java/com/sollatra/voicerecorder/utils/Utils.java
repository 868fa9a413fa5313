/*
 * Static helpers shared across the app: theme setup, file-name and deletion rules, pin
 * serialization, record sort comparators chosen from SettingsStore, category icons, storage
 * directory lookup, region and network checks, and store links. serializePins writes "ms,kind"
 * pairs joined by semicolons, and parsePins reads them back sorted by time. deleteFile and
 * deleteFileOnExit both go through isDeletableFile, so a file is removed only when its base name
 * passes the name check. getRecordingsDirectory prefers a stored writable folder and otherwise
 * falls back to the app's external files folder.
 */
package com.sollatra.voicerecorder.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.IAPActivity;

import app.consent.SettingsStore;
import app.recorder.FileNameUtils;
import app.recorder.StorageLocator;
import paths.FileBaseNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Utils {

  public static final byte[] keyBytes =
      new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
      };

  /**
   * Selects which store's links rateApp builds; GOOGLE_PLAY and HUAWEI both keep the default
   * links.
   */
  public static AppStore appStore = AppStore.GOOGLE_PLAY;

  /**
   * Rejects the whole insertion if any inserted character is one of the nine characters reserved
   * in file names. Returning null keeps the input as typed.
   */
  public static InputFilter fileNameFilter =
      new InputFilter() {
        public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          for (int i = start; i < end; i++) {
            if (source.charAt(i) == '\\'
                || source.charAt(i) == '/'
                || source.charAt(i) == ':'
                || source.charAt(i) == '*'
                || source.charAt(i) == '?'
                || source.charAt(i) == '"'
                || source.charAt(i) == '|'
                || source.charAt(i) == '<'
                || source.charAt(i) == '>') {
              // An empty result drops the entire inserted chunk, not just the bad character, so
              // pasting "a/b" inserts nothing.
              return "";
            }
          }
          return null;
        }
      };

  /**
   * Ignores the context and always reports the dark theme.
   */
  public static boolean isDarkTheme(Context context) {
    return true;
  }

  public static void startIapActivity(Activity activity) {
    Intent intent = new Intent(activity.getApplicationContext(), IAPActivity.class);
    activity.startActivity(intent);
  }

  /**
   * Writes each pin as its time in milliseconds, a comma and its kind, with pins joined by
   * semicolons. For example, pins at 1.5 s kind 2 and 3.25 s kind 0 give "1500,2;3250,0". An empty
   * list gives an empty string.
   */
  public static String serializePins(List<Pin> pinList) {

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < pinList.size(); i++) {
      if (i != 0) {
        sb.append(";");
      }
      Pin pin = pinList.get(i);
      // The int cast truncates toward zero, so a time of 1.2345 s is stored as 1234.
      sb.append(String.format("%d,%d", (int) (pin.getTime() * 1000), pin.kind));
    }

    return sb.toString();
  }

  /**
   * Call this before setContentView so the views are inflated with the theme. Both variants are
   * dark, and the navigation bar is tinted to match.
   */
  public static void applyTheme(Activity activity, boolean withActionBar) {
    if (withActionBar) {
      activity.setTheme(R.style.AppTheme_Dark);
    } else {
      activity.setTheme(R.style.AppTheme_Dark_NoActionBar);
    }
    activity
        .getWindow()
        .setNavigationBarColor(
            ContextCompat.getColor(activity, R.color.navigationBarColorDark));
  }

  /**
   * For temporary deletes, only three fixed base names qualify. Otherwise the base name must pass
   * FileNameUtils.isValidName.
   */
  private static boolean isDeletableFile(File fileToDelete, boolean isTempDelete) {
    String fileName;
    // Remove extension
    fileName = FileBaseNames.getBaseName(fileToDelete.getAbsolutePath());

    if (isTempDelete) {
      if (fileName.equals("temp")
          || fileName.equals("cut_recording_tempVR")
          || fileName.equals("recovery")) return true;
      else return false;
    } else {
      return FileNameUtils.isValidName(fileName);
    }
  }

  /**
   * Create a view-intent for a given url.
   *
   * @param url the url to launch.
   * @return the intent.
   */
  public static Intent createViewIntent(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // NO_HISTORY keeps the opened page out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
    // opens it in a task of its own on each launch.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NO_HISTORY
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    return intent;
  }

  /**
   * Returns false without touching the disk for null, missing or non-regular paths, and for names
   * that fail isDeletableFile. Otherwise it returns the result of File.delete.
   */
  public static boolean deleteFile(File fileToDelete, boolean isTempDelete) {

    if (fileToDelete == null || !fileToDelete.isFile() || !fileToDelete.exists()) return false;

    // Safely delete only if file name is right
    if (isDeletableFile(fileToDelete, isTempDelete)) {
      return fileToDelete.delete();
    } else {
      return false;
    }
  }

  /**
   * Applies the same checks as deleteFile, but only registers the deletion to run when the virtual
   * machine exits, so it reports no result.
   */
  public static void deleteFileOnExit(File fileToDelete, boolean isTempDelete) {

    if (fileToDelete == null || !fileToDelete.isFile() || !fileToDelete.exists()) return;

    // Safely delete only if file name is right
    if (isDeletableFile(fileToDelete, isTempDelete)) {
      fileToDelete.deleteOnExit();
    }
  }

  // Scales a size down by a factor chosen from its size range.
  public static int scaleDimension(int original) {

    // Division runs before multiplication, so remainders are dropped: 1920 gives 6*240=1440, 1000
    // gives 8*83=664, and 700 gives 9*46=414. Sizes below 600 are returned unchanged.
    if (original >= 1280) {
      return 6 * (original / 8);
    }
    else if (original >= 900) {
      return 8 * (original / 12);
    }
    else if (original >= 600) {
      return 9 * (original / 15);
    }

    return original;
  }

  public static Comparator<Record> getSortComparator(Context context) {

    Comparator<Record> comparator = null;

    // Settings are read again on every call, so the comparator always reflects the current
    // preferences.
    SettingsStore pref = new SettingsStore(context);
    int sort = pref.getSortMode();
    boolean pinFavorites = pref.isPinFavourites();
    boolean sortDescending = pref.isSortDescending();

    // Sort mode 1 picks date and 0 picks name; any other value, including unknown ones, picks
    // duration. The favourites and descending flags are passed through unchanged.
    if (sort == 1) comparator = new RecordDateComparator(pinFavorites, sortDescending);
    else if (sort == 0) comparator = new RecordNameComparator(pinFavorites, sortDescending);
    else comparator = new RecordDurationComparator(pinFavorites, sortDescending);

    return comparator;
  }

  /**
   * Precondition: the input must be non-empty, because charAt(0) on an empty string throws. For
   * example, "wear" gives "Wear".
   */
  public static String capitalize(String original) {
    return Character.toUpperCase(original.charAt(0)) + original.substring(1);
  }

  /**
   * Prefers the SIM's two-letter country, then the network's country when the phone type is not
   * CDMA. If neither is found or a telephony call throws, it falls back to the configured locale's
   * country.
   */
  private static String getCountryCode(Context context) {
    try {
      final TelephonyManager tm =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      final String simCountry = tm.getSimCountryIso();
      if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
        return simCountry.toUpperCase();
      } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        String networkCountry = tm.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
          return networkCountry.toUpperCase();
        }
      }
    } catch (Exception e) {
    }

    return context.getResources().getConfiguration().locale.getCountry();
  }

  /**
   * Returns false only when the detected country code exactly matches one of the three listed
   * codes.
   */
  public static boolean isRegionAllowed(Context context) {
    boolean isAllowed = true;

    String countryCode = getCountryCode(context);

    String[] disabledRegion = new String[] {"JP", "IR", "IQ"};

    for (String region : disabledRegion) {
      if (region.equals(countryCode)) {
        isAllowed = false;
        break;
      }
    }

    return isAllowed;
  }

  /**
   * The direction comes from the process's default locale, not from any view or configuration.
   */
  public static boolean isRtlLayout() {

    Locale locale = Locale.getDefault();
    int layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale);

    return (layoutDirection == View.LAYOUT_DIRECTION_RTL);
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // True only when an active network exists and is connected or connecting.
    return connectivityManager.getActiveNetworkInfo() != null
        && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
  }

  /**
   * Reads the container's duration metadata, which MediaMetadataRetriever gives in milliseconds.
   * It returns 0 when the file can't be opened, the value is missing or not a number, or the file
   * is null. The retriever is released in every case.
   */
  public static int getDuration(File file) {
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(file.getAbsolutePath());
        return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      } finally {
        retriever.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Accepts both "ms,kind" pairs and bare numbers; a bare number goes to the one-argument Pin
   * constructor. Null or empty input gives an empty list. A bad entry stops parsing but keeps the
   * pins read so far. The result is always sorted by time, so "3000,1;1500,2" gives pins at 1.5 s
   * and 3 s.
   */
  public static ArrayList<Pin> parsePins(String pinsStr) {

    ArrayList<Pin> pinList = new ArrayList<Pin>();

    if (pinsStr != null && !pinsStr.isEmpty()) {
      try {
        String split[] = pinsStr.split(";");
        for (String s : split) {
          String pinSplit[] = s.split(",");
          if (pinSplit.length == 2) {
            // A pair becomes a time in seconds (milliseconds divided by 1000) with 0 as the middle
            // argument.
            pinList.add(new Pin(Integer.parseInt(pinSplit[0]) / 1000.0f, 0, Integer.parseInt(pinSplit[1])));
          } else {
            pinList.add(new Pin(Integer.parseInt(s)));
          }
        }
      } catch (Exception e) {
      }
    }

    // sort
    Collections.sort(pinList, new PinComparator());

    return pinList;
  }

  /**
   * Returns true only when an existing regular file is actually deleted. If deletion fails and the
   * flag is set, it registers the file for deletion at exit but still returns false.
   */
  public static boolean forceDelete(File file, boolean deleteOnExitIfFailed) {
    boolean deleted = false;
    if (file != null && file.isFile() && file.exists()) {
      if (!file.exists() || file.delete()) {
        deleted = true;
      }
      if (!deleted && deleteOnExitIfFailed) {
        file.deleteOnExit();
      }
    }
    return deleted;
  }

  /**
   * Maps a background index to an icon: each index from 2 to 11 has its own icon, and every other
   * index, including 0 and 1, keeps the folder icon. The context is not used.
   */
  public static int getCategoryIconRes(int bgIndex, Context context) {

    int iconRes = R.drawable.ic_folder_24dp;

    switch (bgIndex) {
      case 11:
        iconRes = R.drawable.ic_business;
        break;
      case 2:
        iconRes = R.drawable.ic_care;
        break;
      case 3:
        iconRes = R.drawable.ic_college;
        break;
      case 4:
        iconRes = R.drawable.ic_phone_24dp;
        break;
      case 5:
        iconRes = R.drawable.ic_family;
        break;
      case 6:
        iconRes = R.drawable.ic_fitness;
        break;
      case 7:
        iconRes = R.drawable.ic_health;
        break;
      case 8:
        iconRes = R.drawable.ic_meeting;
        break;
      case 9:
        iconRes = R.drawable.ic_money;
        break;
      case 10:
        iconRes = R.drawable.ic_music;
        break;
    }

    return iconRes;
  }

  /**
   * A category is custom when it is not a selected built-in entry, its name is not "Wear" in any
   * letter case, and its name is not the localized call recordings name. These are the three
   * special branches of getCategoryIcon.
   */
  public static boolean isCustomCategory(Category category, Context context) {
    return !category.selected
        && !category.getName().equalsIgnoreCase("Wear")
        && !category.getName().equals(context.getString(R.string.call_recordings));
  }

  /**
   * Selected categories get the all-records, favourites or folder icon by their localized name.
   * Otherwise "Wear" and call recordings get fixed icons, and custom categories fall through to
   * getCategoryIconRes by background index.
   */
  public static int getCategoryIcon(Category category, Context context) {

    int iconRes = R.drawable.ic_folder_24dp;

    if (category.selected) {

      if (category.getName().equals(context.getResources().getString(R.string.all_record)))
        iconRes = R.drawable.ic_record_white;
      else if (category.getName().equals(context.getResources().getString(R.string.fav_records)))
        iconRes = R.drawable.ic_star_white;
      else iconRes = R.drawable.ic_folder_24dp;

    } else if (category.getName().equalsIgnoreCase("Wear")) {
      iconRes = R.drawable.ic_watch_24dp;
    } else if (category.getName().equals(context.getResources().getString(R.string.call_recordings))) {
      iconRes = R.drawable.ic_phone_24dp;
    } else {
      iconRes = getCategoryIconRes(category.getBackgroundIndex(), context);
    }
    return iconRes;
  }

  /**
   * With refresh false, a stored writable directory wins; with refresh true, it is skipped and the
   * default is recomputed. Because isStorageAvailable returns true, the fallback is the app's
   * external "Recordings" folder, which getExternalFilesDir returns as null when shared storage is
   * unavailable.
   */
  public static File getRecordingsDirectory(Context context, boolean refresh) {
    // First: try the stored directory (if any), unless a refresh is requested.
    if (!refresh) {
      File userDir = StorageLocator.getExternalDirectory(context);
      if (userDir != null && userDir.canWrite()) return userDir;
    }

    // Fall back to the default logic.
    File recordingsDirectory = null;

    if (isStorageAvailable()) {
      recordingsDirectory = getRecordingsFolder(context);
    } else {
      // Otherwise look for a writable external storage directory
      recordingsDirectory = findExternalRecordingsDir();
    }
    return recordingsDirectory;
  }

  public static boolean isStorageAvailable() {

    return true;
  }

  /**
   * From Android 11 on, recordings kept in shared storage must move into the app's own folder.
   */
  public static boolean requiresMigration() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  public static File getRecordingsFolder(Context context) {

    File recordingsDirectory = null;

    if (isStorageAvailable()) {
      // This is the app-specific "Recordings" folder under the external files directory.
      recordingsDirectory = context.getExternalFilesDir("Recordings");
    }

    return recordingsDirectory;
  }

  /**
   * Probes the candidate roots in order and returns a "VoiceRecorder" path under the first one
   * that exists, is a directory and is writable. The subfolder itself is not created here. Returns
   * null if no candidate qualifies.
   */
  public static File findExternalRecordingsDir() {
    File defaultRoot = Environment.getExternalStorageDirectory();
    String path = null;
    String defaultPath = null;
    if (defaultRoot != null) defaultPath = defaultRoot.getAbsolutePath();

    final String possibleExtdir[] = {
            defaultPath,
            defaultPath,
            defaultPath + "/external_sd",
            defaultPath + "/sd",
            "/sdcard2",
            "/mnt/emmc",
            "/mnt/sdcard-ext",
            "/mnt/external1",
            "/mnt/sdcard2",
            "/mnt/extSdCard",
            "/mnt/ext_card",
            "/mnt/extsd",
            "/mnt/external_sd",
            "/mnt/sdcard1",
    };

    int found = -1;

    for (int i = 0; i < possibleExtdir.length; i++) {
      path = possibleExtdir[i];
      if (path != null && !path.isEmpty()) {
        File file = new File(possibleExtdir[i]);
        if (file.exists() && file.isDirectory() && file.canWrite()) {
          found = i;
          break;
        }
      }
    }

    if (found != -1) {
      path = new File(possibleExtdir[found]).getAbsolutePath() + "/VoiceRecorder";
      return new File(path);
    }

    return null;
  }

  /**
   * Resolves a theme attribute to the resource it points to, or 0 if the current theme does not
   * set it. The TypedArray is recycled right after the single read.
   */
  public static int getThemeResourceId(Context context, int resId) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {resId});
    int attributeResourceId = a.getResourceId(0, 0);
    a.recycle();

    return attributeResourceId;
  }

  /**
   * Open the app store page to give a rate for current application.
   *
   * @param context Context.
   */
  public static void rateApp(Context context) {

    // Builds an app-store link and a web link from the package name. If no app handles the store
    // link, the ActivityNotFoundException switches to the web link.
    String url_market = String.format("%s%s", "market://details?id=", context.getPackageName());
    String url_web = String.format("%s%s", "http://play.google.com/store/apps/details?id=", context.getPackageName());

    switch (appStore) {
      case AMAZON:
        url_market = String.format("%s%s", "amzn://apps/android?p=", context.getPackageName());
        url_web = String.format("%s%s", "http://www.amazon.com/gp/mas/dl/android?p=", context.getPackageName());
        break;
      case SAMSUNG_STORE:
        url_market = String.format("%s%s", "samsungapps://ProductDetail/", context.getPackageName());
        url_web = String.format("%s%s", "http://www.samsungapps.com/appquery/appDetail.as?appId=", context.getPackageName());
        break;
      case HUAWEI:
        break;
      default:
        break; // GOOGLE_PLAY
    }

    try {
      context.startActivity(Utils.createViewIntent(url_market));
    } catch (android.content.ActivityNotFoundException anfe) {
      context.startActivity(Utils.createViewIntent(url_web));
    }
  }

  public enum AppStore {
    GOOGLE_PLAY,
    AMAZON,
    SAMSUNG_STORE,
    HUAWEI;
  }

  /**
   * Orders pins by ascending time; parsePins uses it to sort its result.
   */
  public static class PinComparator implements Comparator<Pin> {
    @Override
    public int compare(Pin o1, Pin o2) {
      return Float.compare(o1.getTime(), o2.getTime());
    }
  }

  private static class RecordDateComparator implements Comparator<Record> {

    boolean favoritesFirst, descending;

    public RecordDateComparator(boolean pinFavourites, boolean sortDescending) {
      this.favoritesFirst = pinFavourites;
      this.descending = sortDescending;
    }

    @Override
    public int compare(Record r1, Record r2) {
      long d1 = r1.getDate(), d2 = r2.getDate();

      // With favoritesFirst, a favourite always comes before a non-favourite whatever the
      // direction; the direction flag only orders records within the same group.
      if (favoritesFirst) {
        if (r1.favorite == r2.favorite) {
          // With descending set, older dates come first; with it clear, newer dates come first.
          return descending ? Long.compare(d1, d2) : Long.compare(d2, d1);
        } else {
          return r1.favorite ? -1 : 1;
        }
      } else {
        return descending ? Long.compare(d1, d2) : Long.compare(d2, d1);
      }
    }
  }

  public static class RecordDurationComparator implements Comparator<Record> {

    boolean favoritesFirst, descending;

    public RecordDurationComparator(boolean pinFavourites, boolean sortDescending) {
      this.favoritesFirst = pinFavourites;
      this.descending = sortDescending;
    }

    @Override
    public int compare(Record r1, Record r2) {
      // Precondition: getTimeText must hold a plain integer. Long.valueOf throws
      // NumberFormatException otherwise, and the exception escapes the sort.
      long t1 = Long.valueOf(r1.getTimeText());
      long t2 = Long.valueOf(r2.getTimeText());

      if (favoritesFirst) {
        if (r1.favorite == r2.favorite) {
          return descending ? Long.compare(t2, t1) : Long.compare(t1, t2);
        } else {
          return r1.favorite ? -1 : 1;
        }
      } else {
        return descending ? Long.compare(t2, t1) : Long.compare(t1, t2);
      }
    }
  }

  private static class RecordNameComparator implements Comparator<Record> {

    boolean favoritesFirst, descending;

    public RecordNameComparator(boolean pinFavourites, boolean sortDescending) {
      this.favoritesFirst = pinFavourites;
      this.descending = sortDescending;
    }

    @Override
    public int compare(Record r1, Record r2) {
      // Display names from FileNameUtils are compared ignoring case, so "b" and "B" sort as equal.
      String n1 = FileNameUtils.getDisplayName(r1.getFileName());
      String n2 = FileNameUtils.getDisplayName(r2.getFileName());

      if (favoritesFirst) {
        if (r1.favorite == r2.favorite) {
          return descending ? n2.compareToIgnoreCase(n1) : n1.compareToIgnoreCase(n2);
        } else {
          return r1.favorite ? -1 : 1;
        }
      } else {
        return descending ? n2.compareToIgnoreCase(n1) : n1.compareToIgnoreCase(n2);
      }
    }
  }

  public static class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
      super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      // The order matters: the base styling turns the underline on, and the next line turns it off
      // while keeping the link colour.
      super.updateDrawState(ds);
      ds.setUnderlineText(false);
    }
  }
  public static int dpToPx(float dp){

    // Uses the system display metrics, not a context's, and truncates the result: 10 dp at density
    // 1.5 gives 15 px, and at density 2.625 gives 26 px.
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
  }
  public static void applyMapTheme(Activity activity){
    activity.setTheme(R.style.MapTheme_Dark);
  }
  public static void applyPreferencesTheme(Activity activity){
    activity.setTheme(R.style.PreferencesTheme_Dark);
  }

  public static String sanitizeFileName(String name) {
    // Removes the same nine characters that fileNameFilter rejects, but keeps the rest, so "a/b:c"
    // becomes "abc".
    return name.replaceAll("[\\\\/:*?\"<>|]", "");
  }

}
