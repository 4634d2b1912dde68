package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookDrawLineTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookDrawLine";

    public static String _id = "_id";
    public static final String articleId = "articleId";
    public static final String BDId = "BDId";
    public static final String bookId = "bookId";
    public static final String chapter = "chapter";
    public static final String color = "color";
    public static final String content = "content";
    public static final String endOffset = "endOffset";
    public static final String fileName = "fileName";
    public static final String isModified = "isModified";
    public static final String lastModifiedTime = "lastModifiedTime";
    public static final String note = "note";
    public static final String pageInChapter = "pageInChapter";
    public static final String pageNo = "pageNo";
    public static final String percent = "percent";
    public static final String percentInChapter = "percentInChapter";
    public static final String startOffset = "startOffset";
    public static final String syncId = "syncId";
    public static final String type = "type";
    public static final String userId = "userId";

    public BookDrawLineTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookDrawLineTable.class);

        addAutoIncrement(_id);
        modifyColumnType(chapter, "Integer");
        modifyColumnType(pageNo, "Integer");
        modifyColumnType(startOffset, "Integer");
        modifyColumnType(endOffset, "Integer");
        modifyColumnType(percent, "Real");
        modifyColumnType(percentInChapter, "Real");
        modifyColumnType(isModified, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
