package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BlogCategoryDataTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BlogCategoryData";

    public static String _id = "_id";
    public static final String articleId = "articleId";
    public static final String book_id = "book_id";
    public static final String categoryId = "categoryId";
    public static final String guid = "guid";
    public static final String lastModified = "lastModified";
    public static final String listorder = "listorder";
    public static final String pic = "pic";
    public static final String post_excerpt = "post_excerpt";
    public static final String post_title = "post_title";
    public static final String userId = "userId";

    public BlogCategoryDataTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BlogCategoryDataTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
