package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookLimitationTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookLimitation";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String page = "page";
    public static final String pageNo = "pageNo";
    public static final String userId = "userId";

    public BookLimitationTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookLimitationTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
