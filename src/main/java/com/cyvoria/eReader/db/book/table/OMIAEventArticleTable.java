package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class OMIAEventArticleTable extends AbstractDBTable {
    public static final String TABLE_NAME = "OMIAEventArticle";

    public static String _id = "_id";
    public static final String article_id = "article_id";
    public static final String article_title = "article_title";
    public static final String author_name = "author_name";
    public static final String author_name_and_title = "author_name_and_title";
    public static final String author_title = "author_title";
    public static final String blog_type = "blog_type";
    public static final String book_id = "book_id";
    public static final String image_url = "image_url";
    public static final String mission = "mission";
    public static final String priority = "priority";
    public static final String project_and_article_title = "project_and_article_title";
    public static final String project_tag_id = "project_tag_id";
    public static final String project_tag_title = "project_tag_title";
    public static final String project_title = "project_title";
    public static final String uniqueId = "uniqueId";
    public static final String url = "url";
    public static final String userId = "userId";

    public OMIAEventArticleTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, OMIAEventArticleTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
