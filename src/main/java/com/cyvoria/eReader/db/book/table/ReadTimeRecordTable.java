package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadTimeRecordTable extends AbstractDBTable {
    public static final String TABLE_NAME = "ReadTimeRecord";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String endTime = "endTime";
    public static final String readTime = "readTime";
    public static final String startTime = "startTime";
    public static final String userId = "userId";

    public ReadTimeRecordTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, ReadTimeRecordTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
