package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class LogTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Log";

    public static String _id = "_id";
    public static final String articleAuthor = "articleAuthor";
    public static final String articleId = "articleId";
    public static final String articleLink = "articleLink";
    public static final String articleSource = "articleSource";
    public static final String articleType = "articleType";
    public static final String bookId = "bookId";
    public static final String bookShelfType = "bookShelfType";
    public static final String categoryId = "categoryId";
    public static final String chapter = "chapter";
    public static final String device = "device";
    public static final String endTime = "endTime";
    public static final String isHot = "isHot";
    public static final String isImport = "isImport";
    public static final String isLater = "isLater";
    public static final String isSource = "isSource";
    public static final String isStreaming = "isStreaming";
    public static final String isUpdatedFeed = "isUpdatedFeed";
    public static final String isUpdatedPIS = "isUpdatedPIS";
    public static final String keyword = "keyword";
    public static final String logType = "logType";
    public static final String mainItem = "mainItem";
    public static final String message = "message";
    public static final String orderId = "orderId";
    public static final String packageId = "packageId";
    public static final String pageHit = "pageHit";
    public static final String pushId = "pushId";
    public static final String rent = "rent";
    public static final String sessionKey = "sessionKey";
    public static final String startTime = "startTime";
    public static final String subItem = "subItem";
    public static final String userId = "userId";
    public static final String uuid = "uuid";

    public LogTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, LogTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
