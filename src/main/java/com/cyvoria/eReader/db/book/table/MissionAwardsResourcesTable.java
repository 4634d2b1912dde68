package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionAwardsResourcesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionAwardsResources";

    public static String _id = "_id";
    public static final String data_reply = "data_reply";
    public static final String dataId = "dataId";
    public static final String limitation = "limitation";
    public static final String points = "points";
    public static final String reply_status = "reply_status";
    public static final String serial_no = "serial_no";
    public static final String type = "type";
    public static final String type_name = "type_name";
    public static final String userId = "userId";

    public MissionAwardsResourcesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionAwardsResourcesTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
