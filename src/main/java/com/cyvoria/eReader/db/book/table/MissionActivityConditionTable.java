package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityConditionTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivityCondition";

    public static String _id = "_id";
    public static final String book_list = "book_list";
    public static final String book_type = "book_type";
    public static final String cost = "cost";
    public static final String dataId = "dataId";
    public static final String name = "name";
    public static final String rent_status = "rent_status";
    public static final String sign_in_times = "sign_in_times";
    public static final String type = "type";
    public static final String userId = "userId";

    public MissionActivityConditionTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivityConditionTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
