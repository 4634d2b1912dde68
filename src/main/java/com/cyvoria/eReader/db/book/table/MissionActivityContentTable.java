package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityContentTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivityContent";

    public static String _id = "_id";
    public static final String dataId = "dataId";
    public static final String userId = "userId";

    public MissionActivityContentTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivityContentTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
