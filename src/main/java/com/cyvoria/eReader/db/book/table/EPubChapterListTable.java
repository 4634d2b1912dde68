package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class EPubChapterListTable extends AbstractDBTable {
    public static final String TABLE_NAME = "EPubChapterList";

    public static String _id = "_id";
    public static final String bookId = "bookId";
    public static final String catalogOrder = "catalogOrder";
    public static final String chapterTitle = "chapterTitle";
    public static final String filePath = "filePath";
    public static final String filePathTag = "filePathTag";
    public static final String id = "id";
    public static final String showInCatalog = "showInCatalog";
    public static final String sort = "sort";
    public static final String userId = "userId";

    public EPubChapterListTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, EPubChapterListTable.class);

        addAutoIncrement(_id);
        modifyColumnType(sort, "Integer");
        modifyColumnType(catalogOrder, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }
}
