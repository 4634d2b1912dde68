package com.cyvoria.eReader.db.book.data;

/** A book the user follows (Subscription table). Each field is a column. */
public class Subscription {
    public String userId;
    public String bookId;
    public String bookISBN;
    public String uniqueId;
    public String type;
    public String createDate;
    public String publishTime;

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

    public void setBookISBN(String bookISBN) {
        this.bookISBN = bookISBN;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

}
