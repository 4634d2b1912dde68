package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityConditionTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivityCondition";

    public static String _id = "_id";

    public MissionActivityConditionTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivityConditionTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
