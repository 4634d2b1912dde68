package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SyncDeletedNoteTable extends AbstractDBTable {
    public static final String TABLE_NAME = "SyncDeletedNote";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String syncId = "syncId";
    public static final String type = "type";
    public static final String userId = "userId";

    public SyncDeletedNoteTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, SyncDeletedNoteTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
