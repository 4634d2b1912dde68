/*
 * Groups one nested enum per server call, and each enum's values name the phases and outcomes that
 * call can report. Most enums have START, END, SUCCEED and ERROR, and some add TIMEOUT, PAUSE,
 * SESSION_FAIL or an outcome of their own.
 */
package com.cyvoria.eReader.manager.communication;

public enum RequestEvent {

    /**
     * The lone semicolon gives the outer enum zero constants, so it has no instances and serves
     * only as a namespace.
     */
    ;

    public enum GetAppVersion {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    /**
     * Login reports FAILED separately from ERROR and TIMEOUT.
     */
    public enum Login {
        START, END, SUCCEED, ERROR, TIMEOUT, FAILED
    }

    /**
     * Only the four basic values, with no TIMEOUT or PAUSE.
     */
    public enum GetWelecomeList {
        START, END, ERROR, SUCCEED
    }

    /**
     * DESCRIPTION is an extra outcome beyond the usual four.
     */
    public enum GetBookInfo {
        START, END, ERROR, SUCCEED, DESCRIPTION
    }

    public enum GetMRPackageList {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    public enum GetPreference {
        START, END, SUCCEED, ERROR
    }

    public enum GetPushList {
        START, END, SUCCEED, ERROR
    }

    /**
     * END comes after TIMEOUT here instead of second, so ordinals differ from the other enums even
     * for constants with the same name.
     */
    public enum GetAllBookList {
        START, SUCCEED, ERROR, TIMEOUT, END, PAUSE
    }

    public enum GetRecommendKeyword {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    public enum GetRecommendBook {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    /**
     * TIMEOUT without PAUSE or SESSION_FAIL, as in GetCouponTicket, UploadGCMToken and
     * GetSelectionLastest below.
     */
    public enum GetTrialBook {
        START, END, SUCCEED, ERROR, TIMEOUT
    }

    public enum GetSubscription {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    /**
     * END is declared first, and the BOOK_ values name separate failure causes plus a
     * BOOK_START_DOWNLOAD phase alongside START.
     */
    public enum FileDownload {
        END, START, EXTRACTING, FAIL, SUCCEED, BOOK_NOT_FOUNT, BOOK_DOWNLOAD_ISXML, BOOK_FILESYSTEM_ERROR, BOOK_NETWORK_ERROR, BOOK_START_DOWNLOAD, BOOK_EXTRACT_ERROR
    }

    public enum OrderBookNotification {
        START, END, SUCCEED, ERROR
    }

    public enum DeleteOrderBookNotification {
        START, END, SUCCEED, ERROR
    }

    public enum SendReadLogToServer {
        START, END, SUCCEED, ERROR
    }

    public enum GetRecommendArticle {
        START, END, SUCCEED, ERROR,TIMEOUT,PAUSE,SESSION_FAIL
    }

    public enum GetRecommendArticleTypes {
        START, END, SUCCEED, ERROR,TIMEOUT,PAUSE,SESSION_FAIL
    }

    public enum GetWebArticles {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    /**
     * This enum and EditWebArticleInteraction have TIMEOUT and PAUSE but no SESSION_FAIL.
     */
    public enum GetWebArticleInteraction {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE
    }

    public enum EditWebArticleInteraction {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE
    }

    public enum GetArticleContent {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    public enum GetWebArticleTypes {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }

    public enum GetServerIP {
        START, END, SUCCEED, ERROR
    }

    public enum GetBookStructure {
        START, END, SUCCEED, ERROR
    }

    public enum GetPisReading {
        START, END, SUCCEED, ERROR
    }

    public enum GetCouponTicket {
        START, END, SUCCEED, ERROR, TIMEOUT
    }

    public enum UploadGCMToken {
        START, END, SUCCEED, ERROR, TIMEOUT
    }

    public enum GetSelectionLastest {
        START, END, SUCCEED, ERROR, TIMEOUT
    }

    public enum SendErrorBackToServer {
        START, END, SUCCEED, ERROR
    }

  /**
   * Same seven values as the session-aware calls above.
   */
  public enum GetUserRentHistory{
    START, END, SUCCEED, ERROR,TIMEOUT,PAUSE,SESSION_FAIL
  }

    public enum SendVisitWebSite {
        START, END, SUCCEED, ERROR,TIMEOUT,PAUSE,SESSION_FAIL
    }

    public enum SessionKey2OTP {
        START, END, SUCCEED, ERROR,TIMEOUT,PAUSE,SESSION_FAIL
    }

    public enum OTP2SessionKey {
        START, END, SUCCEED, ERROR,TIMEOUT,PAUSE,SESSION_FAIL
    }

    /**
     * The Pis book-info enums have no SESSION_FAIL, while PisPostUserUpgrade does.
     */
    public enum PisPostBookInfo {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE
    }

    public enum PisPutBookInfo {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE
    }

    public enum PisPostUserUpgrade {
        START, END, SUCCEED, ERROR, TIMEOUT, PAUSE, SESSION_FAIL
    }


    /**
     * Most enums from here on report only START, END, SUCCEED and ERROR.
     */
    public enum GetBannerInfo {
        START, END, SUCCEED, ERROR
    }

    public enum GetSingleBookV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetUserDownloadRecordV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetUserBuyRecommendV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetBannerArticlePackageV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetMissionAuthTokenV5 {
        START, END, SUCCEED, ERROR
    }

    /**
     * The mission enums from GetMissionLogoutV5 through GetMissionExchangeRecordV5 add TOKEN_FAIL
     * in place of SESSION_FAIL; GetMissionAuthTokenV5 and GetMissionOTPV5 do not.
     */
    public enum GetMissionLogoutV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionPointV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionActivityV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionActivityContentV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionSignInV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionAwardsV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionExchangeV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionDoExchangeV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum GetMissionExchangeRecordV5 {
        START, END, SUCCEED, ERROR,TOKEN_FAIL
    }

    public enum SetPushClickLogV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetMissionOTPV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetBlogCategoriesV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetBlogCategoryDataV5 {
        START, END, SUCCEED, ERROR
    }

    public enum SendUserDownloadLogV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetSuggestBooksV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetAudioPkgCategoryV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetAudioBookListV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetAudioInfoV5 {
        START, END, SUCCEED, ERROR
    }

    public enum SendWorldWookDayUserLocationV5 {
        START, END, SUCCEED, ERROR
    }

    public enum SendCookieClickLogV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetRecommenderV5 {
        START, END, SUCCEED, ERROR
    }

    public enum GetOMIAEventArticle {
        START, END, SUCCEED, ERROR
    }

    /**
     * Like GetOMIAEventArticle, only the four basic values.
     */
    public enum GetOMIAEventArticleRecommend {
        START, END, SUCCEED, ERROR
    }
}
