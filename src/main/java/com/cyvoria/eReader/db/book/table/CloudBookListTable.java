package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CloudBookListTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CloudBookList";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String bookIsTrial = "bookIsTrial";
    public static final String CBLId = "CBLId";
    public static final String rank = "rank";
    public static final String userId = "userId";

    public CloudBookListTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CloudBookListTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
