package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CommonModuleDataTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CommonModuleData";

    public static String _id = "_id";
    public static final String categoryId = "categoryId";
    public static final String packageId = "packageId";
    public static final String priority = "priority";
    public static final String userId = "userId";
    // the module items parseModuleByHome stores (books, audios, OMIA articles), as the common-module adapters read them
    public static final String allformat = "allformat";
    public static final String article_id = "article_id";
    public static final String article_title = "article_title";
    public static final String author = "author";
    public static final String author_name = "author_name";
    public static final String author_name_and_title = "author_name_and_title";
    public static final String author_ori = "author_ori";
    public static final String author_title = "author_title";
    public static final String book_end_time = "book_end_time";
    public static final String book_orderTime = "book_orderTime";
    public static final String book_orderTime_t = "book_orderTime_t";
    public static final String book_start_time = "book_start_time";
    public static final String bookAuthor = "bookAuthor";
    public static final String bookAuthorPinyin = "bookAuthorPinyin";
    public static final String bookCoverGiantURL = "bookCoverGiantURL";
    public static final String bookCoverHugeURL = "bookCoverHugeURL";
    public static final String bookCoverLargeURL = "bookCoverLargeURL";
    public static final String bookCoverURL = "bookCoverURL";
    public static final String bookCP = "bookCP";
    public static final String bookCPPinyin = "bookCPPinyin";
    public static final String bookId = "bookId";
    public static final String bookMd5 = "bookMd5";
    public static final String bookName = "bookName";
    public static final String bookNamePinyin = "bookNamePinyin";
    public static final String bookVersion = "bookVersion";
    public static final String cat_id = "cat_id";
    public static final String cover_path = "cover_path";
    public static final String cp = "cp";
    public static final String cp_ori = "cp_ori";
    public static final String desc = "desc";
    public static final String fileSize = "fileSize";
    public static final String format = "format";
    public static final String image_url = "image_url";
    public static final String ISBNId = "ISBNId";
    public static final String ISBNName = "ISBNName";
    public static final String layer_1_seq = "layer_1_seq";
    public static final String layer_2_seq = "layer_2_seq";
    public static final String mission = "mission";
    public static final String multiMedia = "multiMedia";
    public static final String name = "name";
    public static final String offline_date = "offline_date";
    public static final String online_date = "online_date";
    public static final String ori_categoryId = "ori_categoryId";
    public static final String product_id = "product_id";
    public static final String product_name = "product_name";
    public static final String project_and_article_title = "project_and_article_title";
    public static final String project_tag_id = "project_tag_id";
    public static final String project_tag_title = "project_tag_title";
    public static final String project_title = "project_title";
    public static final String released = "released";
    public static final String special_reader = "special_reader";
    public static final String subCategoryId = "subCategoryId";
    public static final String ttsflag = "ttsflag";
    public static final String type = "type";
    public static final String uniqueId = "uniqueId";
    public static final String url = "url";

    public CommonModuleDataTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CommonModuleDataTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
