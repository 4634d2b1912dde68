package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadReportFavoriteBookTable extends AbstractDBTable {
    public static final String TABLE_NAME = "ReadReportFavoriteBook";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String reportType = "reportType";
    public static final String userId = "userId";

    public ReadReportFavoriteBookTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, ReadReportFavoriteBookTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
