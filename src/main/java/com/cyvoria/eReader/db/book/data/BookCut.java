package com.cyvoria.eReader.db.book.data;

/** A clipped picture of a page of a user's book (BookCut table). */
public class BookCut {
    public long _id = -1;
    public String userId;
    public String bookId;
    public String fileName;
    public String note;
    public String lastModifiedTime;
    public String syncId;
    public Integer chapter;
    public Integer pageNo;

    public BookCut(String userId, String bookId) {
        this.userId = userId;
        this.bookId = bookId;
    }

    /** The row key of a user's book: user id, "_", book id. */
    public String getBDId() {
        return userId + "_" + bookId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setChapter(Integer chapter) {
        this.chapter = chapter;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

}
