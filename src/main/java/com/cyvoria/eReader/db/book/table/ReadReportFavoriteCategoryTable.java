package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ReadReportFavoriteCategoryTable extends AbstractDBTable {
    public static final String TABLE_NAME = "ReadReportFavoriteCategory";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String reportType = "reportType";
    public static final String userId = "userId";
    public static final String readTimeSec = "readTimeSec";

    public ReadReportFavoriteCategoryTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, ReadReportFavoriteCategoryTable.class);

        addAutoIncrement(_id);
        modifyColumnType(readTimeSec, "INTEGER", 0);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
