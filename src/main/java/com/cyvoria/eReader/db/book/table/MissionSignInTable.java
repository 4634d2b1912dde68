package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class MissionSignInTable extends AbstractDBTable {
    public static final String TABLE_NAME = "MissionSignIn";

    public static String _id = "_id";
    public static final String created_at = "created_at";
    public static final String dataId = "dataId";
    public static final String userId = "userId";

    public MissionSignInTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, MissionSignInTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
