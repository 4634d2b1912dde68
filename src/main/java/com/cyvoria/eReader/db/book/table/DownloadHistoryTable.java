package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class DownloadHistoryTable extends AbstractDBTable {
    public static final String TABLE_NAME = "DownloadHistory";

    public static String _id = "_id";
    public static final String bookAuthor = "bookAuthor";
    public static final String bookCategory = "bookCategory";
    public static final String bookCategoryName = "bookCategoryName";
    public static final String bookCoverHuge = "bookCoverHuge";
    public static final String bookCoverLarage = "bookCoverLarage";
    public static final String bookCp = "bookCp";
    public static final String bookId = "bookId";
    public static final String bookName = "bookName";
    public static final String desc = "desc";
    public static final String downloadtime = "downloadtime";
    public static final String fixCategory = "fixCategory";
    public static final String fixCategoryName = "fixCategoryName";
    public static final String format = "format";
    public static final String is18X = "is18X";
    public static final String ISBN = "ISBN";
    public static final String userId = "userId";

    public DownloadHistoryTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, DownloadHistoryTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
