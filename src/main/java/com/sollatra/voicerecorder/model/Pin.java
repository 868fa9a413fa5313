/*
 * Describes a marker at a time, in seconds, within a recording, with an index, a kind number and a
 * pressed flag. Parcelling carries index, time and kind in one fixed order, shared by
 * writeToParcel and the Parcel constructor. The pressed flag is not carried, so a rebuilt pin
 * starts with it false.
 */
package com.sollatra.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Pin implements Parcelable, Cloneable {
    public int index = 0;
    private float time;
    public int kind;
    private boolean pressed = false;


    public Pin(int index, float aTime) {
        this.index = index;
        time = aTime;
        kind = 1;
    }

    @Override
    public Pin clone() {
        try {
            return (Pin) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("Something impossible just happened");
        }
    }

    protected Pin(Parcel in) {
        index = in.readInt();
        time = in.readFloat();
        kind = in.readInt();
    }

    public static final Creator<Pin> CREATOR = new Creator<Pin>() {
        @Override
        public Pin createFromParcel(Parcel in) {
            return new Pin(in);
        }

        @Override
        public Pin[] newArray(int size) {
            return new Pin[size];
        }
    };

    /**
     * The index stays 0 here, and kind is set to 1 as in the two-argument constructor.
     */
    public Pin(float time) {
        this.time = time;
        kind = 1;
    }

    public Pin(float time, int index, int kind) {
        this.time = time;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeFloat(time);
        dest.writeInt(kind);
    }

    /**
     * The cast drops the fraction toward zero, so a time of 12.9 gives 12.
     */
    public int getSeconds() {
        return (int) time;
    }

    public float getTime() {
        return time;
    }

    /**
     * Touch state of a drawn pin; not parcelled.
     */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * The label drawn at a pin of the given kind: the kind number as text.
     */
    public static String tagLabel(int kind) {
        return String.valueOf(kind);
    }
}
