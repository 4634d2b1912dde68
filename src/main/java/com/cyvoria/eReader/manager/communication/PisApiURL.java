/*
 * Builds the absolute endpoint URLs for the Pis sync and logging calls. Each getter picks the
 * testing or production domain, depending on isTest(), appends a fixed path and passes the result
 * through host(). Both domains end in a slash, so the paths have no leading one. Some paths are
 * format templates, and their %s placeholders are left for the caller to fill.
 */
package com.cyvoria.eReader.manager.communication;

public class PisApiURL extends ApiURL {


    private static final String PRODUCTION_DOMAIN = "https://pis.bookstore.example/";
    private static final String TESTING_DOMAIN = "http://pis.lab.bookstore.example:8080/";
    private static final String SYNC_USER_KNOTES = "pis/knote";
    private static final String SYNC_USER_DRAWLINE = "pis/knote/annotation/";
    private static final String SYNC_USER_BOOKMARK = "pis/knote/bookmark/";
    private static final String SYNC_USER_BOOKMEMO = "pis/knote/cropping/";
    private static final String SYNC_USER_BOOKTUYA = "pis/knote/draw/";
    private static final String GET_PREFERENCE = "preference/startup";
    /**
     * Sending the reading log and syncing reading share this path, so GetSendReadingLogUrl and
     * GetReadingUrl return the same string.
     */
    private static final String SEND_READING_LOG = "pis/reading";
    private static final String SYNC_READING = "pis/reading";
    private static final String SEND_ERROR_BACK = "pis/errback";
    /**
     * Two placeholders: the first goes into the path and the second becomes the idList query
     * value.
     */
    private static final String GET_ARTICLE_INTERACTION = "pis/article/%s?idList=%s";
    /**
     * Three placeholders, each a path segment.
     */
    private static final String EDIT_ARTICLE_INTERACTION = "pis/article/%s/%s/%s";
    private static final String UNCOLLECT_ARTICLES = "pis/article/later";
    private static final String POST_BOOK_INFO = "pis/book/";
    private static final String PUT_BOOK_INFO = "pis/book/%s";
    private static final String SYNC_USER_BOOKLASTREAD = "pis/reading/progress/";
    private static final String POST_USER_UPGRADE = "pis/upgrade/";

    /**
     * Example: when isTest() is false, host receives PRODUCTION_DOMAIN followed by pis/knote. This
     * path has no trailing slash, unlike the other knote paths.
     */
    public static String GetSyncUserKNotes() {
        return host(isTest() ? TESTING_DOMAIN + SYNC_USER_KNOTES : PRODUCTION_DOMAIN + SYNC_USER_KNOTES);
    }

    public static String GetSyncUserBookDrawLine() {
        return host(isTest() ? TESTING_DOMAIN + SYNC_USER_DRAWLINE : PRODUCTION_DOMAIN + SYNC_USER_DRAWLINE);
    }

    public static String GetSyncUserBookMark() {
        return host(isTest() ? TESTING_DOMAIN + SYNC_USER_BOOKMARK : PRODUCTION_DOMAIN + SYNC_USER_BOOKMARK);
    }

    public static String GetSyncUserBookMemo() {
        return host(isTest() ? TESTING_DOMAIN + SYNC_USER_BOOKMEMO : PRODUCTION_DOMAIN + SYNC_USER_BOOKMEMO);
    }

    public static String GetSyncUserBookTuYa() {
        return host(isTest() ? TESTING_DOMAIN + SYNC_USER_BOOKTUYA : PRODUCTION_DOMAIN + SYNC_USER_BOOKTUYA);
    }

    public static String GetPreferenceUrl() {
        return host(isTest() ? TESTING_DOMAIN + GET_PREFERENCE : PRODUCTION_DOMAIN + GET_PREFERENCE);
    }

    public static String GetSendReadingLogUrl() {
        return host(isTest() ? TESTING_DOMAIN + SEND_READING_LOG : PRODUCTION_DOMAIN + SEND_READING_LOG);
    }

    public static String GetReadingUrl() {
        return host(isTest() ? TESTING_DOMAIN + SYNC_READING :
                PRODUCTION_DOMAIN + SYNC_READING);
    }

    public static String GetSendErrorBackUrl() {
        return host(isTest() ? TESTING_DOMAIN + SEND_ERROR_BACK :
                PRODUCTION_DOMAIN + SEND_ERROR_BACK);
    }

    /**
     * The template is returned with both %s markers still in it, so the caller must format it
     * before use.
     */
    public static String GetWebArticleInteractionUrl() {
        return host(isTest() ? TESTING_DOMAIN + GET_ARTICLE_INTERACTION :
                PRODUCTION_DOMAIN + GET_ARTICLE_INTERACTION);
    }

    public static String editWebArticleInteractionUrl() {
        return host(isTest() ? TESTING_DOMAIN + EDIT_ARTICLE_INTERACTION :
                PRODUCTION_DOMAIN + EDIT_ARTICLE_INTERACTION);
    }

    public static String uncollectArticleUrl() {
        return host(isTest() ? TESTING_DOMAIN + UNCOLLECT_ARTICLES :
                PRODUCTION_DOMAIN + UNCOLLECT_ARTICLES);
    }

    public static String postBookInfo() {
        return host(isTest() ? TESTING_DOMAIN + POST_BOOK_INFO :
                PRODUCTION_DOMAIN + POST_BOOK_INFO);
    }

    /**
     * The single %s after pis/book/ is left unformatted, while postBookInfo returns the same
     * prefix with nothing after it.
     */
    public static String putBookInfo() {
        return host(isTest() ? TESTING_DOMAIN + PUT_BOOK_INFO :
                PRODUCTION_DOMAIN + PUT_BOOK_INFO);
    }

    public static String postUserUpgrade() {
        return host(isTest() ? TESTING_DOMAIN + POST_USER_UPGRADE :
                PRODUCTION_DOMAIN + POST_USER_UPGRADE);
    }

    /**
     * Points at pis/reading/progress/, which sits below the reading path.
     */
    public static String GetSyncUserBookLastRead() {

        return host(isTest() ? TESTING_DOMAIN + SYNC_USER_BOOKLASTREAD : PRODUCTION_DOMAIN + SYNC_USER_BOOKLASTREAD);
    }

}
