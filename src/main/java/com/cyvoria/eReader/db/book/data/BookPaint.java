package com.cyvoria.eReader.db.book.data;

/** One stroke drawn on a page of a user's book (BookPaint table). */
public class BookPaint {
    public long _id = -1;
    public String userId;
    public String bookId;
    public String fileName;
    public String note;
    public String lastModifiedTime;
    public String syncId;
    public String pathData;
    public String stroke;
    public String strokeWidth;
    public String SeqId;
    public int chapter = -1;
    public int pageNo = -1;
    public boolean isModified;

    public BookPaint(String userId, String bookId) {
        this.userId = userId;
        this.bookId = bookId;
    }

    /** The row key of a user's book: user id, "_", book id. */
    public String getBDId() {
        return userId + "_" + bookId;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getUserId() {
        return userId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPathData(String pathData) {
        this.pathData = pathData;
    }

    public void setStroke(String stroke) {
        this.stroke = stroke;
    }

    public void setStrokeWidth(String strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setSeqId(String SeqId) {
        this.SeqId = SeqId;
    }

    public void setIsModified(boolean isModified) {
        this.isModified = isModified;
    }

}
