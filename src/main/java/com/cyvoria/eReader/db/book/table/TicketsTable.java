package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class TicketsTable extends AbstractDBTable {
    public static final String TABLE_NAME = "Tickets";

    public static String _id = "_id";
    public static final String available = "available";
    public static final String bookId = "bookId";
    public static final String userId = "userId";

    public TicketsTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, TicketsTable.class);

        addAutoIncrement(_id);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
