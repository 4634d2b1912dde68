package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CustomCategoriesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CustomCategories";

    public static String _id = "_id";
    public static final String categorySourceType = "categorySourceType";
    public static final String categoryType = "categoryType";
    public static final String customCategoryId = "customCategoryId";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String maxId = "maxId";
    public static final String name = "name";
    public static final String packageId = "packageId";
    public static final String rank = "rank";
    public static final String time = "time";
    public static final String userId = "userId";

    public CustomCategoriesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CustomCategoriesTable.class);

        addAutoIncrement(_id);
        modifyColumnType(rank, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
