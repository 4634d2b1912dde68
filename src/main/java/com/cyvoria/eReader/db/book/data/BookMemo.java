package com.cyvoria.eReader.db.book.data;

/** A memo on a page of a user's book (BookMemo table). */
public class BookMemo {
    public long _id = -1;
    public String userId;
    public String bookId;
    public String fileName;
    public String maskColor;
    public String note;
    public String contents;
    public String lastModifiedTime;
    public String syncId;
    public int chapter = -1;
    public int pageNo = -1;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float scale;
    public float pos;
    public double percent;
    public double percentInChapter;

    public BookMemo(String userId, String bookId) {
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

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(String maskColor) {
        this.maskColor = maskColor;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPos(float pos) {
        this.pos = pos;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setPercentInChapter(double percentInChapter) {
        this.percentInChapter = percentInChapter;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
