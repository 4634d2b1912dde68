package com.cyvoria.eReader.db.book.data;

/** One downloadable file (page or item) of a book (ItemDetail table). */
public class ItemDetail {
    public String bookId;
    public String chapterId;
    public String itemId;
    public String fileName;
    public String urlFileName;
    public int chapter = -1;
    public int pageNo = -1;
    public int rank = -1;
    public boolean isDownloaded;

}
