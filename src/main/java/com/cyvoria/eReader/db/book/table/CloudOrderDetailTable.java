package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CloudOrderDetailTable extends AbstractDBTable {
    public static final String TABLE_NAME = "CloudOrderDetail";

    public static String _id = "_id";
    public static final String available = "available";
    public static final String bookId = "bookId";
    public static final String CBLId = "CBLId";
    public static final String CPPublishTime = "CPPublishTime";
    public static final String modifiedTime = "modifiedTime";
    public static final String orderId = "orderId";
    public static final String orderTime = "orderTime";
    public static final String orderType = "orderType";
    public static final String packageId = "packageId";
    public static final String publishTime = "publishTime";
    public static final String serverOrderTime = "serverOrderTime";
    public static final String unAvailableTime = "unAvailableTime";
    public static final String userId = "userId";

    public CloudOrderDetailTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, CloudOrderDetailTable.class);

        addAutoIncrement(_id);
        modifyColumnType(orderType, "Integer");
        modifyColumnType(available, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
