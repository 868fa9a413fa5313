/*
 * Holds the metadata of one recording: file name, path, folder, storage, size, date, duration
 * text, media id, note, rating, bookmarks and an optional location. Instances come from the value
 * constructors or from a parcel. writeToParcel and the Parcel constructor must keep the same field
 * order, ending with the location. Static helpers turn a color index into a color or drawable
 * resource, and format dates and stored marker lists for display.
 */
package com.sollatra.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollatra.voicerecorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * title, colorIndex, enabled, starred, playable, marked and dirty are not parcelled. A record
 * rebuilt from a parcel has their field defaults, such as colorIndex 3 and enabled true.
 */
public class Record implements Parcelable {
    private String fileName;
    private String title;
    private long date;
    private String timeText;
    public String storage = "";
    private String path;
    private int colorIndex = 3;
    /**
     * Stays -1 when the path-and-date-text constructor is used.
     */
    private long audioId = -1L;
    private String folder;
    private long size;
    public String note;
    public boolean enabled = true;
    public boolean favorite = false;
    public boolean starred = false;
    public boolean playable = true;
    /**
     * hasLocation and getLocationName treat a null location and one whose isValid returns false in
     * the same way.
     */
    public Location

            location;
    private boolean marked;
    public boolean current = false;
    boolean dirty = false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Record(String path, long audioId) {
        this.audioId = audioId;
        this.path = path;
    }

    public Record(Parcel in) {
        fileName = in.readString();
        timeText = in.readString();
        path = in.readString();
        folder = in.readString();
        storage = in.readString();
        bookmarks = in.readString();
        note = in.readString();
        date = in.readLong();
        audioId = in.readLong();
        size = in.readLong();
        favorite = in.readInt() == 1;
        rating = in.readInt();
        current = in.readInt() == 1;
        location = in.readParcelable(Location.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    /**
     * The array holds twelve entries, so index must be 0 to 11 or an
     * ArrayIndexOutOfBoundsException is thrown. The default colorIndex of 3 selects
     * circlePinkColor.
     */
    public static int getCircleColorRes(int index) {
        int circleColorRes[] = {
                R.color.circleOrangeColor,
                R.color.circleDeepOrangeColor,
                R.color.circleRedColor,
                R.color.circlePinkColor,
                R.color.circleBlueColor,
                R.color.circleIndigoColor,
                R.color.circleLimeColor,
                R.color.circleGreenColor,
                R.color.circleTealColor,
                R.color.circleBlueGreyColor,
                R.color.circleGreyColor,
                R.color.circleBrownColor,
        };
        return circleColorRes[index];
    }

    /**
     * Lists the same twelve colors in the same order as getCircleColorRes, so one index gives a
     * matching circle color and section background.
     */
    public static int getSectionBackgroundRes(int index) {
        int sectionBGRes[] = {
                R.drawable.section_background_orange,
                R.drawable.section_background_deep_orange,
                R.drawable.section_background_red,
                R.drawable.section_background_pink,
                R.drawable.section_background_blue,
                R.drawable.section_background_indigo,
                R.drawable.section_background_lime,
                R.drawable.section_background_green,
                R.drawable.section_background_teal,
                R.drawable.section_background_blue_grey,
                R.drawable.section_background_grey,
                R.drawable.section_background_brown,
        };
        return sectionBGRes[index];
    }

    public String bookmarks;
    public int rating = -1;

    public Record(String path, String dateText) {
        this.path = path;
        fileName = new File(path).getName();
        try {
            // Parses with the default locale and the same pattern that getDateText and formatDate
            // use for output, so their text reads back to local midnight of that day. Any parse
            // failure, including null text, is caught, and date stays 0.
            date = new SimpleDateFormat("EEE., d MMM yyyy").parse(dateText).getTime();
        } catch (Exception e) {
        }
    }

    public Record(String fileName, long date, String timeText, String path, String folder, long size, long audioId) {
        this.fileName = fileName;
        this.date = date;
        this.timeText = timeText;
        this.path = path;
        this.folder = folder;
        this.audioId = audioId;
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(timeText);
        dest.writeString(path);
        dest.writeString(folder);
        dest.writeString(storage);
        dest.writeString(bookmarks);
        dest.writeString(note);
        dest.writeLong(date);
        dest.writeLong(audioId);
        dest.writeLong(size);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(rating);
        dest.writeInt(current ? 1 : 0);
        dest.writeParcelable(location, flags);
    }

    public long getAudioId() {
        return audioId;
    }

    public String getPath() {
        return path;
    }

    public long getDate() {
        return date;
    }

    public int getTimeMillis() {
        // Returns the number held in timeText. It throws NumberFormatException when timeText is
        // null, as after the path-and-date-text constructor, or when the value is outside the int
        // range.
        return Integer.parseInt(timeText);
    }

    public String getStorage() {
        return storage;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getFolder() {
        return folder;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public boolean hasLocation() {
        return location != null && location.isValid();
    }

    public boolean hasNote() {
        return note != null && !note.isEmpty();
    }

    public boolean isStarred() {
        return starred;
    }

    public String getDateText() {
        Date dateValue = new Date(date);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE., d MMM yyyy");
        return formatter.format(dateValue);
    }

    public static String formatDate(long dateValue) {
        Date aDate = new Date(dateValue);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE., d MMM yyyy");
        return formatter.format(aDate);
    }

    /**
     * markers is a ';'-separated list of seconds. An entry "ms,kind", as Utils.serializePins writes
     * it, counts its milliseconds. The result is mm:ss values, sorted as text and joined by spaces,
     * so "75;5000,1" gives "00:05 01:15". Minutes do not roll into hours, so 3700 gives "61:40". A part that is not a
     * number, including an empty one, throws NumberFormatException.
     */
    public static String formatMarkerTimes(String markers) {
        StringBuilder markerTimes = new StringBuilder();
        if (markers == null || markers.isEmpty()) {
            return "-"; // dash
        } else {
            List times = new ArrayList();
            for (String time : markers.split(";")) {
                String[] components = time.split(",");
                int timeValue = 0;
                // Two parts means the "ms,kind" form, so "5000,1" gives 5000 / 1000 = 5 seconds.
                // The integer division drops any leftover milliseconds.
                if (components.length == 2) {
                    timeValue = Integer.parseInt(components[0]) / 1000;
                } else {
                    timeValue = Integer.parseInt(time);
                }
                // 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15, so "01:15".
                times.add(String.format("%02d:%02d", timeValue / 60, timeValue % 60));
            }
            // Text order matches time order only while minutes have two digits, so "100:00" sorts
            // before "61:40".
            Collections.sort(times);
            for (String time : (List<String>) times) {
                markerTimes.append(time).append(" ");
            }
            // Cuts the space left after the last value. If splitting finds no parts, as for ";",
            // the builder is empty and substring throws StringIndexOutOfBoundsException.
            return markerTimes.substring(0, markerTimes.length() - 1);
        }
    }

    public boolean isOnGoogleDrive() {
        // Compares the storage text exactly, so the default "" gives false.
        return storage.equals("Google Drive");
    }

    public String getLocationName() {
        if (location == null || !location.isValid()) {
            return "";
        }
        // A valid location with an empty address reads "Unknown", while a missing or invalid
        // location gives "".
        return location.address.isEmpty() ? "Unknown" : location.address;
    }

    public void setStarred(boolean star) {
        starred = star;
    }

    public void setColorIndex(int aColorIndex) {
        colorIndex = aColorIndex;
    }

    public void setCurrent(String aPath) {
        // True only when aPath equals this record's path, so null always gives false.
        current = aPath != null && aPath.equals(path);
    }

    public void setTimeText(long seconds) {
        // Stores the decimal text of the value, which getTimeMillis reads back with parseInt.
        timeText = "" + seconds;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
