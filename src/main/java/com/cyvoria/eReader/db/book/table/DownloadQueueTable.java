package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class DownloadQueueTable extends AbstractDBTable {
    public static final String TABLE_NAME = "DownloadQueue";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String chapterId = "chapterId";
    public static final String fileName = "fileName";
    public static final String isDownloadAll = "isDownloadAll";
    public static final String itemId = "itemId";
    public static final String LastModifiedTime = "LastModifiedTime";
    public static final String logType = "logType";
    public static final String notes = "notes";
    public static final String pageNo = "pageNo";
    public static final String queueState = "queueState";
    public static final String queueType = "queueType";
    public static final String rank = "rank";
    public static final String urlFileName = "urlFileName";
    public static final String userId = "userId";

    public DownloadQueueTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, DownloadQueueTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(queueState, "Integer");
        modifyColumnType(queueType, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
