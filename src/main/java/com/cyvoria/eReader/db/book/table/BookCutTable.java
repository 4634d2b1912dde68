package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookCutTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookCut";

    public static String _id = "_id";
    public static final String BDId = "BDId";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String fileName = "fileName";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String note = "note";
    public static final String pageInChapter = "pageInChapter";
    public static final String pageNo = "pageNo";
    public static final String syncId = "syncId";
    public static final String userId = "userId";

    public BookCutTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookCutTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
