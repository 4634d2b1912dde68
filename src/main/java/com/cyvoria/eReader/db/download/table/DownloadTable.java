package com.cyvoria.eReader.db.download.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class DownloadTable extends AbstractDBTable {
    public static final String TABLE_NAME = "download_info";

    public static String _id = "_id";
    public static final String thread_id = "thread_id";
    public static final String start_pos = "start_pos";
    public static final String end_pos = "end_pos";
    public static final String compelete_size = "compelete_size";
    public static final String url = "url";
    public static final String contentExtra = "contentExtra";

    public DownloadTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, DownloadTable.class);

        addAutoIncrement(_id);
        modifyColumnType(thread_id, "Integer");
        modifyColumnType(start_pos, "Integer");
        modifyColumnType(end_pos, "Integer");
        modifyColumnType(compelete_size, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
