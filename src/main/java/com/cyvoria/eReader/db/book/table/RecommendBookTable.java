package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class RecommendBookTable extends AbstractDBTable {
    public static final String TABLE_NAME = "RecommendBook";

    public static String _id = "_id";
    public static final String allformat = "allformat";
    public static final String available = "available";
    public static final String bgColor = "bgColor";
    public static final String bookAuthor = "bookAuthor";
    public static final String bookAuthorPinyin = "bookAuthorPinyin";
    public static final String bookCoverGiantURL = "bookCoverGiantURL";
    public static final String bookCoverHugeURL = "bookCoverHugeURL";
    public static final String bookCoverLargeURL = "bookCoverLargeURL";
    public static final String bookCoverURL = "bookCoverURL";
    public static final String bookCP = "bookCP";
    public static final String bookCPPinyin = "bookCPPinyin";
    public static final String bookId = "bookId";
    public static final String bookIsTrial = "bookIsTrial";
    public static final String bookMd5 = "bookMd5";
    public static final String bookName = "bookName";
    public static final String bookNamePinyin = "bookNamePinyin";
    public static final String bookVersion = "bookVersion";
    public static final String categoryId = "categoryId";
    public static final String categoryName = "categoryName";
    public static final String categoryType = "categoryType";
    public static final String CBLId = "CBLId";
    public static final String chapter = "chapter";
    public static final String clickTime = "clickTime";
    public static final String CPPublishTime = "CPPublishTime";
    public static final String endTime = "endTime";
    public static final String fileSize = "fileSize";
    public static final String format = "format";
    public static final String ISBNId = "ISBNId";
    public static final String ISBNName = "ISBNName";
    public static final String modifiedTime = "modifiedTime";
    public static final String multiMedia = "multiMedia";
    public static final String name = "name";
    public static final String orderId = "orderId";
    public static final String orderTime = "orderTime";
    public static final String orderType = "orderType";
    public static final String packageId = "packageId";
    public static final String page = "page";
    public static final String picHeight = "picHeight";
    public static final String picURL = "picURL";
    public static final String picWidth = "picWidth";
    public static final String publishTime = "publishTime";
    public static final String rank = "rank";
    public static final String serverOrderTime = "serverOrderTime";
    public static final String startTime = "startTime";
    public static final String subCategoryId = "subCategoryId";
    public static final String subCategoryName = "subCategoryName";
    public static final String time = "time";
    public static final String title = "title";
    public static final String ttsflag = "ttsflag";
    public static final String unAvailableTime = "unAvailableTime";
    public static final String userId = "userId";

    public RecommendBookTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, RecommendBookTable.class);

        addAutoIncrement(_id);
        modifyColumnType(available, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
