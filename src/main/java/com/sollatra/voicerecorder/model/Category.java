/*
 * Holds a named group of recordings with a color index, a background index and a public selection
 * flag. The parcel form carries the name, the two indexes and the flag, in one order shared by
 * writeToParcel and the Parcel constructor. It does not carry the record list, so a category
 * rebuilt from a parcel starts with an empty list.
 */
package com.sollatra.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Category implements Parcelable {

    private String name;
    /**
     * The constructors that take a list store the caller's list object itself, and getRecords
     * returns that same object, so changes made through either reference are seen by both.
     */
    private List<Record> records = new ArrayList<>();
    /**
     * The defaults 3 and 1 remain for every constructor except the one that takes explicit
     * indexes.
     */
    private int colorIndex = 3;
    private int backgroundIndex = 1;
    public boolean selected = false;

    public Category(Parcel in) {
        name = in.readString();
        colorIndex = in.readInt();
        backgroundIndex = in.readInt();
        selected = in.readInt() == 1;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category(List<Record> records, String name) {
        this.records = records;
        this.name = name;
    }

    public Category(String aCategoryName, int colorIdx, int bgIdx) {
        name = aCategoryName;
        colorIndex = colorIdx;
        backgroundIndex = bgIdx;
    }

    public Category(List<Record> records, String name, boolean selected) {
        this.records = records;
        this.name = name;
        this.selected = selected;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public List<Record> getRecords() {
        return records;
    }

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(colorIndex);
        dest.writeInt(backgroundIndex);
        dest.writeInt(selected ? 1 : 0);
    }

    public void setName(String aCategoryName) {
        name = aCategoryName;
    }

    public void setColorIndex(int colorIdx) {
        colorIndex = colorIdx;
    }

    public void setBackgroundIndex(int bgIdx) {
        backgroundIndex = bgIdx;
    }
}
