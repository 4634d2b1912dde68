package com.cyvoria.eReader.db.book.data;

/** A highlighted passage of a user's book or article (BookDrawLine table). */
public class BookDrawLine {
    public long _id = -1;
    public String userId;
    public String bookId;
    public String fileName;
    public String color;
    public String content;
    public String note;
    public String lastModifiedTime;
    public String syncId;
    public String articleId;
    public int type;
    public boolean isModified;
    public int chapter = -1;
    public int pageNo = -1;
    public int startOffset = -1;
    public int endOffset = -1;
    public double percent;
    public double percentInChapter;

    public BookDrawLine(String userId, String bookId) {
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getPercentInChapter() {
        return percentInChapter;
    }

    public void setPercentInChapter(double percentInChapter) {
        this.percentInChapter = percentInChapter;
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


    public void setIsModified(boolean isModified) {
        this.isModified = isModified;
    }
}
