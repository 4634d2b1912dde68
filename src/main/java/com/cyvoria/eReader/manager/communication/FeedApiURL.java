package com.cyvoria.eReader.manager.communication;

/**
 * Builds full Feed API URLs: store lists, book info and downloads, login pages, missions. Most
 * getters return templates whose %s placeholders the callers fill with String.format or a
 * Formatter, in the order each comment gives. The environment flags (test, stage, https) are read
 * on every call, so a change applies to the next URL built.
 */
public class FeedApiURL extends ApiURL {

    private static final String PRODUCTION_DOMAIN = "https://bookstore.example/";
    private static final String STAGE_DOMAIN = "https://bookstore-stage.example/";
    private static final String TESTING_DOMAIN = "http://bookstore-test.example/";
    /**
     * No trailing slash: the relative paths the mission server returns start with "/".
     */
    private static final String MISSION_DOMAIN = "https://mission.bookstore.example";
    private static final String MISSION_TESTING_DOMAIN = "http://mission.bookstore-test.example";

    private static boolean isStage = false;
    private static boolean isHttps = true;

    // tpuName
    private static final String HOME_DATA = "api/v5/home?tpuName=%s";
    // sessionKey, pkg, category, lastUpdate, startIndex, maxResult, device, app
    private static final String BOOK_LIST_V5 = "api/v5/booklist?sessionKey=%s&pkg=%s&category=%s&lastUpdate=%s&startIndex=%s&maxResult=%s&device=%s&app=%s";
    // sessionKey, pkg, isbn, lastUpdate, startIndex, maxResult, device, app
    private static final String BOOK_LIST_BY_ISBN_V6 = "api/v6/booklist/isbn?sessionKey=%s&pkg=%s&isbn=%s&lastUpdate=%s&startIndex=%s&maxResult=%s&device=%s&app=%s";
    // sessionKey, bookIds (comma separated), lastUpdate, startIndex, maxResult, device, app
    private static final String BOOK_LIST_FROM_BOOK_ID_V5 = "api/v5/booklist/books?sessionKey=%s&bookIds=%s&lastUpdate=%s&startIndex=%s&maxResult=%s&device=%s&app=%s";
    // sessionKey, listType, allResult, startIndex, maxResult, device, lastUpdate
    private static final String LISTS = "api/lists?sessionKey=%s&listType=%s&allResult=%s&startIndex=%s&maxResult=%s&device=%s&lastUpdate=%s";
    // device, bookId; callers may append "&chapter=0"
    private static final String BOOK_INFO = "api/bookinfo?device=%s&bookId=%s";
    // categoryId
    private static final String BLOG_CATEGORY_DATA_V5 = "api/v5/blog/category?categoryId=%s";
    // branchId
    private static final String COMPANY_AR_DATA = "api/ar/company?branchId=%s";
    // sessionKey, type, exps
    private static final String TICKETS = "api/tickets?sessionKey=%s&type=%s&exps=%s";
    private static final String IAP_INFO = "api/iap/info";
    // os
    private static final String CURRENT_VERSION = "api/version?os=%s";
    // sessionKey
    private static final String SESSION_KEY_2_OTP = "api/otp?sessionKey=%s";
    // pushId, token, userId
    private static final String PUSH_CLICK_LOG_V5 = "api/v5/push/click?pushId=%s&token=%s&userId=%s";
    // sessionKey, device, app, recomd
    private static final String SYNC_PKG_CATEGORY = "api/pkg/category?sessionKey=%s&device=%s&app=%s&recomd=%s";
    // token, msisdn, device, sessionKey
    private static final String UPLOAD_GCM_TOKEN = "api/push/token?token=%s&msisdn=%s&device=%s&sessionKey=%s";

    // sessionKey, bookId, format, trial, pkgid, pages (URL-encoded JSON array)
    private static final String BOOK_BY_FILES = "api/book/files?sessionKey=%s&bookId=%s&format=%s&trial=%s&pkgid=%s&pages=%s";
    // sessionKey, bookId, format, resolution, trial, file; callers append "&pkgid="
    private static final String BOOK_BY_PAGES = "api/book/page?sessionKey=%s&bookId=%s&format=%s&resolution=%s&trial=%s&file=%s";
    // sessionKey, bookId, format, resolution, trial, chapter; callers append "&pkgid="
    private static final String BOOK_BY_PAGES_FOR_PPDF = "api/book/ppdf?sessionKey=%s&bookId=%s&format=%s&resolution=%s&trial=%s&chapter=%s";
    // sessionKey, bookId, format, resolution, device, trial, orderType, pkgid
    private static final String BOOK_BY_PARMS = "api/book/download?sessionKey=%s&bookId=%s&format=%s&resolution=%s&device=%s&trial=%s&orderType=%s&pkgid=%s";
    // sessionKey, bookId, chapter, trial, pkgid
    private static final String BOOK_BY_PDF_ONLY_CHAPTER = "api/book/chapter?sessionKey=%s&bookId=%s&chapter=%s&trial=%s&pkgid=%s";
    // articleId, sessionKey
    private static final String WEB_ARTICLE_DOWNLOAD = "api/article/download?articleId=%s&sessionKey=%s";

    // device, uuid, brand, model, osVer, runId, branchId
    private static final String OWN_LOGIN = "member/login?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&runId=%s&branchId=%s";
    private static final String LOGIN_FROM_WEB = "member/weblogin?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&runId=%s&branchId=%s";
    private static final String APPLE_LOGIN = "member/login/apple?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&runId=%s&branchId=%s";
    private static final String SSO_RETURN = "member/sso/return?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&runId=%s&branchId=%s";
    private static final String OWN_REGISTER = "member/register";
    // device, uuid, brand, model, osVer, location
    private static final String LBS_LOGIN_FROM_WEB = "member/lbs/login?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s";
    private static final String LBS_LOGIN_FROM_EDU = "member/lbs/B2C/edu?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s";
    // device, uuid, brand, model, osVer, location, otp, username
    private static final String LBS_LOGIN_FROM_TPU = "member/lbs/tpu?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s&otp=%s&username=%s";
    // device, uuid, brand, model, osVer, location, code
    private static final String LBS_LOGIN_FROM_QRCODE = "member/lbs/qrcode?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s&code=%s";
    // accessToken, accountId, expires; getSSOCommonParam follows
    private static final String SSO_FB = "member/sso/facebook?accessToken=%s&accountId=%s&expires=%s";
    private static final String SSO_GOOGLE = "member/sso/google?accessToken=%s&accountId=%s&expires=%s";
    // serviceSystemId, serviceSystemKey, urlType; the URL-encoded return URL follows
    private static final String SSO_COMMON_PARAM = "&serviceSystemId=%s&serviceSystemKey=%s&urlType=%s&returnUrl=";

    // bookId
    private static final String BOOK_3D_PICTURES = "api/3dbook/pictures?bookId=%s";
    // vip (1 or 0)
    private static final String AR_DATA_V5 = "api/v5/ar?vip=%s";
    // category, bookIds, lastUpdate
    private static final String AUDIO_BOOK_LIST_V5 = "api/v5/audio/booklist?category=%s&bookIds=%s&lastUpdate=%s";
    // type, bookIds
    private static final String AUDIO_INFO_V5 = "api/v5/audio/info?type=%s&bookIds=%s";
    // hexUrl (1 or 0)
    private static final String AUDIO_PKG_CATEGORY_V5 = "api/v5/audio/category?hexUrl=%s";
    // sessionKey
    private static final String BANNER_ARTICLE_PACKAGE_V5 = "api/v5/banner/article?sessionKey=%s";
    // sessionKey, device
    private static final String BANNER_V5 = "api/v5/banner?sessionKey=%s&device=%s";
    private static final String BLOG_CATEGORIES_V5 = "api/v5/blog/categories";
    // sessionKey, familyId, checksum
    private static final String FAMILY_CHECK = "api/family/check?sessionKey=%s&familyId=%s&checksum=%s";
    private static final String FAVORITE = "api/v5/favorite";
    // bookId
    private static final String NEW_AR_OBJ_ZIP = "api/ar/obj?bookId=%s";
    // pkgid
    private static final String NEW_RELEASE = "api/v5/newrelease?pkgid=%s";
    // pkgid
    private static final String POPULAR = "api/v5/popular?pkgid=%s";
    // pkgid
    private static final String READ_USUAL = "api/v5/readusual?pkgid=%s";
    // sessionKey, rented (1 or 0)
    private static final String OMIA_EVENT_ARTICLE = "api/omia/articles?sessionKey=%s&rented=%s";
    // sessionKey, bookId
    private static final String OMIA_EVENT_ARTICLE_RECOMMEND = "api/omia/recommend?sessionKey=%s&bookId=%s";
    // otp, device, uuid, brand, model, osVer
    private static final String OTP_2_SESSION_KEY = "api/otp/session?otp=%s&device=%s&uuid=%s&brand=%s&model=%s&osVer=%s";
    // type, uniqueId; POST adds, DELETE removes
    private static final String ORDER_BOOK_NOTIFICATION = "api/notification/%s/%s";
    // sessionKey, device, read (1 or 0)
    private static final String PUSH_LIST = "api/push/list?sessionKey=%s&device=%s&read=%s";
    // sessionKey, device
    private static final String RECOMMEND_BOOK = "api/recommend/books?sessionKey=%s&device=%s";
    // sessionKey, device, language
    private static final String RECOMMEND_KEYWORD = "api/recommend/keywords?sessionKey=%s&device=%s&language=%s";
    // index, limit
    private static final String RECOMMENDER_V5 = "api/v5/recommender?index=%s&limit=%s";
    // keyword, page
    private static final String SEARCH_RESULT = "api/search?keyword=%s&page=%s";
    // sessionKey, articleId, device
    private static final String SELECTION_ARTICLE_RECOMMEND = "api/selection/recommend?sessionKey=%s&articleId=%s&device=%s";
    // sessionKey, articleId, device
    private static final String SELECTION_ARTICLE = "api/selection/article?sessionKey=%s&articleId=%s&device=%s";
    // sessionKey, lastSyncTime, lastArticleId
    private static final String SELECTION_LATEST = "api/selection/latest?sessionKey=%s&lastSyncTime=%s&lastArticleId=%s";
    // sessionKey
    private static final String SELECTION_VIP_ARTICLE_TYPES = "api/selection/vip/types?sessionKey=%s";
    // sessionKey, device, page, size, latest (1 or 0), typeId
    private static final String SELECTION_VIP_ARTICLE = "api/selection/vip?sessionKey=%s&device=%s&page=%s&size=%s&latest=%s&typeId=%s";
    private static final String SEND_IAP_RECEIPT = "api/iap/receipt";
    private static final String SERVER_IP = "api/server/ip";
    // sessionKey, bookIds, period (0 or 1), device
    private static final String SINGLE_BOOK_V5 = "api/v5/book?sessionKey=%s&bookIds=%s&period=%s&device=%s";
    // sessionKey, bookId, type
    private static final String SUGGEST_BOOKS_V5 = "api/v5/suggest?sessionKey=%s&bookId=%s&type=%s";
    // device, bookId
    private static final String TRIAL_BOOK = "api/trial?device=%s&bookId=%s";
    // sessionKey
    private static final String USER_BUY_RECOMMEND_V5 = "api/v5/user/buyrecommend?sessionKey=%s";
    // sessionKey, updateTime, deviceId
    private static final String USER_DOWNLOAD_RECORD_V5 = "api/v5/user/downloads?sessionKey=%s&updateTime=%s&deviceId=%s";
    // sessionKey
    private static final String USER_MR_PACKAGE_LIST = "api/user/packages?sessionKey=%s";
    // sessionKey, bookId
    private static final String USER_RENT_HISTORY = "api/user/rents?sessionKey=%s&bookId=%s";
    // device
    private static final String WELCOME_LIST = "api/welcome?device=%s";
    private static final String HIDE_BOOK_DOWNLOAD_LOG_V5 = "api/v5/log/download/hide";
    private static final String AUDIO_DOWNLOAD_LOG_V5 = "api/v5/log/audio";
    private static final String COOKIE_CLICK_LOG_V5 = "api/v5/log/cookie";
    private static final String PRIVACY_STATEMENT_CONFIRM_V5 = "api/v5/log/privacy";
    private static final String USER_DOWNLOAD_LOG_V5 = "api/v5/log/download";
    private static final String WORLD_BOOK_DAY_USER_LOCATION_V5 = "api/v5/log/location";

    private static final String MISSION_ACTIVITY_V5 = "/api/v5/mission/activities";
    // missionId
    private static final String MISSION_ACTIVITY_CONTENT_V5 = "/api/v5/mission/activities/%s";
    // sessionKey
    private static final String MISSION_AUTH_TOKEN_V5 = "/api/v5/mission/auth/token?sessionKey=%s";
    private static final String MISSION_AWARDS_V5 = "/api/v5/mission/awards";
    // missionId
    private static final String MISSION_AWARDS_CONTENT_V5 = "/api/v5/mission/awards/%s";
    // pointId
    private static final String MISSION_DO_EXCHANGE_V5 = "/api/v5/mission/exchange/%s";
    // "points", "experience" or "coupon"
    private static final String MISSION_EXCHANGE_RECORD_V5 = "/api/v5/mission/records/%s";
    private static final String MISSION_EXCHANGE_V5 = "/api/v5/mission/exchange";
    private static final String MISSION_OTP_V5 = "/api/v5/mission/otp";
    private static final String MISSION_POINTS_V5 = "/api/v5/mission/points";
    // calendar date, force (1 or 0); GET reads, POST signs in
    private static final String MISSION_SIGN_IN_V5 = "/api/v5/mission/signin?date=%s&force=%s";
    private static final String MISSION_TOKEN_LOGOUT_V5 = "/api/v5/mission/auth/logout";

    public static void setStage(boolean stage) {
        isStage = stage;
    }

    public static void setHttps(boolean https) {
        isHttps = https;
    }

    /**
     * Test wins over stage; with https off the production and stage hosts are reached over http.
     */
    private static String feed(String path) {
        String domain = isTest() ? TESTING_DOMAIN : isStage ? STAGE_DOMAIN : PRODUCTION_DOMAIN;
        if (!isHttps) {
            domain = domain.replace("https://", "http://");
        }
        return host(domain + path);
    }

    /**
     * The mission server's address without a trailing slash; image and action paths are appended
     * to it as they come.
     */
    public static String getMissionDomain() {
        return host(isTest() ? MISSION_TESTING_DOMAIN : MISSION_DOMAIN);
    }

    public static String GetHomeData() {
        return feed(HOME_DATA);
    }

    public static String GetBookListUrlV5() {
        return feed(BOOK_LIST_V5);
    }

    public static String GetBookListByISBNUrlV6() {
        return feed(BOOK_LIST_BY_ISBN_V6);
    }

    public static String GetBookListFromBookIdUrlV5() {
        return feed(BOOK_LIST_FROM_BOOK_ID_V5);
    }

    public static String GetListsUrl() {
        return feed(LISTS);
    }

    public static String GetBookInfoUrl() {
        return feed(BOOK_INFO);
    }

    public static String GetBlogCategoryDataV5() {
        return feed(BLOG_CATEGORY_DATA_V5);
    }

    public static String GetCompanyArData() {
        return feed(COMPANY_AR_DATA);
    }

    public static String GetTicketsUrl() {
        return feed(TICKETS);
    }

    public static String GetIapInfo() {
        return feed(IAP_INFO);
    }

    public static String GetCurrentVersionUrl() {
        return feed(CURRENT_VERSION);
    }

    public static String GetSessionKey2OTP() {
        return feed(SESSION_KEY_2_OTP);
    }

    public static String SetPushClickLogV5() {
        return feed(PUSH_CLICK_LOG_V5);
    }

    public static String getSyncPkgCategory() {
        return feed(SYNC_PKG_CATEGORY);
    }

    public static String UploadGCMToken() {
        return feed(UPLOAD_GCM_TOKEN);
    }

    public static String GetBookByFilesUrl() {
        return feed(BOOK_BY_FILES);
    }

    public static String GetBookByPagesUrl() {
        return feed(BOOK_BY_PAGES);
    }

    public static String GetBookByPagesForPPDFUrl() {
        return feed(BOOK_BY_PAGES_FOR_PPDF);
    }

    public static String GetBookByParmsUrl() {
        return feed(BOOK_BY_PARMS);
    }

    public static String GetBookByPdfOnlyChapter() {
        return feed(BOOK_BY_PDF_ONLY_CHAPTER);
    }

    public static String GetWebArticleDownloadUrl() {
        return feed(WEB_ARTICLE_DOWNLOAD);
    }

    public static String getOwnLoginUrl() {
        return feed(OWN_LOGIN);
    }

    public static String GetLoginFromWeb() {
        return feed(LOGIN_FROM_WEB);
    }

    public static String getAppleLoginUrl() {
        return feed(APPLE_LOGIN);
    }

    public static String getSSOReturnUrl() {
        return feed(SSO_RETURN);
    }

    public static String getOwnRegisterUrl() {
        return feed(OWN_REGISTER);
    }

    public static String GetLBSLoginFromWeb() {
        return feed(LBS_LOGIN_FROM_WEB);
    }

    public static String GetLBSLoginFromEdu() {
        return feed(LBS_LOGIN_FROM_EDU);
    }

    public static String GetLBSLoginFromTpu() {
        return feed(LBS_LOGIN_FROM_TPU);
    }

    public static String GetLBSLoginFromQrcode() {
        return feed(LBS_LOGIN_FROM_QRCODE);
    }

    public static String GetSSOFBUrl() {
        return feed(SSO_FB);
    }

    public static String GetSSOGoogleUrl() {
        return feed(SSO_GOOGLE);
    }

    /**
     * Not a URL: the query suffix that follows an SSO URL.
     */
    public static String getSSOCommonParam() {
        return SSO_COMMON_PARAM;
    }

    public static String GetMissionActivityV5() {
        return getMissionDomain() + MISSION_ACTIVITY_V5;
    }

    public static String GetMissionActivityContentV5() {
        return getMissionDomain() + MISSION_ACTIVITY_CONTENT_V5;
    }

    public static String GetMissionAuthTokenV5() {
        return getMissionDomain() + MISSION_AUTH_TOKEN_V5;
    }

    public static String GetMissionAwardsV5() {
        return getMissionDomain() + MISSION_AWARDS_V5;
    }

    public static String GetMissionAwardsContentV5() {
        return getMissionDomain() + MISSION_AWARDS_CONTENT_V5;
    }

    public static String GetMissionDoExchangeV5() {
        return getMissionDomain() + MISSION_DO_EXCHANGE_V5;
    }

    public static String GetMissionExchangeRecordV5() {
        return getMissionDomain() + MISSION_EXCHANGE_RECORD_V5;
    }

    public static String Get3DBookPictures() {
        return feed(BOOK_3D_PICTURES);
    }

    public static String GetArDataV5() {
        return feed(AR_DATA_V5);
    }

    public static String GetAudioBookListV5() {
        return feed(AUDIO_BOOK_LIST_V5);
    }

    public static String GetAudioInfoV5() {
        return feed(AUDIO_INFO_V5);
    }

    public static String GetAudioPkgCategoryV5() {
        return feed(AUDIO_PKG_CATEGORY_V5);
    }

    public static String GetBannerArticlePackageV5() {
        return feed(BANNER_ARTICLE_PACKAGE_V5);
    }

    public static String GetBannerV5() {
        return feed(BANNER_V5);
    }

    public static String GetBlogCategoriesV5() {
        return feed(BLOG_CATEGORIES_V5);
    }

    public static String GetFamilyCheckUrl() {
        return feed(FAMILY_CHECK);
    }

    public static String GetFavoriteUrl() {
        return feed(FAVORITE);
    }

    public static String GetNewARObjZip() {
        return feed(NEW_AR_OBJ_ZIP);
    }

    public static String GetNewRelease() {
        return feed(NEW_RELEASE);
    }

    public static String GetPopular() {
        return feed(POPULAR);
    }

    public static String GetReadUsual() {
        return feed(READ_USUAL);
    }

    public static String GetOMIAEventArticle() {
        return feed(OMIA_EVENT_ARTICLE);
    }

    public static String GetOMIAEventArticleRecommend() {
        return feed(OMIA_EVENT_ARTICLE_RECOMMEND);
    }

    public static String GetOTP2SessionKey() {
        return feed(OTP_2_SESSION_KEY);
    }

    public static String GetOrderBookNotificationUrl() {
        return feed(ORDER_BOOK_NOTIFICATION);
    }

    public static String GetPushListUrl() {
        return feed(PUSH_LIST);
    }

    public static String GetRecommendBookUrl() {
        return feed(RECOMMEND_BOOK);
    }

    public static String GetRecommendKeywordUrl() {
        return feed(RECOMMEND_KEYWORD);
    }

    public static String GetRecommenderV5() {
        return feed(RECOMMENDER_V5);
    }

    public static String GetSearchResultUrl() {
        return feed(SEARCH_RESULT);
    }

    public static String GetSelectionArticleRecommendUrl() {
        return feed(SELECTION_ARTICLE_RECOMMEND);
    }

    public static String GetSelectionArticleUrl() {
        return feed(SELECTION_ARTICLE);
    }

    public static String GetSelectionLatestUrl() {
        return feed(SELECTION_LATEST);
    }

    public static String GetSelectionVIPArticleTypesUrl() {
        return feed(SELECTION_VIP_ARTICLE_TYPES);
    }

    public static String GetSelectionVIPArticleUrl() {
        return feed(SELECTION_VIP_ARTICLE);
    }

    public static String GetSendIapReceiptUrl() {
        return feed(SEND_IAP_RECEIPT);
    }

    public static String GetServerIPUrl() {
        return feed(SERVER_IP);
    }

    public static String GetSingleBookUrlV5() {
        return feed(SINGLE_BOOK_V5);
    }

    public static String GetSuggestBooksV5() {
        return feed(SUGGEST_BOOKS_V5);
    }

    public static String GetTrialBookUrl() {
        return feed(TRIAL_BOOK);
    }

    public static String GetUserBuyRecommendV5() {
        return feed(USER_BUY_RECOMMEND_V5);
    }

    public static String GetUserDownloadRecordUrlV5() {
        return feed(USER_DOWNLOAD_RECORD_V5);
    }

    public static String GetUserMRPackageListUrl() {
        return feed(USER_MR_PACKAGE_LIST);
    }

    public static String GetUserRentHistoryUrl() {
        return feed(USER_RENT_HISTORY);
    }

    public static String GetWelecomeListUrl() {
        return feed(WELCOME_LIST);
    }

    public static String HideBookDownloadLogV5() {
        return feed(HIDE_BOOK_DOWNLOAD_LOG_V5);
    }

    public static String SendAudioDownloadLogV5() {
        return feed(AUDIO_DOWNLOAD_LOG_V5);
    }

    public static String SendCookieClickLogV5() {
        return feed(COOKIE_CLICK_LOG_V5);
    }

    public static String SendPrivacyStatementConfirmV5() {
        return feed(PRIVACY_STATEMENT_CONFIRM_V5);
    }

    public static String SendUserDownloadLogV5() {
        return feed(USER_DOWNLOAD_LOG_V5);
    }

    public static String SendWorldBookDayUserLocationV5() {
        return feed(WORLD_BOOK_DAY_USER_LOCATION_V5);
    }

    public static String GetMissionExchangeV5() {
        return getMissionDomain() + MISSION_EXCHANGE_V5;
    }

    public static String GetMissionOTPV5() {
        return getMissionDomain() + MISSION_OTP_V5;
    }

    public static String GetMissionPointsV5() {
        return getMissionDomain() + MISSION_POINTS_V5;
    }

    public static String GetMissionSignInV5() {
        return getMissionDomain() + MISSION_SIGN_IN_V5;
    }

    public static String GetMissionTokenLogoutV5() {
        return getMissionDomain() + MISSION_TOKEN_LOGOUT_V5;
    }
}
