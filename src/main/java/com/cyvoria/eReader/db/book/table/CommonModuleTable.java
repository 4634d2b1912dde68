package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CommonModuleTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CommonModule";

    public static String _id = "_id";
    public static final String cat_id = "cat_id";
    public static final String hasSecondLayer = "hasSecondLayer";
    public static final String isBookOnly = "isBookOnly";
    public static final String name = "name";
    public static final String packageId = "packageId";
    public static final String priority = "priority";
    public static final String userId = "userId";

    public CommonModuleTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CommonModuleTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
