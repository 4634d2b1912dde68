package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class AudioTrackTable extends AbstractDBTable {
    public static final String TABLE_NAME = "AudioTrack";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String content = "content";
    public static final String file_length = "file_length";
    public static final String id = "id";
    public static final String name = "name";
    public static final String packageId = "packageId";
    public static final String priority = "priority";
    public static final String product_id = "product_id";
    public static final String uniqueId = "uniqueId";
    public static final String url = "url";
    public static final String userId = "userId";

    public AudioTrackTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, AudioTrackTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
