package com.cyvoria.eReader.util.events;

import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.server.data.Server3DBookImagesZipInfo;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.cyvoria.eReader.server.data.ServerNewArObjZipInfo;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendData;

import java.util.List;

/**
 * Bus events that report the outcome of server requests and downloads, posted through
 * {@link BusProvider} (mostly by CommunicationLogic). Most carry an EventType telling success
 * from failure, plus the result their subscribers read.
 * Not to be confused with com.cyvoria.eReader.manager.communication.RequestEvent, which groups
 * the broadcast status enums.
 */
public class RequestEvent {

    public static class DownloadProgressEvent {
        private final String urlstrId;
        private final int percentage;
        private final int fileSize;

        public DownloadProgressEvent(String urlstrId, int percentage, int fileSize) {
            this.urlstrId = urlstrId;
            this.percentage = percentage;
            this.fileSize = fileSize;
        }

        public String getUrlstrId() {
            return urlstrId;
        }

        public int getPercentage() {
            return percentage;
        }

        @Override
        public String toString() {
            return "DownloadProgressEvent [urlstrId=" + urlstrId + ", percentage=" + percentage + ", fileSize=" + fileSize + "]";
        }
    }

    public static class LoginStatusChangeEvent {
        public final boolean isLogin;

        public LoginStatusChangeEvent(boolean isLogin) {
            this.isLogin = isLogin;
        }
    }

    public static class NotifyEventAddOrDeleteFollowAudioBook {
        public enum EventType {
            ADD, DELETE
        }

        public final EventType type;
        public final String uniqueId;

        public NotifyEventAddOrDeleteFollowAudioBook(EventType type, String uniqueId) {
            this.type = type;
            this.uniqueId = uniqueId;
        }
    }

    /**
     * A request's result, named by the request class and id; data is the parsed result on SUCCEED.
     */
    public static class RequestBusEvent {
        public enum Event {
            SUCCEED, ERROR
        }

        private final Class<?> requestClass;
        private final long requestId;
        private final Event requestEvent;
        private Object data;

        public RequestBusEvent(Class<?> requestClass, long requestId, Event requestEvent) {
            this.requestClass = requestClass;
            this.requestId = requestId;
            this.requestEvent = requestEvent;
        }

        public Event getRequestEvent() {
            return requestEvent;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

    public static class RequestEventAuthMissionAbnormal {
    }

    public static class RequestEventAuthTokenLogout {
        public enum EventType {
            SUCCESS
        }

        public final EventType type;

        public RequestEventAuthTokenLogout(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventCouponExchange {
        public enum EventType {
            SUCCESS
        }

        public final EventType type;

        public RequestEventCouponExchange(EventType type) {
            this.type = type;
        }
    }

    /**
     * fromWhere names the screen that asked, so that screen can skip reloading its own list.
     */
    public static class RequestEventDeleteOrderBookNotification {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        private final String fromWhere;

        public RequestEventDeleteOrderBookNotification(EventType type, String fromWhere) {
            this.type = type;
            this.fromWhere = fromWhere;
        }

        public String getFromWhere() {
            return fromWhere;
        }
    }

    public static class RequestEventFamilyCheck {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventFamilyCheck(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGet3DBookPictures {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final Server3DBookImagesZipInfo info;

        public RequestEventGet3DBookPictures(EventType type, Server3DBookImagesZipInfo info) {
            this.type = type;
            this.info = info;
        }
    }

    public static class RequestEventGetArData {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final Object data;

        public RequestEventGetArData(EventType type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class RequestEventGetArticleInfo {
        public enum GetArticleInfoType {
            SUCCESS, FAIL
        }

        public final GetArticleInfoType mType;
        public final ServerRecommendArticles mRecommendArticles;

        public RequestEventGetArticleInfo(GetArticleInfoType mType, ServerRecommendArticles mRecommendArticles) {
            this.mType = mType;
            this.mRecommendArticles = mRecommendArticles;
        }
    }

    public static class RequestEventGetAudioBookInfo {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetAudioBookInfo(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetAudioBookList {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final String categoryIds;

        public RequestEventGetAudioBookList(EventType type, String categoryIds) {
            this.type = type;
            this.categoryIds = categoryIds;
        }
    }

    public static class RequestEventGetAudioPkgCategory {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final String packageId;
        public final boolean isFinish;

        public RequestEventGetAudioPkgCategory(EventType type) {
            this(type, null, false);
        }

        public RequestEventGetAudioPkgCategory(EventType type, String packageId, boolean isFinish) {
            this.type = type;
            this.packageId = packageId;
            this.isFinish = isFinish;
        }
    }

    public static class RequestEventGetBlogCategories {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetBlogCategories(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetBlogCategoryData {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetBlogCategoryData(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetBookList {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final String viewId;

        public RequestEventGetBookList(EventType type, String viewId) {
            this.type = type;
            this.viewId = viewId;
        }
    }

    public static class RequestEventGetCompanyArData {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final ServerCompanyArData data;

        public RequestEventGetCompanyArData(EventType type, ServerCompanyArData data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class RequestEventGetFavorite {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final List favorites;

        public RequestEventGetFavorite(EventType type) {
            this(type, null);
        }

        public RequestEventGetFavorite(EventType type, List favorites) {
            this.type = type;
            this.favorites = favorites;
        }
    }

    public static class RequestEventGetHomeData {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetHomeData(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetIapInfo {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final ServerIapInfo.IapInfoData infoData;

        public RequestEventGetIapInfo(EventType type, ServerIapInfo.IapInfoData infoData) {
            this.type = type;
            this.infoData = infoData;
        }
    }

    public static class RequestEventGetMissionActivity {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetMissionActivity(EventType type) {
            this.type = type;
        }
    }

    /**
     * The content's mission fields come from the request, so subscribers know which mission the
     * content belongs to.
     */
    public static class RequestEventGetMissionActivityContent {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        private String missionId;
        private MissionFragment.MissionActivityType activityType;
        private String awards_points;
        private String imagePointer;
        private String sign_in_type;

        public RequestEventGetMissionActivityContent(EventType type) {
            this.type = type;
        }

        public void setMissionId(String missionId) {
            this.missionId = missionId;
        }

        public void setActivityType(MissionFragment.MissionActivityType activityType) {
            this.activityType = activityType;
        }

        public void setAwards_points(String awards_points) {
            this.awards_points = awards_points;
        }

        public void setImagePointer(String imagePointer) {
            this.imagePointer = imagePointer;
        }

        public String getSign_in_type() {
            return sign_in_type;
        }

        public void setSign_in_type(String sign_in_type) {
            this.sign_in_type = sign_in_type;
        }
    }

    public static class RequestEventGetMissionAuthToken {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetMissionAuthToken(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetMissionAwards {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetMissionAwards(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetMissionAwardsContent {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        private String missionId;
        private String imageType;
        private String imagePointer;
        private MissionFragment.MissionAwardsType awardsType;
        private String awards_points;

        public RequestEventGetMissionAwardsContent(EventType type) {
            this.type = type;
        }

        public void setMissionId(String missionId) {
            this.missionId = missionId;
        }

        public void setImageType(String imageType) {
            this.imageType = imageType;
        }

        public void setImagePointer(String imagePointer) {
            this.imagePointer = imagePointer;
        }

        public void setAwardsType(MissionFragment.MissionAwardsType awardsType) {
            this.awardsType = awardsType;
        }

        public void setAwards_points(String awards_points) {
            this.awards_points = awards_points;
        }
    }

    public static class RequestEventGetMissionDoExchange {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final MissionExchangeAdapter.DoExchangeData doExchangeData;
        public final int ErrorCode;
        public final String ErrorMsg;

        public RequestEventGetMissionDoExchange(EventType type, MissionExchangeAdapter.DoExchangeData doExchangeData) {
            this(type, doExchangeData, 0, null);
        }

        public RequestEventGetMissionDoExchange(EventType type, MissionExchangeAdapter.DoExchangeData doExchangeData, int errorCode, String errorMsg) {
            this.type = type;
            this.doExchangeData = doExchangeData;
            this.ErrorCode = errorCode;
            this.ErrorMsg = errorMsg;
        }
    }

    public static class RequestEventGetMissionExchange {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetMissionExchange(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetMissionExchangeRecord {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE recordType;

        public RequestEventGetMissionExchangeRecord(EventType type, MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE recordType) {
            this.type = type;
            this.recordType = recordType;
        }
    }

    public static class RequestEventGetMissionOTP {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        private final String otp;

        public RequestEventGetMissionOTP(EventType type) {
            this(type, null);
        }

        public RequestEventGetMissionOTP(EventType type, String otp) {
            this.type = type;
            this.otp = otp;
        }

        public String getOtp() {
            return otp;
        }
    }

    public static class RequestEventGetMissionPoints {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetMissionPoints(EventType type) {
            this.type = type;
        }
    }

    /**
     * One request both reads and sets the sign-in, so the type tells GET from SET.
     */
    public static class RequestEventGetMissionSignIn {
        public enum EventType {
            GET_SUCCESS, GET_FAIL, SET_SUCCESS, SET_FAIL
        }

        public final String userId;
        public final String missionId;
        public final EventType type;

        public RequestEventGetMissionSignIn(String userId, String missionId, EventType type) {
            this.userId = userId;
            this.missionId = missionId;
            this.type = type;
        }
    }

    public static class RequestEventGetNewArObjZip {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final ServerNewArObjZipInfo info;

        public RequestEventGetNewArObjZip(EventType type, ServerNewArObjZipInfo info) {
            this.type = type;
            this.info = info;
        }
    }

    public static class RequestEventGetNewRelease {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final int dataCount;

        public RequestEventGetNewRelease(EventType type, int dataCount) {
            this.type = type;
            this.dataCount = dataCount;
        }
    }

    public static class RequestEventGetOMIAEventArticle {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam;

        public RequestEventGetOMIAEventArticle(EventType type, GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam) {
            this.type = type;
            this.extraParam = extraParam;
        }
    }

    public static class RequestEventGetOMIAEventArticleRecommend {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final ServerOMIAEventArticle articles;

        public RequestEventGetOMIAEventArticleRecommend(EventType type, ServerOMIAEventArticle articles) {
            this.type = type;
            this.articles = articles;
        }
    }

    public static class RequestEventGetPopular {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final int dataCount;

        public RequestEventGetPopular(EventType type, int dataCount) {
            this.type = type;
            this.dataCount = dataCount;
        }
    }

    public static class RequestEventGetReadUsual {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final int dataCount;

        public RequestEventGetReadUsual(EventType type, int dataCount) {
            this.type = type;
            this.dataCount = dataCount;
        }
    }

    public static class RequestEventGetRecommendBook {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetRecommendBook(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetRecommendData {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final ServerRecommendData data;

        public RequestEventGetRecommendData(EventType type, ServerRecommendData data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class RequestEventGetRecommendKeyword {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetRecommendKeyword(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetRecommendTheme {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetRecommendTheme(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetSearchResult {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final String searchId;

        public RequestEventGetSearchResult(EventType type) {
            this(type, null);
        }

        public RequestEventGetSearchResult(EventType type, String searchId) {
            this.type = type;
            this.searchId = searchId;
        }
    }

    public static class RequestEventGetSingleBook {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final String message;

        public RequestEventGetSingleBook(EventType type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    public static class RequestEventGetSuggestBook {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetSuggestBook(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetUserDownloadRecord {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetUserDownloadRecord(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventGetVipArticleTypes {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;

        public RequestEventGetVipArticleTypes(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventMissionActivityList {
        public enum EventType {
            SUCCESS
        }

        public final EventType type;

        public RequestEventMissionActivityList(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventMissionExchangeList {
        public enum EventType {
            SUCCESS
        }

        public final EventType type;

        public RequestEventMissionExchangeList(EventType type) {
            this.type = type;
        }
    }

    public static class RequestEventNotifyExperienceCountDown {
    }

    public static class RequestEventOpenBlogReader {
        private final int blogId;

        public RequestEventOpenBlogReader(int blogId) {
            this.blogId = blogId;
        }

        public int getBlogId() {
            return blogId;
        }
    }

    /**
     * fromWhere names the screen that asked, so that screen can skip reloading its own list.
     */
    public static class RequestEventOrderBookNotification {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        private final String fromWhere;

        public RequestEventOrderBookNotification(EventType type, String fromWhere) {
            this.type = type;
            this.fromWhere = fromWhere;
        }

        public String getFromWhere() {
            return fromWhere;
        }
    }

    /**
     * The login result. The fields carry the names of the login response's keys, so the response
     * is read into this class with Gson; requestResultCode is 0 then, and a failed request posts
     * its own code through the constructor.
     */
    public static class RequestEventPostLoginDone {
        private int requestResultCode;
        private String resultCode;
        private String sessionKey;
        private String user_id;
        private String account;
        private int tpa_id;
        private String msisdn;
        private String chtsn;
        private String subno;
        private String expires;
        private String branch_id;
        private String run_id;
        private String use_type;
        private String company_id;
        private String unit_code;
        private String is_clear_book;
        private String is_update_book40;
        private String is_423_contest;
        private boolean privacy_confirm;
        private String bn_logo;
        private String ar_service_check;
        private String ar_service_url;
        private Experience experience;

        public static class Experience {
            private String resultCode;
            private String message;

            public String getResultCode() {
                return resultCode;
            }

            public String getMessage() {
                return message;
            }
        }

        private RequestEventPostLoginDone() {
        }

        public RequestEventPostLoginDone(int requestResultCode) {
            this.requestResultCode = requestResultCode;
        }

        public int getRequestResultCode() {
            return requestResultCode;
        }

        public String getResultCode() {
            return resultCode;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public String getUser_id() {
            return user_id;
        }

        public String getAccount() {
            return account;
        }

        public int getTpa_id() {
            return tpa_id;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getChtsn() {
            return chtsn;
        }

        public String getSubno() {
            return subno;
        }

        public String getExpires() {
            return expires;
        }

        public String getBranch_id() {
            return branch_id;
        }

        public String getRun_id() {
            return run_id;
        }

        public String getUse_type() {
            return use_type;
        }

        public String getCompany_id() {
            return company_id;
        }

        public String getUnit_code() {
            return unit_code;
        }

        public String getIs_clear_book() {
            return is_clear_book;
        }

        public String getIs_update_book40() {
            return is_update_book40;
        }

        public String getIs_423_contest() {
            return is_423_contest;
        }

        public boolean isPrivacy_confirm() {
            return privacy_confirm;
        }

        public String getBn_logo() {
            return bn_logo;
        }

        public String getAr_service_check() {
            return ar_service_check;
        }

        public String getAr_service_url() {
            return ar_service_url;
        }

        public Experience getExperience() {
            return experience;
        }
    }

    public static class RequestEventSendIapReceipt {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final IapUnSendData data;

        public RequestEventSendIapReceipt(EventType type, IapUnSendData data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class RequestEventSessionKey2OTP {
        public enum EventType {
            SUCCESS, FAIL
        }

        public final EventType type;
        public final String otp;

        public RequestEventSessionKey2OTP(EventType type, String otp) {
            this.type = type;
            this.otp = otp;
        }
    }
}
