package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BuyRecommendBookTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BuyRecommendBook";

    public static String _id = "_id";
    public static final String active = "active";
    public static final String book_author = "book_author";
    public static final String book_cover_larage = "book_cover_larage";
    public static final String book_id = "book_id";
    public static final String book_name = "book_name";
    public static final String data_id = "data_id";
    public static final String device = "device";
    public static final String end_time = "end_time";
    public static final String pc_link = "pc_link";
    public static final String platform = "platform";
    public static final String start_time = "start_time";
    public static final String userId = "userId";

    public BuyRecommendBookTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BuyRecommendBookTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
