package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CollectArticlesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CollectArticles";

    public static String _id = "_id";
    public static final String articleId = "articleId";
    public static final String bookId = "bookId";
    public static final String categoryId = "categoryId";
    public static final String chapter = "chapter";
    public static final String createTime = "createTime";
    public static final String downloadProgress = "downloadProgress";
    public static final String downloadState = "downloadState";
    public static final String isDownloaded = "isDownloaded";
    public static final String isDrawLine = "isDrawLine";
    public static final String isExtract = "isExtract";
    public static final String isRead = "isRead";
    public static final String isWaitDownload = "isWaitDownload";
    public static final String lastTime = "lastTime";
    public static final String logType = "logType";
    public static final String link = "link";
    public static final String pic = "pic";
    public static final String setting = "setting";
    public static final String sourceName = "sourceName";
    public static final String title = "title";
    public static final String type = "type";
    public static final String userId = "userId";

    public CollectArticlesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CollectArticlesTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(isRead, "Integer");
        modifyColumnType(downloadState, "Integer");
        modifyColumnType(downloadProgress, "Real");
        modifyColumnType(isDownloaded, "Integer");
        modifyColumnType(isExtract, "Integer");
        modifyColumnType(isWaitDownload, "Integer");
        modifyColumnType(isDrawLine, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
