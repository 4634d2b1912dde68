package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookDownloadedTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookDownloaded";

    public static String _id = "_id";
    public static final String accumulationRate = "accumulationRate";
    public static final String available = "available";
    public static final String BDId = "BDId";
    public static final String bookId = "bookId";
    public static final String bookIsTrial = "bookIsTrial";
    public static final String categoryId = "categoryId";
    public static final String chapter = "chapter";
    public static final String customCategoryId = "customCategoryId";
    public static final String downloadProgress = "downloadProgress";
    public static final String downloadState = "downloadState";
    public static final String downloadTime = "downloadTime";
    public static final String downloadType = "downloadType";
    public static final String encryption = "encryption";
    public static final String encryptionVersion = "encryptionVersion";
    public static final String fileSize = "fileSize";
    public static final String format = "format";
    public static final String isBookReady = "isBookReady";
    public static final String isDownloaded = "isDownloaded";
    public static final String isModified = "isModified";
    public static final String isStreaming = "isStreaming";
    public static final String isWarning = "isWarning";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String lastReadTime = "lastReadTime";
    public static final String monthActivity = "monthActivity";
    public static final String offsetX = "offsetX";
    public static final String offsetY = "offsetY";
    public static final String orderType = "orderType";
    public static final String orientation = "orientation";
    public static final String pageNo = "pageNo";
    public static final String password = "password";
    public static final String rate = "rate";
    public static final String scaleRatio = "scaleRatio";
    public static final String scaleRatioLock = "scaleRatioLock";
    public static final String syncId = "syncId";
    public static final String totalReadTime = "totalReadTime";
    public static final String userId = "userId";

    public BookDownloadedTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookDownloadedTable.class);

        addAutoIncrement(_id);
        modifyColumnType(downloadState, "Integer");
        modifyColumnType(downloadType, "Integer");
        modifyColumnType(downloadProgress, "Real");
        modifyColumnType(fileSize, "Integer");
        modifyColumnType(isWarning, "Integer");
        modifyColumnType(isStreaming, "Integer");
        modifyColumnType(rate, "Real");
        modifyColumnType(accumulationRate, "Real");
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(isModified, "Integer");
        modifyColumnType(scaleRatio, "Real");
        modifyColumnType(offsetX, "Real");
        modifyColumnType(offsetY, "Real");
        modifyColumnType(isBookReady, "Integer");
        modifyColumnType(isDownloaded, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
