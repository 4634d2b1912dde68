package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookMaskTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookMask";

    public static String _id = "_id";
    public static final String availableTime = "availableTime";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String userId = "userId";

    public BookMaskTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookMaskTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
