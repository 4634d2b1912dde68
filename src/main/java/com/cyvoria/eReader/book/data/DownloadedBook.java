package com.cyvoria.eReader.book.data;

/** A book on the downloaded shelf, from one row of the downloaded-content query. */
public class DownloadedBook {
    private String bookCoverLargeURL;
    private String bookId;
    private String bookName;
    private String publishTime;
    private String isbnId;
    private int seriesNumber;
    private int multiCount;
    private boolean is18X;
    /** orderType 0: the book came as its own order, which the shelf calls a general book. */
    private boolean is365;
    private String format;
    private int multiMedia;
    private String lastReadTime;
    private double accumulationRate;

    public DownloadedBook(String bookCoverLargeURL, String bookId, String bookName, String publishTime,
            String isbnId, int seriesNumber, int multiCount, boolean is18X, boolean is365, String format,
            int multiMedia, String lastReadTime, double accumulationRate) {
        this.bookCoverLargeURL = bookCoverLargeURL;
        this.bookId = bookId;
        this.bookName = bookName;
        this.publishTime = publishTime;
        this.isbnId = isbnId;
        this.seriesNumber = seriesNumber;
        this.multiCount = multiCount;
        this.is18X = is18X;
        this.is365 = is365;
        this.format = format;
        this.multiMedia = multiMedia;
        this.lastReadTime = lastReadTime;
        this.accumulationRate = accumulationRate;
    }

    public String getBookCoverLargeURL() {
        return bookCoverLargeURL;
    }

    public String getBookId() {
        return bookId;
    }

    public String getIsbnId() {
        return isbnId;
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public int getMultiCount() {
        return multiCount;
    }

    public boolean Is18X() {
        return is18X;
    }

    public boolean isGeneralBook() {
        return is365;
    }

    public String getFormat() {
        return format;
    }

    public String getLastReadTime() {
        return lastReadTime;
    }

    public double getAccumulationRate() {
        return accumulationRate;
    }
}
