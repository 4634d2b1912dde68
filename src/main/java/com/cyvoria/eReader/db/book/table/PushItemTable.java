package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class PushItemTable extends AbstractDBTable {
    public static final String TABLE_NAME = "PushItem";

    public static String _id = "_id";
    public static final String content = "content";
    public static final String data = "data";
    public static final String isread = "isread";
    public static final String isreceived = "isreceived";
    public static final String isVisible = "isVisible";
    public static final String packageId = "packageId";
    public static final String push_time = "push_time";
    public static final String pushId = "pushId";
    public static final String receive_time = "receive_time";
    public static final String time = "time";
    public static final String title = "title";
    public static final String type = "type";
    public static final String userId = "userId";

    public PushItemTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, PushItemTable.class);

        addAutoIncrement(_id);
        modifyColumnType(isreceived, "Integer");
        // A new message is unread (the unread count reads isread = 0) until it is opened.
        modifyColumnType(isread, "Integer", 0);
        // A message shows in the list until the user deletes it.
        modifyColumnType(isVisible, "Integer", 1);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
