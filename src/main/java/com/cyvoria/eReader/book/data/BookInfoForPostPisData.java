package com.cyvoria.eReader.book.data;

/**
 * An imported book's details as posted to the PIS book-info API. The book id of an imported book
 * is the digest of its file, sent as sha1.
 */
public class BookInfoForPostPisData {
    private String sha1;
    private int format;
    private String size;
    private String bookInfoId;
    private String bookName;
    private String author;
    private String description;
    private String coverPath;
    private String publicationDate;
    private int direction = -1;

    public BookInfoForPostPisData(String bookId, int format, String size) {
        this.sha1 = bookId;
        this.format = format;
        this.size = size;
    }

    public String getSha1() {
        return sha1;
    }

    public int getFormat() {
        return format;
    }

    public String getSize() {
        return size;
    }

    public String getBookInfoId() {
        return bookInfoId;
    }

    public void setBookInfoId(String bookInfoId) {
        this.bookInfoId = bookInfoId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
