package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ItemDetailTable extends AbstractDBTable {
    public static final String TABLE_NAME = "ItemDetail";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String chapterId = "chapterId";
    public static final String fileName = "fileName";
    public static final String isDownloaded = "isDownloaded";
    public static final String itemId = "itemId";
    public static final String pageNo = "pageNo";
    public static final String progress = "progress";
    public static final String rank = "rank";
    public static final String urlFileName = "urlFileName";
    public static final String userId = "userId";

    public ItemDetailTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, ItemDetailTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(rank, "Integer");
        modifyColumnType(isDownloaded, "Integer");
        modifyColumnType(progress, "Real");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
