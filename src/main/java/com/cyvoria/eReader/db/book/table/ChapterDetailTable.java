/*
 * Describes the ChapterDetail SQLite table: one column per field of ChapterDetail plus an
 * auto-increment _id. Only the chapter column gets an explicit type.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class ChapterDetailTable extends AbstractDBTable {
    public static final String TABLE_NAME = "ChapterDetail";

    public static String _id = "_id";
    public static final String chapterId = "chapterId";
    public static final String bookId = "bookId";
    public static final String name = "name";
    public static final String fileName = "fileName";
    public static final String pdfImg = "pdfImg";
    public static final String chapter = "chapter";
    /**
     * showInCatalog is a boolean in ChapterDetail but gets no tinyint(1) override here, unlike the
     * flag columns in BookSettingTable.
     */
    public static final String showInCatalog = "showInCatalog";

    public ChapterDetailTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, ChapterDetailTable.class);

        addAutoIncrement(_id);
        // The chapter number is stored as Integer, matching the int field that defaults to -1.
        modifyColumnType(chapter, "Integer");
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;
    }

}
