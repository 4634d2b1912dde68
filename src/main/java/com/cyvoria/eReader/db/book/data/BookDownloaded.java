package com.cyvoria.eReader.db.book.data;

/** A book downloaded by a user (BookDownloaded table). */
public class BookDownloaded {
    public String userId;
    public String bookId;
    public String categoryId;
    public String customCategoryId;
    public String downloadTime;
    public String fileSize;
    public String lastModifiedTime;
    public String lastReadTime;
    public String encryption;
    public String encryptionVersion;
    public String monthActivity;
    public boolean available;
    public boolean bookIsTrial;
    public boolean isBookReady;
    public boolean isDownloaded;
    public boolean isWarning;
    public boolean scaleRatioLock;
    public int format;
    public int orderType;
    public int downloadType;
    public int downloadState;
    public int pageNo;
    public int totalReadTime;
    public int chapter = -1;
    public float downloadProgress;
    public float offsetX;
    public float offsetY;
    public float scaleRatio;
    public double rate;

    public BookDownloaded(String userId, String bookId) {
        this.userId = userId;
        this.bookId = bookId;
    }

    /** The row key of a user's book: user id, "_", book id. */
    public String getBDId() {
        return userId + "_" + bookId;
    }

}
