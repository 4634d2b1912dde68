package com.cyvoria.eReader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App-wide switches of this (e-ink) build, bundle keys and shared run-time flags.
 */
public class StaticResource {
    /** Launch goes through the network and sign-in checks of EntranceActivity. */
    public static final boolean IS_READMOO_ENABLE = true;
    /** The e-ink device takes the tablet layouts. */
    public static final boolean IS_EINK_AS_PAD = true;
    /** Touches through an overlaying window raise the overlay warning. */
    public static final boolean IS_ALLOW_OVERLAY = true;
    /** Links that open the app (scheme://action/...) are followed. */
    public static final boolean IS_ALLOW_WEBRETURN = true;
    /** Back on the main screen asks whether to leave the app. */
    public static final boolean IS_ALLOW_EXIT_APP = true;
    /** Settings show the row to the device's system settings. */
    public static final boolean IS_SHOW_SYSTEM_SETTING = true;

    /** Argument keys of ArticleLoadingFragment. */
    public static final String ARTICLE_ID = "ARTICLE_ID";
    public static final String USER_ID = "USER_ID";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String ARTICLE_EXIST = "ARTICLE_EXIST";
    public static final String ARTICLE_BOOKSELFTYPE = "ARTICLE_BOOKSELFTYPE";

    /** Set while SeriesBookInfoActivityV5 is open. */
    public static final AtomicBoolean isSeriesBookInfoOpening = new AtomicBoolean(false);
    /** Set once a download finished: the download history then fetches the server's record. */
    public static final AtomicBoolean updateDownloadHistory = new AtomicBoolean(false);
    /** Set while the server's download record is being fetched (one request at a time). */
    public static final AtomicBoolean isDownloadHistoryUpdating = new AtomicBoolean(false);
}
