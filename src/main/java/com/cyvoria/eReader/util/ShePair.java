package com.cyvoria.eReader.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two strings kept together: an id and its name or value. Callers read the fields of a raw ShePair
 * as Strings, and also name type arguments (ShePair&lt;String, Integer&gt;); the fields stay Strings.
 * Parcelable, since shelf fragments keep their category and package pairs in their arguments.
 */
public class ShePair<F, S> implements Parcelable {
    public String first;
    public String second;

    public ShePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
    }

    public static final Creator<ShePair> CREATOR = new Creator<ShePair>() {
        @Override
        public ShePair createFromParcel(Parcel in) {
            return new ShePair(in.readString(), in.readString());
        }

        @Override
        public ShePair[] newArray(int size) {
            return new ShePair[size];
        }
    };
}
