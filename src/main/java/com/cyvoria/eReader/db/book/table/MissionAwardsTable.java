package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionAwardsTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionAwards";

    public static String _id = "_id";
    public static final String action_pointer = "action_pointer";
    public static final String action_type = "action_type";
    public static final String button_label = "button_label";
    public static final String dataId = "dataId";
    public static final String description = "description";
    public static final String expiration = "expiration";
    public static final String figure_label = "figure_label";
    public static final String image_pointer = "image_pointer";
    public static final String image_type = "image_type";
    public static final String info_name = "info_name";
    public static final String name = "name";
    public static final String notice = "notice";
    public static final String read = "read";
    public static final String resources = "resources";
    public static final String slogan = "slogan";
    public static final String title = "title";
    public static final String type = "type";
    public static final String userId = "userId";

    public MissionAwardsTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionAwardsTable.class);

        addAutoIncrement(_id);
        modifyColumnType(read, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
