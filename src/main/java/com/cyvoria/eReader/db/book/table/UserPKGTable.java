package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class UserPKGTable extends AbstractDBTable {
    public static final String TABLE_NAME = "UserPKG";

    public static String _id = "_id";
    public static final String available = "available";
    public static final String backgroundPad = "backgroundPad";
    public static final String backgroundPhone = "backgroundPhone";
    public static final String days_show_new_book = "days_show_new_book";
    public static final String email = "email";
    public static final String endDate = "endDate";
    public static final String isNewRentPkg = "isNewRentPkg";
    public static final String item_type = "item_type";
    public static final String last_time_bought_book = "last_time_bought_book";
    public static final String lastDate = "lastDate";
    public static final String mainTitle = "mainTitle";
    public static final String packageId = "packageId";
    public static final String packageName = "packageName";
    public static final String planId = "planId";
    public static final String planName = "planName";
    public static final String showPublishTime = "showPublishTime";
    public static final String showSubCategory = "showSubCategory";
    public static final String startDate = "startDate";
    public static final String subTitle = "subTitle";
    public static final String type = "type";
    public static final String userId = "userId";

    public UserPKGTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, UserPKGTable.class);

        addAutoIncrement(_id);
        modifyColumnType(available, "Integer");
        modifyColumnType(isNewRentPkg, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
