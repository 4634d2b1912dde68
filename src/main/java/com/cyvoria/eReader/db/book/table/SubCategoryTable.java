package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SubCategoryTable extends AbstractDBTable {
    public static final String TABLE_NAME = "SubCategory";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String subCategoryId = "subCategoryId";
    public static final String subCategoryName = "subCategoryName";
    public static final String userId = "userId";

    public SubCategoryTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, SubCategoryTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
