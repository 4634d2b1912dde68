/*
 * Describes the BookDetail SQLite table for AbstractDBTable. Each String constant is a column name
 * whose value equals the field's own name. The constructor passes the table name and this class to
 * the base, marks _id as auto-increment, and sets types for three columns. Other columns keep
 * whatever type the base class gives by default.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookDetailTable extends AbstractDBTable {
    public static final String TABLE_NAME = "BookDetail";

    /**
     * Auto-increment key column, registered in the constructor.
     */
    public static String _id = "_id";

    /**
     * These values are the literal column names used in the database. Changing one makes the code
     * refer to a different column than the one that holds existing rows.
     */
    public static final String bookId = "bookId";

    public static final String bookName = "bookName";

    public static final String bookNamePinyin = "bookNamePinyin";

    public static final String description = "description";

    public static final String lastModifiedTime = "lastModifiedTime";

    public static final String bookCoverURL = "bookCoverURL";

    public static final String bookCoverLargeURL = "bookCoverLargeURL";

    public static final String bookCoverHugeURL = "bookCoverHugeURL";

    public static final String bookCoverGiantURL = "bookCoverGiantURL";

    public static final String bookAuthor = "bookAuthor";

    public static final String bookAuthorPinyin = "bookAuthorPinyin";

    public static final String allformat = "allformat";

    public static final String format = "format";

    public static final String categoryId = "categoryId";

    public static final String subCategoryId = "subCategoryId";

    public static final String multiMedia = "multiMedia";

    public static final String serverCacheId = "serverCacheId";

    public static final String ISBNId = "ISBNId";

    public static final String bookCP = "bookCP";

    public static final String bookPrice = "bookPrice";

    public static final String bookMpro = "bookMpro";

    public static final String bookVersion = "bookVersion";

    public static final String fileSize = "fileSize";

    public static final String bookSource = "bookSource";

    public static final String ISBNName = "ISBNName";

    public static final String bookCPPinyin = "bookCPPinyin";

    public static final String bookMd5 = "bookMd5";

    public static final String extraCategoryId = "extraCategoryId";

    public static final String ttsflag = "ttsflag";

    public static final String has_ar_images = "has_ar_images";

    public static final String special_reader = "special_reader";
    
    public static final String direction = "direction";

    public BookDetailTable(SQLiteOpenHelper helper) {
        super(helper, TABLE_NAME, BookDetailTable.class);

        addAutoIncrement(_id);
        // format and fileSize become Integer columns. multiMedia becomes tinyint(1) with a third
        // argument of 0, the same value BookSettingTable gives its isVertical flag.
        modifyColumnType(format, "Integer");
        modifyColumnType(fileSize, "Integer");
        modifyColumnType(multiMedia, "tinyint(1)",0);
    }

    @Override
    public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
        return null;  
    }

}
