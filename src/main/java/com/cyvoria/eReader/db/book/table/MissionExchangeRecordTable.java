package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionExchangeRecordTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionExchangeRecord";

    public static String _id = "_id";
    public static final String created = "created";
    public static final String dataId = "dataId";
    public static final String item_name = "item_name";
    public static final String point = "point";
    public static final String recordType = "recordType";
    public static final String userId = "userId";

    public MissionExchangeRecordTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionExchangeRecordTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
