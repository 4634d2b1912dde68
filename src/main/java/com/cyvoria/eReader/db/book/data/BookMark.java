package com.cyvoria.eReader.db.book.data;

/** A bookmark in a user's book (BookMark table). */
public class BookMark {
    public long _id = -1;
    public String userId;
    public String bookId;
    public String fileName;
    public String lastModifiedTime;
    public String syncId;
    public String name;
    public int chapter = -1;
    public int pageNo = -1;
    public int pageInChapter = -1;
    public double percent;
    public double percentInChapter;

    public BookMark(String userId, String bookId) {
        this.userId = userId;
        this.bookId = bookId;
    }

    /** The row key of a user's book: user id, "_", book id. */
    public String getBDId() {
        return userId + "_" + bookId;
    }

}
