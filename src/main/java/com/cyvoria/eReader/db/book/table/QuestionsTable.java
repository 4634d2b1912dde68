package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class QuestionsTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Questions";

    public static String _id = "_id";
    public static final String isVisible = "isVisible";
    public static final String qId = "qId";

    public QuestionsTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, QuestionsTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
