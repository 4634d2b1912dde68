/*
 * Plain chapter record; chapter stays -1 and showInCatalog stays true until a caller sets them.
 */
package com.cyvoria.eReader.db.book.data;

public class ChapterDetail {
    public String chapterId;
    public String bookId;
    public String name;
    public String fileName;
    public String pdfImg;
    public int chapter = -1;
    public boolean showInCatalog = true;
}
