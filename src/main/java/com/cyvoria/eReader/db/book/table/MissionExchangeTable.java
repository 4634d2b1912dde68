package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionExchangeTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionExchange";

    public static String _id = "_id";
    public static final String dataId = "dataId";
    public static final String days = "days";
    public static final String end_time = "end_time";
    public static final String icon_image = "icon_image";
    public static final String main_title = "main_title";
    public static final String name = "name";
    public static final String pkg_id = "pkg_id";
    public static final String point = "point";
    public static final String point_id = "point_id";
    public static final String start_time = "start_time";
    public static final String sub_title = "sub_title";
    public static final String subname = "subname";
    public static final String userId = "userId";

    public MissionExchangeTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionExchangeTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
