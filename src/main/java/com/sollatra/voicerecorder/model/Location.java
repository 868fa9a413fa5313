package com.sollatra.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a recording was made. name is what the database stores; address is what is shown, and
 * both start as the same text. A location at 0, 0 counts as no location.
 */
public class Location implements Parcelable {
    public String name;
    public String address;
    public double latitude;
    public double longitude;

    /**
     * No location.
     */
    public Location() {
        this("", 0, 0);
    }

    public Location(String name, double longitude, double latitude) {
        this.name = name;
        this.address = name;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    protected Location(Parcel in) {
        name = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
