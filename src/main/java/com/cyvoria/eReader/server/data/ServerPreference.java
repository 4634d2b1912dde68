/*
 * Holds settings sent by the server and carries them between Android components as a Parcelable.
 * The only constructor takes a Parcel, and CREATOR calls it to rebuild an instance; writeToParcel
 * flattens the same fields back out. Between them, these two methods define the binary layout, so
 * the fields must be listed in matching order on both sides. The class has no setters, so an
 * instance keeps the values it was built with. Apart from describeContents, every public method
 * returns one field unchanged, with no validation and no default other than tts starting false.
 */
package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerPreference implements Parcelable {
    /**
     * min and latest travel as plain floats, and nothing here compares them, so any ordering
     * between them is left to callers.
     */
    private float min, latest;
    private boolean tts = false,externalLink, jsa;
    /**
     * Strings can be null, because Parcel.writeString and readString carry null through unchanged;
     * callers of these getters must handle that case.
     */
    private String introvid, password,storeurl,saleurl,devicelimiturl,faqurl,searchurl,termsurl;
    private String notification_day,notification_link,notification_version,notification_word,notification_pushword;
    private String noti_dia_version;
    /**
     * Stored as raw longs; this class reads no clock and never checks that the start comes before
     * the end.
     */
    private long noti_dia_starttime,noti_dia_endtime;
    private String noti_dia_pushtitle,noti_dia_pushnote;
    private int noti_dia_pushclick;
    private String noti_dia_dialog_note_user,noti_dia_dialog_note_guest;
    private int noti_dia_dialog_click,noti_dia_mission_click;
    private String noti_dia_dialog_url,noti_dia_dialog_note_login;
    private String ar_booklist;
    private int dl_history_size;//下載紀錄筆數設定
    private int privacy_declarant;
    private String setting_company_name;

    /**
     * A Parcel has no field names, so the strings, longs and ints here are read in exactly the
     * order writeToParcel writes them. Inserting, removing or reordering a single read shifts
     * every later value into the wrong field.
     */
    protected ServerPreference( Parcel in ) {
        min = in.readFloat();
        latest = in.readFloat();
        tts = in.readByte() != 0;
        externalLink = in.readByte() != 0;
        jsa = in.readByte() != 0;
        introvid = in.readString();
        password = in.readString();
        storeurl = in.readString();
        saleurl = in.readString();
        devicelimiturl = in.readString();
        faqurl = in.readString();
        searchurl = in.readString();
        termsurl = in.readString();
        notification_day = in.readString();
        notification_link = in.readString();
        notification_version = in.readString();
        notification_word = in.readString();
        notification_pushword = in.readString();
        noti_dia_version = in.readString();
        noti_dia_starttime = in.readLong();
        noti_dia_endtime = in.readLong();
        noti_dia_pushtitle = in.readString();
        noti_dia_pushnote = in.readString();
        noti_dia_pushclick = in.readInt();
        noti_dia_dialog_note_user = in.readString();
        noti_dia_dialog_note_guest = in.readString();
        noti_dia_dialog_click = in.readInt();
        noti_dia_mission_click = in.readInt();
        // note_login is read before dialog_url, which is the reverse of their declaration order
        // but matches the write order below; keep the two lists in step when editing.
        noti_dia_dialog_note_login = in.readString();
        noti_dia_dialog_url = in.readString();
        ar_booklist = in.readString();
        dl_history_size = in.readInt();
        privacy_declarant = in.readInt();
        setting_company_name = in.readString();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeFloat( min );
        dest.writeFloat( latest );
        dest.writeInt( tts ? 1 : 0 );
        dest.writeInt( externalLink ? 1 : 0 );
        dest.writeInt( jsa ? 1 : 0 );
        dest.writeString( introvid );
        dest.writeString( password );
        dest.writeString( storeurl );
        dest.writeString( saleurl );
        dest.writeString( devicelimiturl );
        dest.writeString( faqurl );
        dest.writeString( searchurl );
        dest.writeString( termsurl );
        dest.writeString( notification_day );
        dest.writeString( notification_link );
        dest.writeString( notification_version );
        dest.writeString( notification_word );
        dest.writeString( notification_pushword );
        dest.writeString( noti_dia_version );
        dest.writeLong( noti_dia_starttime );
        dest.writeLong( noti_dia_endtime );
        dest.writeString( noti_dia_pushtitle );
        dest.writeString( noti_dia_pushnote );
        dest.writeInt( noti_dia_pushclick );
        dest.writeString( noti_dia_dialog_note_user );
        dest.writeString( noti_dia_dialog_note_guest );
        dest.writeInt( noti_dia_dialog_click );
        dest.writeInt( noti_dia_mission_click );
        dest.writeString( noti_dia_dialog_note_login );
        dest.writeString( noti_dia_dialog_url );
        dest.writeString( ar_booklist );
        dest.writeInt( dl_history_size );
        dest.writeInt( privacy_declarant );
        dest.writeString( setting_company_name );
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor, so the flattened contents need no
        // special marker.
        return 0;
    }

    /**
     * Android finds this static field by name when it unparcels the object. createFromParcel hands
     * all reading to the constructor, and newArray returns an array of nulls of the requested
     * size.
     */
    public static final Creator<ServerPreference> CREATOR = new Creator<ServerPreference>() {
        @Override
        public ServerPreference createFromParcel( Parcel in ) {
            return new ServerPreference( in );
        }

        @Override
        public ServerPreference[] newArray( int size ) {
            return new ServerPreference[size];
        }
    };

    /**
     * Returned exactly as parceled; no range check is applied on read.
     */
    public float getMin() {
        return min;
    }



    public float getLatest() {
        return latest;
    }

    public boolean isTts() {
        return tts;
    }

    public boolean isExternalLink() {
        return externalLink;
    }

    public boolean isJsa() {
        return jsa;
    }

    public String getIntrovid() {
        return introvid;
    }

    public String getPassword() {
        return password;
    }

    public String getStoreurl() {
        return storeurl;
    }

    public String getSaleurl() {
        return saleurl;
    }

    public String getDevicelimiturl() {
        return devicelimiturl;
    }

    public String getSearchurl() {
        return searchurl;
    }

    public String getTermsurl() {
        return termsurl;
    }

    public String getNotificationDay() {
        return notification_day;
    }

    public String getNotificationLink() {
        return notification_link;
    }

    public String getNotificationVersion() {
        return notification_version;
    }

    public String getNotificationWord() {
        return notification_word;
    }

    public String getNotificationPushword() {
        return notification_pushword;
    }

    public String getNoti_dia_version() {
        return noti_dia_version;
    }

    public long getNoti_dia_starttime() {
        return noti_dia_starttime;
    }

    public long getNoti_dia_endtime() {
        return noti_dia_endtime;
    }

    public String getNoti_dia_pushtitle() {
        return noti_dia_pushtitle;
    }

    public String getNoti_dia_pushnote() {
        return noti_dia_pushnote;
    }

    public int getNoti_dia_pushclick() {
        return noti_dia_pushclick;
    }

    public String getNoti_dia_dialog_note_user() {
        return noti_dia_dialog_note_user;
    }

    public String getNoti_dia_dialog_note_guest() {
        return noti_dia_dialog_note_guest;
    }

    public int getNoti_dia_dialog_click() {
        return noti_dia_dialog_click;
    }

    public int getNoti_dia_mission_click() {
        return noti_dia_mission_click;
    }

    public String getNoti_dia_dialog_url() {
        return noti_dia_dialog_url;
    }

    public String getNoti_dia_dialog_note_login() {
        return noti_dia_dialog_note_login;
    }

    public String getFaqUrl() {
        return faqurl;
    }

    public String getArBookList() {
        return ar_booklist;
    }

    /**
     * Returned as received; zero or negative values are not rejected here, so consumers decide how
     * to treat them.
     */
    public int getDlHistorySize() {
        return dl_history_size;
    }

    public int getPrivacyDeclarant() {
        return privacy_declarant;
    }

    public String getSettingCompanyName() {
        return setting_company_name;
    }
}
