package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class UserTable extends AbstractDBTable {
    public static final String TABLE_NAME = "User";

    public static String _id = "_id";
    public static final String data_1 = "data_1";
    public static final String data_2 = "data_2";
    public static final String data_3 = "data_3";
    public static final String data_4 = "data_4";
    public static final String data_5 = "data_5";
    public static final String name = "name";
    public static final String userId = "userId";

    public UserTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, UserTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
