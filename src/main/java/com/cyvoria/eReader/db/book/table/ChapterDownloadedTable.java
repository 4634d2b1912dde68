package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ChapterDownloadedTable extends AbstractDBTable {
    public static final String TABLE_NAME = "ChapterDownloaded";

    public static String _id = "_id";
    public static final String BDId = "BDId";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String chapterId = "chapterId";
    public static final String isDownloaded = "isDownloaded";
    public static final String recommendId = "recommendId";
    public static final String userId = "userId";

    public ChapterDownloadedTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, ChapterDownloadedTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(isDownloaded, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
