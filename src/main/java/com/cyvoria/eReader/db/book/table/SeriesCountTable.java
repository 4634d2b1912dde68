package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SeriesCountTable extends AbstractDBTable {
    public static final String TABLE_NAME = "SeriesCount";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String bookVersion = "bookVersion";
    public static final String count = "count";
    public static final String seriesCount = "seriesCount";
    public static final String userId = "userId";

    public SeriesCountTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, SeriesCountTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
