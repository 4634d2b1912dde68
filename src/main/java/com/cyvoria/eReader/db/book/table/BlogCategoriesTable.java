package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BlogCategoriesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BlogCategories";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String categoryName = "categoryName";
    public static final String lastModified = "lastModified";
    public static final String listorder = "listorder";
    public static final String userId = "userId";

    public BlogCategoriesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BlogCategoriesTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
