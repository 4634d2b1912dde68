package com.cyvoria.eReader.db.book.data;

/** How many books of a series (bookVersion) the user owns (SeriesCount table). */
public class SeriesCount {
    public String userId;
    public String bookVersion;
    public int seriesCount;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBookVersion(String bookVersion) {
        this.bookVersion = bookVersion;
    }

    public void setSeriesCount(int seriesCount) {
        this.seriesCount = seriesCount;
    }

}
