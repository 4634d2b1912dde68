package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class RecommendArticleTable extends AbstractDBTable {
    public static final String TABLE_NAME = "RecommendArticle";

    public static String _id = "_id";
    public static final String available = "available";
    public static final String banner_id = "banner_id";
    public static final String bgColor = "bgColor";
    public static final String bookId = "bookId";
    public static final String button_name = "button_name";
    public static final String categoryId = "categoryId";
    public static final String chapter = "chapter";
    public static final String chapterId = "chapterId";
    public static final String clickTime = "clickTime";
    public static final String collectCount = "collectCount";
    public static final String description = "description";
    public static final String downloadedStatus = "downloadedStatus";
    public static final String endTime = "endTime";
    public static final String ISBN = "ISBN";
    public static final String isCollected = "isCollected";
    public static final String isLike = "isLike";
    public static final String isRead = "isRead";
    public static final String likeCount = "likeCount";
    public static final String logo = "logo";
    public static final String name = "name";
    public static final String order_url = "order_url";
    public static final String packageId = "packageId";
    public static final String pdfBookId = "pdfBookId";
    public static final String picHeight = "picHeight";
    public static final String picURL = "picURL";
    public static final String picWidth = "picWidth";
    public static final String priority = "priority";
    public static final String readCount = "readCount";
    public static final String recommendId = "recommendId";
    public static final String startTime = "startTime";
    public static final String theme_description = "theme_description";
    public static final String time = "time";
    public static final String title = "title";
    public static final String trial_pages = "trial_pages";
    public static final String userId = "userId";

    public RecommendArticleTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, RecommendArticleTable.class);

        addAutoIncrement(_id);
        modifyColumnType(available, "Integer");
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
