package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityAwardsTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivityAwards";

    public static String _id = "_id";
    public static final String dataId = "dataId";
    public static final String limitation = "limitation";
    public static final String points = "points";
    public static final String type = "type";
    public static final String type_name = "type_name";
    public static final String userId = "userId";

    public MissionActivityAwardsTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivityAwardsTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
