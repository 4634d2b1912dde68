package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CommonModuleDataTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CommonModuleData";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String packageId = "packageId";
    public static final String priority = "priority";
    public static final String userId = "userId";

    public CommonModuleDataTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CommonModuleDataTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
