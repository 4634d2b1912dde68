package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CategoriesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Categories";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String categoryName = "categoryName";
    public static final String categoryType = "categoryType";
    public static final String rank = "rank";
    public static final String selectedTimes = "selectedTimes";
    public static final String userId = "userId";

    public CategoriesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CategoriesTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
