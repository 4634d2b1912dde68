package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class EPubInfoTable extends AbstractDBTable {
    public static final String TABLE_NAME = "EPubInfo";

    public static String _id = "_id";
    // the book information BookLogic saves, reads and deletes per user and book
    public static final String bookId = "bookId";
    public static final String cover = "cover";
    public static final String creator = "creator";
    public static final String date = "date";
    public static final String direction = "direction";
    public static final String isFX = "isFX";
    public static final String language = "language";
    public static final String orientation = "orientation";
    public static final String pathContents = "pathContents";
    public static final String title = "title";
    public static final String userId = "userId";
    public static final String version = "version";

    public EPubInfoTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, EPubInfoTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
