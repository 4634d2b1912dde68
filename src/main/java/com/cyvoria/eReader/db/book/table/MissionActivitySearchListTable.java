package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivitySearchListTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivitySearchListTable";

    public static String _id = "_id";
    public static final String dataId = "dataId";
    public static final String userId = "userId";

    public MissionActivitySearchListTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivitySearchListTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
