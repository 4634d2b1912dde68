package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class WebArticlesTable extends AbstractDBTable {
    public static final String TABLE_NAME = "WebArticles";

    public static String _id = "_id";
    public static final String articleId = "articleId";
    public static final String categoryId = "categoryId";
    public static final String collectCount = "collectCount";
    public static final String isCollected = "isCollected";
    public static final String isLike = "isLike";
    public static final String isRead = "isRead";
    public static final String lastModiftedTime = "lastModiftedTime";
    public static final String likeCount = "likeCount";
    public static final String link = "link";
    public static final String logo = "logo";
    public static final String pic = "pic";
    public static final String picHeight = "picHeight";
    public static final String picWidth = "picWidth";
    public static final String priority = "priority";
    public static final String readCount = "readCount";
    public static final String sourceName = "sourceName";
    public static final String subTitle = "subTitle";
    public static final String time = "time";
    public static final String title = "title";
    public static final String userId = "userId";

    public WebArticlesTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, WebArticlesTable.class);

        addAutoIncrement(_id);
        modifyColumnType(isLike, "Integer");
        modifyColumnType(isCollected, "Integer");
        modifyColumnType(isRead, "Integer");
        modifyColumnType(likeCount, "Integer");
        modifyColumnType(collectCount, "Integer");
        modifyColumnType(readCount, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
