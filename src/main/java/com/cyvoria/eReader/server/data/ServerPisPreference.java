package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PIS preference answer: its return code and the settings bundle. It travels as a Parcelable in
 * the GetPreference broadcast.
 */
public class ServerPisPreference implements Parcelable {
    public int returnCode;
    public ServerPreference preference;

    protected ServerPisPreference(Parcel in) {
        returnCode = in.readInt();
        preference = in.readParcelable(ServerPreference.class.getClassLoader());
    }

    public int getReturnCode() {
        return returnCode;
    }

    public ServerPreference getPreference() {
        return preference;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(returnCode);
        dest.writeParcelable(preference, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServerPisPreference> CREATOR = new Creator<ServerPisPreference>() {
        @Override
        public ServerPisPreference createFromParcel(Parcel in) {
            return new ServerPisPreference(in);
        }

        @Override
        public ServerPisPreference[] newArray(int size) {
            return new ServerPisPreference[size];
        }
    };
}
