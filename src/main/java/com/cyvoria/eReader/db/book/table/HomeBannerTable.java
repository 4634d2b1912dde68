package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class HomeBannerTable extends AbstractDBTable {
    public static final String TABLE_NAME = "HomeBanner";

    public static String _id = "_id";
    public static final String dataId = "dataId";
    public static final String device = "device";
    public static final String packageId = "packageId";
    public static final String pic = "pic";
    public static final String title = "title";
    public static final String url = "url";
    public static final String userId = "userId";

    public HomeBannerTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, HomeBannerTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
