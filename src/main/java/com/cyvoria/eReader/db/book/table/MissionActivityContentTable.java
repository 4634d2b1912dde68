package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityContentTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivityContent";

    public static String _id = "_id";
    public static final String activity_url = "activity_url";
    public static final String book_list = "book_list";
    public static final String book_list_flag = "book_list_flag";
    public static final String button_action = "button_action";
    public static final String button_label = "button_label";
    public static final String conditions = "conditions";
    public static final String dataId = "dataId";
    public static final String description = "description";
    public static final String end_time = "end_time";
    public static final String image_pointer = "image_pointer";
    public static final String image_type = "image_type";
    public static final String name = "name";
    public static final String reply_status = "reply_status";
    public static final String start_time = "start_time";
    public static final String title = "title";
    public static final String type = "type";
    public static final String type_name = "type_name";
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
