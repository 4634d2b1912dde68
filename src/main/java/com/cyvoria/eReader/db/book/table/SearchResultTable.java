package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class SearchResultTable extends AbstractDBTable {
    public static final String TABLE_NAME = "SearchResult";

    public static String _id = "_id";
    public static final String author = "author";
    public static final String book_id = "book_id";
    public static final String book_name = "book_name";
    public static final String cover_path = "cover_path";
    public static final String cp = "cp";
    public static final String format = "format";
    public static final String searchId = "searchId";
    public static final String store_page = "store_page";
    public static final String type = "type";
    public static final String userId = "userId";

    public SearchResultTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, SearchResultTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
