package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookPaintTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookPaint";

    public static String _id = "_id";
    public static final String BDId = "BDId";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String fileName = "fileName";
    public static final String isModified = "isModified";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String note = "note";
    public static final String pageInChapter = "pageInChapter";
    public static final String pageNo = "pageNo";
    public static final String pathData = "pathData";
    public static final String seqId = "seqId";
    public static final String stroke = "stroke";
    public static final String strokeWidth = "strokeWidth";
    public static final String syncId = "syncId";
    public static final String userId = "userId";

    public BookPaintTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookPaintTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(isModified, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
