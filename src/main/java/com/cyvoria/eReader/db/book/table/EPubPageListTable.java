package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class EPubPageListTable extends AbstractDBTable {
    public static final String TABLE_NAME = "EPubPageList";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String filePath = "filePath";
    public static final String sort = "sort";
    public static final String userId = "userId";

    public EPubPageListTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, EPubPageListTable.class);

        addAutoIncrement(_id);
        modifyColumnType(sort, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
