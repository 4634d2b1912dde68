package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivity";

    public static String _id = "_id";
    public static final String awards = "awards";
    public static final String dataId = "dataId";
    public static final String end = "end";
    public static final String end_time = "end_time";
    public static final String image_pointer = "image_pointer";
    public static final String image_type = "image_type";
    public static final String name = "name";
    public static final String priority = "priority";
    public static final String read = "read";
    public static final String start_time = "start_time";
    public static final String title = "title";
    public static final String type = "type";
    public static final String userId = "userId";

    public MissionActivityTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivityTable.class);

        addAutoIncrement(_id);
        modifyColumnType(read, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
