package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionActivityDownloadListTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionActivityDownloadListTable";

    public static String _id = "_id";
    public static final String big_image = "big_image";
    public static final String book_type = "book_type";
    public static final String coverImage = "coverImage";
    public static final String dataId = "dataId";
    public static final String isClicked = "isClicked";
    public static final String productId = "productId";
    public static final String productName = "productName";
    public static final String userId = "userId";

    public MissionActivityDownloadListTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionActivityDownloadListTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
