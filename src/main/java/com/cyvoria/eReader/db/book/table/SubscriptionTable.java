package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SubscriptionTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Subscription";

    public static String _id = "_id";
    public static final String article_id = "article_id";
    public static final String bookId = "bookId";
    public static final String bookISBN = "bookISBN";
    public static final String createDate = "createDate";
    public static final String originBookID = "originBookID";
    public static final String publishTime = "publishTime";
    public static final String syncId = "syncId";
    public static final String time = "time";
    public static final String type = "type";
    public static final String uniqueId = "uniqueId";
    public static final String userId = "userId";

    public SubscriptionTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, SubscriptionTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
