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
    private static final String LBS_LOGIN_FROM_EDU = "member/lbs/edu?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s";
    // device, uuid, brand, model, osVer, location, otp, username
    private static final String LBS_LOGIN_FROM_TPU = "member/lbs/tpu?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s&otp=%s&username=%s";
    // device, uuid, brand, model, osVer, location, code
    private static final String LBS_LOGIN_FROM_QRCODE = "member/lbs/qrcode?device=%s&uuid=%s&brand=%s&model=%s&osVer=%s&location=%s&code=%s";
    // accessToken, accountId, expires; getSSOCommonParam follows
    private static final String SSO_FB = "member/sso/facebook?accessToken=%s&accountId=%s&expires=%s";
    private static final String SSO_GOOGLE = "member/sso/google?accessToken=%s&accountId=%s&expires=%s";
    // serviceSystemId, serviceSystemKey, urlType; the URL-encoded return URL follows
    private static final String SSO_COMMON_PARAM = "&serviceSystemId=%s&serviceSystemKey=%s&urlType=%s&returnUrl=";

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
}
