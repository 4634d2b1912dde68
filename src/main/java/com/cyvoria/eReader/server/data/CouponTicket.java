package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to a coupon ticket exchange: the result and the package the ticket opens. It travels as
 * a Parcelable in the GetCouponTicket broadcast.
 */
public class CouponTicket implements Parcelable {
    public String resultCode;
    public String resultMessage;
    public String pkg_id;

    protected CouponTicket(Parcel in) {
        resultCode = in.readString();
        resultMessage = in.readString();
        pkg_id = in.readString();
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getPkg_id() {
        return pkg_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resultCode);
        dest.writeString(resultMessage);
        dest.writeString(pkg_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CouponTicket> CREATOR = new Creator<CouponTicket>() {
        @Override
        public CouponTicket createFromParcel(Parcel in) {
            return new CouponTicket(in);
        }

        @Override
        public CouponTicket[] newArray(int size) {
            return new CouponTicket[size];
        }
    };
}
