/*
 * Builds network requests, ranks them, queues them in one RequestManager, and turns their
 * lifecycle callbacks into results that the rest of the app can observe. Each public builder makes
 * an id, attaches the shared mRequestListener and hands the request to addRequest. addRequest may
 * pause a less urgent running request by cloning it, and the clone is queued again when the next
 * request starts. A builder returns the request id as a ticket, or -1 when it decided to send
 * nothing. Results go out either as bus events posted through BusProvider or as local broadcasts
 * built by notifyOldRequest, keyed by a RequestType action string; a few types use both. Starting
 * a request stops the DownloadLogic task, and once the queue drains the task restarts unless the
 * process is the reader process.
 */
package com.cyvoria.eReader.business.logic;

import com.cyvoria.eReader.StaticResource;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.Get3DBookPicturesRequestParam;
import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.GetNewARObjZipRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.GetRecommenderRequestParam;
import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.data.SetPushClickLogRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.RequestCloneable;
import com.cyvoria.eReader.request.feed.DeleteOrderBookNotificationRequest;
import com.cyvoria.eReader.request.feed.FamilyCheckRequest;
import com.cyvoria.eReader.request.feed.FeedLogin;
import com.cyvoria.eReader.request.feed.Get3DBookPicturesRequest;
import com.cyvoria.eReader.request.feed.GetArDataRequestV5;
import com.cyvoria.eReader.request.feed.GetAudioBookListRequestV5;
import com.cyvoria.eReader.request.feed.GetAudioInfoRequestV5;
import com.cyvoria.eReader.request.feed.GetAudioPkgCategoryRequestV5;
import com.cyvoria.eReader.request.feed.GetBannerArticlePackageRequestV5;
import com.cyvoria.eReader.request.feed.GetBannerRequestV5;
import com.cyvoria.eReader.request.feed.GetBlogCategoriesRequestV5;
import com.cyvoria.eReader.request.feed.GetBlogCategoryDataRequestV5;
import com.cyvoria.eReader.request.feed.GetBookInfoRequest;
import com.cyvoria.eReader.request.feed.GetBookListRequestV5;
import com.cyvoria.eReader.request.feed.GetCompanyArDataRequest;
import com.cyvoria.eReader.request.feed.GetCouponTicketRequest;
import com.cyvoria.eReader.request.feed.GetFavoriteRequest;
import com.cyvoria.eReader.request.feed.GetFullBookListRequest;
import com.cyvoria.eReader.request.feed.GetHomeDataRequest;
import com.cyvoria.eReader.request.feed.GetIapInfoRequest;
import com.cyvoria.eReader.request.feed.GetMissionActivityAnswerDownloadListRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivityContentRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivityRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionActivitySearchListRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAuthTokenRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsContentRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionDoExchangeRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRecordRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionOTPRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionPointsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionSignInRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionTokenLogoutRequestV5;
import com.cyvoria.eReader.request.feed.GetNewARObjZipRequest;
import com.cyvoria.eReader.request.feed.GetNewReleaseRequest;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRecommendRequest;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRequest;
import com.cyvoria.eReader.request.feed.GetPopularRequest;
import com.cyvoria.eReader.request.feed.GetPushListRequest;
import com.cyvoria.eReader.request.feed.GetReadUsualRequest;
import com.cyvoria.eReader.request.feed.GetRecommendBookRequest;
import com.cyvoria.eReader.request.feed.GetRecommendKeywordRequest;
import com.cyvoria.eReader.request.feed.GetRecommenderRequestV5;
import com.cyvoria.eReader.request.feed.GetSearchResultRequest;
import com.cyvoria.eReader.request.feed.GetSelectionArticleRecommendRequest;
import com.cyvoria.eReader.request.feed.GetSelectionArticleRequest;
import com.cyvoria.eReader.request.feed.GetSelectionLatestRequest;
import com.cyvoria.eReader.request.feed.GetSelectionVIPArticleRequest;
import com.cyvoria.eReader.request.feed.GetSelectionVIPArticleTypes;
import com.cyvoria.eReader.request.feed.GetSingleBookRequestV5;
import com.cyvoria.eReader.request.feed.GetSuggestBooksRequestV5;
import com.cyvoria.eReader.request.feed.GetTrialBookRequest;
import com.cyvoria.eReader.request.feed.GetUserBuyRecommendRequestV5;
import com.cyvoria.eReader.request.feed.GetUserDownloadRecordRequestV5;
import com.cyvoria.eReader.request.feed.GetUserMRPackageListRequest;
import com.cyvoria.eReader.request.feed.GetUserRentHistoryRequest;
import com.cyvoria.eReader.request.feed.GetWelecomeListRequest;
import com.cyvoria.eReader.request.feed.HideBookDownloadLogRequestV5;
import com.cyvoria.eReader.request.feed.OTP2SessionKeyRequest;
import com.cyvoria.eReader.request.feed.OrderBookNotificationRequest;
import com.cyvoria.eReader.request.feed.SendAudioDownloadLogRequestV5;
import com.cyvoria.eReader.request.feed.SendCookieClickLogRequestV5;
import com.cyvoria.eReader.request.feed.SendIapReceiptRequest;
import com.cyvoria.eReader.request.feed.SendPrivacyStatementConfirmRequest;
import com.cyvoria.eReader.request.feed.SendUserDownloadLogRequestV5;
import com.cyvoria.eReader.request.feed.SendWorldBookDayUserLocationRequestV5;
import com.cyvoria.eReader.request.feed.SessionKey2OTPRequest;
import com.cyvoria.eReader.request.feed.SetPushClickLogRequestV5;
import com.cyvoria.eReader.request.feed.UploadGCMTokenRequest;
import com.cyvoria.eReader.request.pis.DeleteArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.GetPisReadingRequest;
import com.cyvoria.eReader.request.pis.GetPreferenceRequest;
import com.cyvoria.eReader.request.pis.PisPostUserUpgradeRequest;
import com.cyvoria.eReader.request.pis.PostArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.SendErrorBackToServerRequest;
import com.cyvoria.eReader.request.pis.SendLogToServerRequest;
import com.cyvoria.eReader.request.pis.UncollectArticlesRequest;
import com.cyvoria.eReader.server.data.CouponTicket;
import com.cyvoria.eReader.server.data.Server3DBookImagesZipInfo;
import com.cyvoria.eReader.server.data.ServerArData;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.cyvoria.eReader.server.data.ServerNewArObjZipInfo;
import com.cyvoria.eReader.server.data.ServerNewRelease;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.cyvoria.eReader.server.data.ServerPopular;
import com.cyvoria.eReader.server.data.ServerReadUsual;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendData;
import com.cyvoria.eReader.server.data.ServerSelectionLastest;
import com.cyvoria.eReader.server.data.ServerSessionKey2OTP;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGet3DBookPictures;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategories;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategoryData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetCompanyArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetIapInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivity;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivityContent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwards;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwardsContent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionDoExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchangeRecord;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionOTP;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionSignIn;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetNewArObjZip;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetNewRelease;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticleRecommend;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetPopular;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetReadUsual;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendKeyword;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendTheme;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSearchResult;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSuggestBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetUserDownloadRecord;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetVipArticleTypes;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSendIapReceipt;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventSessionKey2OTP;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.RequestManager;
import zk.android.queue.QueueItem;

/**
 * Single app-wide coordinator, reached through getInstance. It also implements DownloadLogic's
 * listener, but of those callbacks only startDownload acts: it stops the download again while
 * requests remain queued. Every request built here shares one listener, so the running-request
 * fields below are written from one place and describe at most one request at a time.
 */
public class CommunicationLogic implements DownloadLogic.DownloadLogicListener {

    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance so that two
     * threads cannot build two managers.
     */
    private static CommunicationLogic communicationLogic;
    /**
     * Log tag taken from the runtime class name and used by every DEBUG call in this class.
     */
    private final String TAG = getClass().getSimpleName();

    // Local Broadcast key
    public static final String EVENT = "event";
    /**
     * MESSAGE carries a per-type text that notifyOldRequest fills, such as an error code, an
     * article count or an OTP. It stays an empty string when the type sets nothing.
     */
    public static final String MESSAGE = "message";
    /**
     * TICKET carries the getId() value of the request the broadcast concerns. This lets a receiver
     * tell apart two broadcasts of the same RequestType that come from different calls.
     */
    public static final String TICKET = "ticket";

    /**
     * Owns the queue every request goes through. stopAllRequests, stopRequest and getQueueSize are
     * thin wrappers over it, and onEnd and startDownload read its size to decide what
     * DownloadLogic should do.
     */
    private final RequestManager reqMgr;

    /**
     * The request that last reached onStart, cleared in onEnd. addRequest reads it to decide
     * whether a newly queued request should displace it; null means nothing is running and no
     * displacement happens.
     */
    private Request runningRequest;
    /**
     * Holds at most one clone of a displaced running request until the next onStart queues it
     * again. A second displacement before that onStart replaces the stored clone.
     */
    private Request reAddRequest;

    /**
     * Rank of the running request, or -1 when idle. Because addRequest only displaces when this
     * value is larger than the new rank, -1 rules out displacement while nothing runs.
     */
    private long nowPriority = -1;
    /**
     * Id of the running request, set in onStart and reset to -1 in onEnd together with the other
     * running-state fields.
     */
    private long executeId = -1;

    /**
     * Application context from HBApplication. It is used for the ActivityManager lookup in onEnd
     * and for LocalBroadcastManager, so a context that outlives any single screen is required
     * here.
     */
    private final Context mContext;

    /**
     * One shared listener instance for every request. It keeps the running-state fields in step
     * with the manager, pauses and resumes DownloadLogic, and routes each outcome to a bus event,
     * a broadcast or both, chosen by the request's class.
     */
    private Request.RequestListener mRequestListener = new Request.RequestListener() {

        // Runs when the manager begins a request. Any active download task is halted so that it
        // does not compete with the request, and runningRequest and nowPriority are updated before
        // any clone is re-queued, so a later addRequest compares against the request that actually
        // runs.
        @Override
        public void onStart(Request request) {
            DEBUG(TAG, "Request onStart request=" + request.toString());
            // stop current download task
            DownloadLogic.getInstance().stopDownloadTask();
            // record current request running id and priority
            executeId = request.getId();
            nowPriority = request.getPriority();
            runningRequest = request;

            // A clone waiting from an earlier displacement goes back into the queue with the rank
            // copied from the displaced original. It is handed the shared listener so its
            // callbacks reach this class, and the slot is emptied so the clone is queued only
            // once.
            if (reAddRequest != null) {
                DEBUG(TAG, "Request reAddRequest=" + reAddRequest + ", Priority =" + reAddRequest.getPriority() + ", Id=" + reAddRequest.getId());
                reqMgr.addRequest(reAddRequest, reAddRequest.getPriority());
                reAddRequest.setRequestListener(mRequestListener);
                reAddRequest = null;
            }

            // Every start is offered to notifyOldRequest, but only request classes that
            // notifyOldRequest knows produce a START broadcast; the rest are ignored there.
            notifyOldRequest(request, RequestNotifyType.START, null);
        }

        // Chooses the outcome by instanceof, checked from the top. Listed types post a bus event,
        // a few of them also broadcast, and any other class falls to the final else. The casts
        // assume each request class delivers its matching result type; a mismatch throws
        // ClassCastException out of this callback.
        @Override
        public void onSuccess(Request request, Object result) {
            DEBUG(TAG, "Request onSuccess request=" + request.toString());
            if (request instanceof GetSelectionArticleRequest) {
                BusProvider.getInstance().post(new RequestEventGetArticleInfo(RequestEventGetArticleInfo.GetArticleInfoType.SUCCESS, (ServerRecommendArticles) result));

            } else if (request instanceof GetSuggestBooksRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetSuggestBook(RequestEventGetSuggestBook.EventType.SUCCESS));

            } else if (request instanceof GetBookListRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetBookList(RequestEventGetBookList.EventType.SUCCESS, ((String) result)));

            } else if (request instanceof GetSelectionVIPArticleTypes) {
                BusProvider.getInstance().post(new RequestEventGetVipArticleTypes(RequestEventGetVipArticleTypes.EventType.SUCCESS));

            } else if (request instanceof GetBannerArticlePackageRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetRecommendTheme(RequestEventGetRecommendTheme.EventType.SUCCESS));

            } else if (request instanceof GetRecommendBookRequest) {
                BusProvider.getInstance().post(new RequestEventGetRecommendBook(RequestEventGetRecommendBook.EventType.SUCCESS));

            } else if (request instanceof GetMissionAuthTokenRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionAuthToken(RequestEventGetMissionAuthToken.EventType.SUCCESS));

            } else if (request instanceof GetMissionPointsRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionPoints(RequestEventGetMissionPoints.EventType.SUCCESS));

            } else if (request instanceof GetMissionActivityContentRequestV5) {
                // The event is filled from the request object, not from result, so the subscriber
                // gets back the mission id, activity type, points, image pointer and sign-in type
                // it asked with.
                RequestEventGetMissionActivityContent nowEvent = new RequestEventGetMissionActivityContent(RequestEventGetMissionActivityContent.EventType.SUCCESS);
                nowEvent.setMissionId(((GetMissionActivityContentRequestV5) request).getMissionId());
                nowEvent.setActivityType(((GetMissionActivityContentRequestV5) request).getActivityType());
                nowEvent.setAwards_points(((GetMissionActivityContentRequestV5) request).getAwards_points());
                nowEvent.setImagePointer(((GetMissionActivityContentRequestV5) request).getImagePointer());
                nowEvent.setSign_in_type(((GetMissionActivityContentRequestV5) request).getSign_in_type());
                BusProvider.getInstance().post(nowEvent);

            } else if (request instanceof GetMissionAwardsContentRequestV5) {
                RequestEventGetMissionAwardsContent nowEvent = new RequestEventGetMissionAwardsContent(RequestEventGetMissionAwardsContent.EventType.SUCCESS);
                nowEvent.setMissionId(((GetMissionAwardsContentRequestV5) request).getMissionId());
                nowEvent.setImageType(((GetMissionAwardsContentRequestV5) request).getImageType());
                nowEvent.setImagePointer(((GetMissionAwardsContentRequestV5) request).getImagePointer());
                nowEvent.setAwardsType(((GetMissionAwardsContentRequestV5) request).getAwardsType());
                nowEvent.setAwards_points(((GetMissionAwardsContentRequestV5) request).getAwards_points());
                BusProvider.getInstance().post(nowEvent);

            } else if (request instanceof GetMissionActivityRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionActivity(RequestEventGetMissionActivity.EventType.SUCCESS));

            } else if (request instanceof GetMissionAwardsRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionAwards(RequestEventGetMissionAwards.EventType.SUCCESS));

            } else if (request instanceof GetMissionExchangeRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionExchange(RequestEventGetMissionExchange.EventType.SUCCESS));

            } else if (request instanceof GetMissionSignInRequestV5) {
                // One request class serves both reading and setting the sign-in state. isSignIn
                // chooses SET_SUCCESS over GET_SUCCESS, and the user and mission ids are echoed so
                // that a subscriber can ignore answers for another mission.
                boolean isSignIn = ((GetMissionSignInRequestV5) request).isSignIn();
                String userId = ((GetMissionSignInRequestV5) request).getUserId();
                String missionId = ((GetMissionSignInRequestV5) request).getMissionId();

                RequestEventGetMissionSignIn.EventType eventType;

                if (isSignIn) {
                    eventType = RequestEventGetMissionSignIn.EventType.SET_SUCCESS;

                } else {
                    eventType = RequestEventGetMissionSignIn.EventType.GET_SUCCESS;
                }

                BusProvider.getInstance().post(new RequestEventGetMissionSignIn(userId, missionId, eventType));

            } else if (request instanceof GetMissionExchangeRecordRequestV5) {
                // The exchange-record event carries the type the request was built with, so two
                // record lists of different types loaded at the same time can be told apart.
                RequestEventGetMissionExchangeRecord event = new RequestEventGetMissionExchangeRecord(RequestEventGetMissionExchangeRecord.EventType.SUCCESS, ((GetMissionExchangeRecordRequestV5) request).getType());
                BusProvider.getInstance().post(event);

            } else if (request instanceof GetMissionDoExchangeRequestV5) {
                // The exchange data travels on the request object itself; the success event
                // forwards it as it is, and the failure branch forwards the same object.
                MissionExchangeAdapter.DoExchangeData returnData = ((GetMissionDoExchangeRequestV5) request).getDoExchangeData();
                BusProvider.getInstance().post(new RequestEventGetMissionDoExchange(RequestEventGetMissionDoExchange.EventType.SUCCESS, returnData));

            } else if (request instanceof GetMissionOTPRequestV5) {
                String otp = ((GetMissionOTPRequestV5) request).getOtp();
                BusProvider.getInstance().post(new RequestEventGetMissionOTP(RequestEventGetMissionOTP.EventType.SUCCESS, otp));

            } else if (request instanceof GetBlogCategoriesRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetBlogCategories(RequestEventGetBlogCategories.EventType.SUCCESS));

            } else if (request instanceof GetBlogCategoryDataRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetBlogCategoryData(RequestEventGetBlogCategoryData.EventType.SUCCESS));

            } else if (request instanceof GetIapInfoRequest) {
                // A successful call whose result is not an IapInfoData still posts FAIL with null
                // data. Subscribers therefore only see SUCCESS when the payload is usable.
                if (result instanceof ServerIapInfo.IapInfoData) {
                    BusProvider.getInstance().post(new RequestEventGetIapInfo(RequestEventGetIapInfo.EventType.SUCCESS, ((ServerIapInfo.IapInfoData) result)));
                } else {
                    BusProvider.getInstance().post(new RequestEventGetIapInfo(RequestEventGetIapInfo.EventType.FAIL, null));
                }

            } else if (request instanceof SendIapReceiptRequest) {
                // Same rule for receipts: SUCCESS only when the result is the IapUnSendData that
                // was sent, otherwise FAIL with null data.
                if (result instanceof IapUnSendData) {
                    BusProvider.getInstance().post(new RequestEventSendIapReceipt(RequestEventSendIapReceipt.EventType.SUCCESS, ((IapUnSendData) result)));
                } else {
                    BusProvider.getInstance().post(new RequestEventSendIapReceipt(RequestEventSendIapReceipt.EventType.FAIL, null));
                }

            } else if (request instanceof GetAudioPkgCategoryRequestV5) {
                // The result must be a Pair of package id and finish flag. The flag is unboxed
                // into a boolean, so a Pair whose second value is null throws NullPointerException
                // here.
                Pair<String, Boolean> nowResult = (Pair<String, Boolean>) result;

                String packageId = nowResult.first;
                boolean isFinish = nowResult.second;

                BusProvider.getInstance().post(new RequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory.EventType.SUCCESS, packageId, isFinish));

            } else if (request instanceof GetAudioBookListRequestV5) {
                // The audio book list result is only the package id string, which the event passes
                // on so the subscriber knows which package's list was refreshed.
                String packageId = (String) result;

                BusProvider.getInstance().post(new RequestEventGetAudioBookList(RequestEventGetAudioBookList.EventType.SUCCESS, packageId));

            } else if (request instanceof GetAudioInfoRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetAudioBookInfo(RequestEventGetAudioBookInfo.EventType.SUCCESS));

            } else if (request instanceof GetUserDownloadRecordRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetUserDownloadRecord(RequestEventGetUserDownloadRecord.EventType.SUCCESS));

            } else if (request instanceof GetSingleBookRequestV5) {
                // The single-book result string goes both to a bus event and, through
                // notifyOldRequest, into the MESSAGE of a GET_SINGLE_BOOK_V5 broadcast, so
                // listeners of either kind get it.
                BusProvider.getInstance().post(new RequestEventGetSingleBook(RequestEventGetSingleBook.EventType.SUCCESS, (String) result));
                notifyOldRequest(request, RequestNotifyType.SUCCESS, result);

            } else if (request instanceof GetArDataRequestV5) {
                // Only the data part of ServerArData reaches the event; a null result would throw
                // NullPointerException on getData.
                ServerArData nowResult = (ServerArData) result;

                BusProvider.getInstance().post(new RequestEventGetArData(RequestEventGetArData.EventType.SUCCESS, nowResult.getData()));

            } else if (request instanceof SendCookieClickLogRequestV5) {
                // do nothing

            } else if (request instanceof SendWorldBookDayUserLocationRequestV5) {
                // do nothing

            } else if (request instanceof GetRecommenderRequestV5) {
                // Unlike the IAP branches, a missing or foreign result still posts SUCCESS, with
                // null data, so subscribers must handle a null payload on success.
                if (result != null && result instanceof ServerRecommendData) {
                    BusProvider.getInstance().post(new RequestEventGetRecommendData(RequestEventGetRecommendData.EventType.SUCCESS, (ServerRecommendData) result));

                } else {
                    BusProvider.getInstance().post(new RequestEventGetRecommendData(RequestEventGetRecommendData.EventType.SUCCESS, null));
                }

            } else if (request instanceof SessionKey2OTPRequest) {
                // The OTP is read from the result for the bus event, and notifyOldRequest reads it
                // again to use as the broadcast MESSAGE.
                BusProvider.getInstance().post(new RequestEventSessionKey2OTP(RequestEventSessionKey2OTP.EventType.SUCCESS, ((ServerSessionKey2OTP) result).getOTP()));
                notifyOldRequest(request, RequestNotifyType.SUCCESS, result);

            } else if (request instanceof GetCompanyArDataRequest) {
                BusProvider.getInstance().post(new RequestEventGetCompanyArData(RequestEventGetCompanyArData.EventType.SUCCESS, (ServerCompanyArData) result));

            } else if (request instanceof GetOMIAEventArticleRequest) {
                // The event payload is the extra parameter object that the article request
                // returns, not a server response type.
                BusProvider.getInstance().post(new RequestEventGetOMIAEventArticle(RequestEventGetOMIAEventArticle.EventType.SUCCESS, ((GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam) result)));

            } else if (request instanceof GetOMIAEventArticleRecommendRequest) {
                BusProvider.getInstance().post(new RequestEventGetOMIAEventArticleRecommend(RequestEventGetOMIAEventArticleRecommend.EventType.SUCCESS, ((ServerOMIAEventArticle) result)));

            } else if (request instanceof Get3DBookPicturesRequest) {
                BusProvider.getInstance().post(new RequestEventGet3DBookPictures(RequestEventGet3DBookPictures.EventType.SUCCESS, (Server3DBookImagesZipInfo) result));

            } else if (request instanceof GetNewARObjZipRequest) {
                BusProvider.getInstance().post(new RequestEventGetNewArObjZip(RequestEventGetNewArObjZip.EventType.SUCCESS, (ServerNewArObjZipInfo) result));

            } else if (request instanceof FamilyCheckRequest) {
                BusProvider.getInstance().post(new RequestEventFamilyCheck(RequestEventFamilyCheck.EventType.SUCCESS));

            } else if (request instanceof GetHomeDataRequest) {
                BusProvider.getInstance().post(new RequestEventGetHomeData(RequestEventGetHomeData.EventType.SUCCESS));

            } else if (request instanceof GetRecommendKeywordRequest) {
                BusProvider.getInstance().post(new RequestEventGetRecommendKeyword(RequestEventGetRecommendKeyword.EventType.SUCCESS));

            } else if (request instanceof DeleteOrderBookNotificationRequest) {
                // Booking and cancelling a book notification both post a bus event with the result
                // string and also broadcast through notifyOldRequest, so older receivers still see
                // them.
                BusProvider.getInstance().post(new RequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification.EventType.SUCCESS, (String) result));
                notifyOldRequest(request, RequestNotifyType.SUCCESS, result);

            } else if (request instanceof OrderBookNotificationRequest) {
                BusProvider.getInstance().post(new RequestEventOrderBookNotification(RequestEventOrderBookNotification.EventType.SUCCESS, (String) result));
                notifyOldRequest(request, RequestNotifyType.SUCCESS, result);

            } else if (request instanceof GetPopularRequest) {
                // The count adds up the list sizes that are present and skips null lists. For
                // example 2 audios, 3 books and 1 omia give 6; a null result or null data gives 0.
                int showItemCount = 0;
                if (result != null) {
                    ServerPopular nowResult = (ServerPopular) result;
                    if (nowResult.data != null) {
                        if (nowResult.data.audios != null) {
                            showItemCount += nowResult.data.audios.size();
                        }

                        if (nowResult.data.books != null) {
                            showItemCount += nowResult.data.books.size();
                        }

                        if (nowResult.data.omias != null) {
                            showItemCount += nowResult.data.omias.size();
                        }
                    }
                }
                BusProvider.getInstance().post(new RequestEventGetPopular(RequestEventGetPopular.EventType.SUCCESS, showItemCount));

            } else if (request instanceof GetNewReleaseRequest) {
                // Same counting as the popular branch over audios and books only; for example 4
                // audios and no book list give 4.
                int showItemCount = 0;
                if (result != null) {
                    ServerNewRelease nowResult = (ServerNewRelease) result;
                    if (nowResult.data != null) {
                        if (nowResult.data.audios != null) {
                            showItemCount += nowResult.data.audios.size();
                        }
                        if (nowResult.data.books != null) {
                            showItemCount += nowResult.data.books.size();
                        }
                    }
                }
                BusProvider.getInstance().post(new RequestEventGetNewRelease(RequestEventGetNewRelease.EventType.SUCCESS, showItemCount));

            } else if (request instanceof GetReadUsualRequest) {
                // Counts audios plus books in the same way; for example 0 audios and 5 books give
                // 5.
                int showItemCount = 0;
                if (result != null) {
                    ServerReadUsual nowResult = (ServerReadUsual) result;
                    if (nowResult.data != null) {
                        if (nowResult.data.audios != null) {
                            showItemCount += nowResult.data.audios.size();
                        }
                        if (nowResult.data.books != null) {
                            showItemCount += nowResult.data.books.size();
                        }
                    }
                }
                BusProvider.getInstance().post(new RequestEventGetReadUsual(RequestEventGetReadUsual.EventType.SUCCESS, showItemCount));

            } else if (request instanceof GetFavoriteRequest) {
                // The favorites result is passed on as a raw List without checking its element
                // type.
                BusProvider.getInstance().post(new RequestEventGetFavorite(RequestEventGetFavorite.EventType.SUCCESS, (List) result));

            } else if (request instanceof GetSearchResultRequest) {
                // Success needs a string made only of digits, for example "42"; a result such as
                // "abc" or a non-string object posts FAIL even though the call itself succeeded.
                if (result instanceof String && TextUtils.isDigitsOnly((String)result)) {
                    BusProvider.getInstance().post(new RequestEventGetSearchResult(RequestEventGetSearchResult.EventType.SUCCESS, (String) result));
                } else {
                    BusProvider.getInstance().post(new RequestEventGetSearchResult(RequestEventGetSearchResult.EventType.FAIL));
                }
            } else {
                // Types with no branch above get only the broadcast path. notifyOldRequest then
                // broadcasts for the classes it knows, or posts a RequestBusEvent for the
                // article-recommend request, and drops the rest.
                notifyOldRequest(request, RequestNotifyType.SUCCESS, result);
            }
        }

        // Mirror of onSuccess for failures. The session-key check runs first for any type, then
        // the same instanceof chain posts FAIL events, and the final else hands unknown types to
        // notifyOldRequest.
        @Override
        public void onFail(Request request, RequestError error) {
            DEBUG(TAG, "Request onFail request=" + request.toString() + ", errorMsg=" + error.getErrorMsg() + ", errorCode=" + error.getResponseCode());

            // An error code of "-1" triggers the session-key broadcast before the per-type
            // handling, so such a failure yields both that broadcast and the type's own FAIL
            // event. Comparing from the literal side keeps a null error code harmless.
            if ("-1".equals(error.getErrorCode())) {
                sendSessionKeyFailBroadcast(request.getId());
            }


            // The order of the failure chain differs from the success chain, but each class still
            // reaches exactly one branch as long as none of these request classes extends another.
            if (request instanceof GetSelectionArticleRequest) {
                BusProvider.getInstance().post(new RequestEventGetArticleInfo(RequestEventGetArticleInfo.GetArticleInfoType.FAIL, null));

            } else if (request instanceof GetSuggestBooksRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetSuggestBook(RequestEventGetSuggestBook.EventType.FAIL));

            } else if (request instanceof GetBookListRequestV5) {
                // The failure event carries the error's random view id where the success event
                // carried the result string, so the subscriber can tell which view's list failed.
                BusProvider.getInstance().post(new RequestEventGetBookList(RequestEventGetBookList.EventType.FAIL, (error.getRandomViewID())));

            } else if (request instanceof GetSelectionVIPArticleTypes) {
                BusProvider.getInstance().post(new RequestEventGetVipArticleTypes(RequestEventGetVipArticleTypes.EventType.FAIL));

            } else if (request instanceof GetBannerArticlePackageRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetRecommendTheme(RequestEventGetRecommendTheme.EventType.FAIL));

            } else if (request instanceof GetRecommendBookRequest) {
                BusProvider.getInstance().post(new RequestEventGetRecommendBook(RequestEventGetRecommendBook.EventType.FAIL));

            } else if (request instanceof GetMissionAuthTokenRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionAuthToken(RequestEventGetMissionAuthToken.EventType.FAIL));

            } else if (request instanceof GetMissionActivityRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionActivity(RequestEventGetMissionActivity.EventType.FAIL));

            } else if (request instanceof GetMissionAwardsRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionAwards(RequestEventGetMissionAwards.EventType.FAIL));

            } else if (request instanceof GetMissionExchangeRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionExchange(RequestEventGetMissionExchange.EventType.FAIL));

            } else if (request instanceof GetMissionPointsRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionPoints(RequestEventGetMissionPoints.EventType.FAIL));

            } else if (request instanceof GetMissionActivityContentRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionActivityContent(RequestEventGetMissionActivityContent.EventType.FAIL));

            } else if (request instanceof GetMissionAwardsContentRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionAwardsContent(RequestEventGetMissionAwardsContent.EventType.FAIL));

            } else if (request instanceof GetMissionSignInRequestV5) {
                // Failure uses SET_FAIL or GET_FAIL by the same isSignIn test as success, again
                // echoing the user and mission ids.
                boolean isSignIn = ((GetMissionSignInRequestV5) request).isSignIn();
                String userId = ((GetMissionSignInRequestV5) request).getUserId();
                String missionId = ((GetMissionSignInRequestV5) request).getMissionId();

                RequestEventGetMissionSignIn.EventType eventType;

                if (isSignIn) {
                    eventType = RequestEventGetMissionSignIn.EventType.SET_FAIL;

                } else {
                    eventType = RequestEventGetMissionSignIn.EventType.GET_FAIL;
                }

                BusProvider.getInstance().post(new RequestEventGetMissionSignIn(userId, missionId, eventType));

            } else if (request instanceof GetMissionExchangeRecordRequestV5) {
                RequestEventGetMissionExchangeRecord event = new RequestEventGetMissionExchangeRecord(RequestEventGetMissionExchangeRecord.EventType.FAIL, ((GetMissionExchangeRecordRequestV5) request).getType());
                BusProvider.getInstance().post(event);

            } else if (request instanceof GetMissionDoExchangeRequestV5) {
                // For exchanges the error code and message come from the request object, not from
                // the RequestError, so the request must have stored them before failing.
                MissionExchangeAdapter.DoExchangeData returnData = ((GetMissionDoExchangeRequestV5) request).getDoExchangeData();
                int errorCode = ((GetMissionDoExchangeRequestV5) request).getErrorCode();
                String errorMsg = ((GetMissionDoExchangeRequestV5) request).getErrorMsg();
                BusProvider.getInstance().post(new RequestEventGetMissionDoExchange(RequestEventGetMissionDoExchange.EventType.FAIL, returnData, errorCode, errorMsg));

            } else if (request instanceof GetMissionOTPRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetMissionOTP(RequestEventGetMissionOTP.EventType.FAIL));

            } else if (request instanceof GetBlogCategoriesRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetBlogCategories(RequestEventGetBlogCategories.EventType.FAIL));

            } else if (request instanceof GetBlogCategoryDataRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetBlogCategoryData(RequestEventGetBlogCategoryData.EventType.FAIL));

            } else if (request instanceof GetIapInfoRequest) {
                BusProvider.getInstance().post(new RequestEventGetIapInfo(RequestEventGetIapInfo.EventType.FAIL, null));

            } else if (request instanceof SendIapReceiptRequest) {
                // The unsent receipt data comes back through the error's extend object when the
                // request supplied one. Otherwise the FAIL event carries null and the subscriber
                // has nothing to retry with.
                IapUnSendData nowResult = null;
                if (error.getExtendObject() != null && error.getExtendObject() instanceof IapUnSendData) {
                    nowResult = (IapUnSendData) error.getExtendObject();
                }
                BusProvider.getInstance().post(new RequestEventSendIapReceipt(RequestEventSendIapReceipt.EventType.FAIL, nowResult));

            } else if (request instanceof GetAudioPkgCategoryRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory.EventType.FAIL));

            } else if (request instanceof GetAudioBookListRequestV5) {
                // Failure events for the audio list carry no package id, so a subscriber cannot
                // tell which package failed.
                BusProvider.getInstance().post(new RequestEventGetAudioBookList(RequestEventGetAudioBookList.EventType.FAIL, null));

            } else if (request instanceof GetAudioInfoRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetAudioBookInfo(RequestEventGetAudioBookInfo.EventType.FAIL));

            } else if (request instanceof GetUserDownloadRecordRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetUserDownloadRecord(RequestEventGetUserDownloadRecord.EventType.FAIL));

            } else if (request instanceof GetSingleBookRequestV5) {
                // An empty string stands in for the book data on failure, and the RequestError
                // also goes to notifyOldRequest, whose ERROR broadcast then carries the response
                // code as MESSAGE.
                BusProvider.getInstance().post(new RequestEventGetSingleBook(RequestEventGetSingleBook.EventType.FAIL, ""));
                notifyOldRequest(request, RequestNotifyType.ERROR, error);

            } else if (request instanceof GetArDataRequestV5) {
                BusProvider.getInstance().post(new RequestEventGetArData(RequestEventGetArData.EventType.FAIL, null));

            } else if (request instanceof SendCookieClickLogRequestV5) {
                // do nothing

            } else if (request instanceof SendWorldBookDayUserLocationRequestV5) {
                // do nothing

            } else if (request instanceof GetRecommenderRequestV5) {
                // Recommender failures always post FAIL with null data, unlike its success path,
                // which posts SUCCESS even when the data is null.
                BusProvider.getInstance().post(new RequestEventGetRecommendData(RequestEventGetRecommendData.EventType.FAIL, null));

            } else if (request instanceof SessionKey2OTPRequest) {
                // The failed OTP request posts an empty OTP and also broadcasts ERROR through
                // notifyOldRequest.
                BusProvider.getInstance().post(new RequestEventSessionKey2OTP(RequestEventSessionKey2OTP.EventType.FAIL, ""));
                notifyOldRequest(request, RequestNotifyType.ERROR, error);

            } else if (request instanceof GetCompanyArDataRequest) {
                BusProvider.getInstance().post(new RequestEventGetCompanyArData(RequestEventGetCompanyArData.EventType.FAIL, null));

            } else if (request instanceof GetOMIAEventArticleRequest) {
                BusProvider.getInstance().post(new RequestEventGetOMIAEventArticle(RequestEventGetOMIAEventArticle.EventType.FAIL, null));

            } else if (request instanceof GetOMIAEventArticleRecommendRequest) {
                BusProvider.getInstance().post(new RequestEventGetOMIAEventArticleRecommend(RequestEventGetOMIAEventArticleRecommend.EventType.FAIL, null));

            } else if (request instanceof Get3DBookPicturesRequest) {
                BusProvider.getInstance().post(new RequestEventGet3DBookPictures(RequestEventGet3DBookPictures.EventType.FAIL, null));

            } else if (request instanceof GetNewARObjZipRequest) {
                BusProvider.getInstance().post(new RequestEventGetNewArObjZip(RequestEventGetNewArObjZip.EventType.FAIL, null));

            } else if (request instanceof FamilyCheckRequest) {
                BusProvider.getInstance().post(new RequestEventFamilyCheck(RequestEventFamilyCheck.EventType.FAIL));

            } else if (request instanceof GetPopularRequest) {
                // The popular, new-release and read-usual failures report a count of 0, the same
                // count a success with no items reports; only the event type tells them apart.
                BusProvider.getInstance().post(new RequestEventGetPopular(RequestEventGetPopular.EventType.FAIL, 0));

            } else if (request instanceof GetNewReleaseRequest) {
                BusProvider.getInstance().post(new RequestEventGetNewRelease(RequestEventGetNewRelease.EventType.FAIL, 0));

            } else if (request instanceof GetReadUsualRequest) {
                BusProvider.getInstance().post(new RequestEventGetReadUsual(RequestEventGetReadUsual.EventType.FAIL, 0));

            } else if (request instanceof GetHomeDataRequest) {
                BusProvider.getInstance().post(new RequestEventGetHomeData(RequestEventGetHomeData.EventType.FAIL));

            } else if (request instanceof GetFavoriteRequest) {
                BusProvider.getInstance().post(new RequestEventGetFavorite(RequestEventGetFavorite.EventType.FAIL));

            } else if (request instanceof GetRecommendKeywordRequest) {
                BusProvider.getInstance().post(new RequestEventGetRecommendKeyword(RequestEventGetRecommendKeyword.EventType.FAIL));

            } else if (request instanceof DeleteOrderBookNotificationRequest) {
                // Both notification failures post an empty result and send the RequestError to
                // notifyOldRequest. For the booking request that ERROR broadcast carries the error
                // code as MESSAGE.
                BusProvider.getInstance().post(new RequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification.EventType.FAIL, ""));
                notifyOldRequest(request, RequestNotifyType.ERROR, error);

            } else if (request instanceof OrderBookNotificationRequest) {
                BusProvider.getInstance().post(new RequestEventOrderBookNotification(RequestEventOrderBookNotification.EventType.FAIL, ""));
                notifyOldRequest(request, RequestNotifyType.ERROR, error);

            } else if (request instanceof GetSearchResultRequest) {
                BusProvider.getInstance().post(new RequestEventGetSearchResult(RequestEventGetSearchResult.EventType.FAIL));

            } else {
                // Requests without their own bus event report the error through the broadcast.
                notifyOldRequest(request, RequestNotifyType.ERROR, error);
            }
        }

        // Runs after success or failure. It clears the running state, which re-enables
        // displacement checks only after the next onStart, and restarts downloads when no request
        // is left in the queue.
        @Override
        public void onEnd(Request request) {
            DEBUG(TAG, "Request onEnd request=" + request.toString());

            // Reset to the idle values that addRequest relies on: nowPriority -1 never exceeds a
            // real rank, so a request queued now is not compared against a finished one.
            executeId = -1;
            nowPriority = -1;
            runningRequest = null;

            // if all requests ended, start download tasks unless this is the reader process
            if (reqMgr.getQueueSize() < 1) {
                // Downloads restart unless this process turns out to be the reader process; the
                // flag starts true so a process not found in the list also restarts them.
                boolean isBackground = true;
                // check whether this process is the reader process
                ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                // The running processes are searched for this process's pid, and only that entry's
                // name is compared.
                for (ActivityManager.RunningAppProcessInfo info : mActivityManager.getRunningAppProcesses()) {
                    if (info.pid == android.os.Process.myPid()) {
                        // The reader process is named after the package plus ".reader"; for a
                        // package named pkg the match is "pkg.reader", and any other name,
                        // including plain "pkg", counts as background.
                        if ((mContext.getPackageName() + ".reader").equals(info.processName)) {
                            isBackground = false;
                            break;
                        }
                    }
                }

                if (isBackground) {
                    DownloadLogic.getInstance().startDownloadTask();
                }
            }

            // END is broadcast last, after the queue check and any download restart, so receivers
            // see END only once the running-state fields are already cleared.
            notifyOldRequest(request, RequestNotifyType.END, null);
        }
    };

    /**
     * Forwards to SystemManager.dbgLog, so whether these messages appear depends on
     * SystemManager's settings.
     */
    private static void DEBUG(String tag, String msg) {
        SystemManager.dbgLog(tag, msg);
    }

    /**
     * Private so that only getInstance creates the manager. Building the singleton also starts the
     * download task, and QueueItem's debug flag is copied from SystemManager.DBG_MSG once, at
     * creation.
     */
    private CommunicationLogic() {
        this.reqMgr = new RequestManager();
        this.mContext = HBApplication.getAppContext();

        // Downloads start as soon as the singleton exists; the first request's onStart then stops
        // them again.
        DownloadLogic.getInstance().startDownloadTask();

        QueueItem.DEBUG = SystemManager.DBG_MSG;
    }

    /**
     * Synchronized lazy creation: the first call builds the manager and every later call returns
     * the same object.
     */
    public synchronized static CommunicationLogic getInstance() {
        if (communicationLogic == null) {
            communicationLogic = new CommunicationLogic();
        }
        return communicationLogic;
    }

    /**
     * Drops every queued and running request through the manager. Dropped requests may never reach
     * onEnd, so the download-history flag that notifyOldRequest would clear at END is cleared here
     * instead.
     */
    public void stopAllRequests() {
        this.reqMgr.stopRequests();
        // a dropped download-record request never ends, so the flag it set is cleared here
        StaticResource.isDownloadHistoryUpdating.set(false);
    }

    /**
     * Removes one request by the id a builder returned; the manager decides what happens to a
     * request that is already running.
     */
    public void stopRequest(long id) {
        this.reqMgr.removeRequest(id);
    }

    /**
     * Number of requests the manager still holds; onEnd and startDownload use the same value to
     * decide about downloads.
     */
    public int getQueueSize() {
        return this.reqMgr.getQueueSize();
    }

    /**
     * Lets code outside this class route a request it built itself through the shared listener;
     * null requests are ignored.
     */
    public void RequestSetListener(Request request) {
        if (request != null && mRequestListener != null) {
            request.setRequestListener(mRequestListener);
        }
    }

    /**
     * Returns a request's rank. addRequest treats a smaller rank as more urgent, so a new request
     * displaces a cloneable running one only when its rank is smaller. Fixed ranks run from 0 to
     * 8, and every other class gets the current time in milliseconds.
     */
    private long getPriority(Request req) {
        if (req instanceof FeedLogin || req instanceof PisPostUserUpgradeRequest) {
            // Rank 0, the most urgent: login and the PIS user upgrade displace any running
            // cloneable request that has a larger rank.
            return 0L;

        } else if (req instanceof GetBookInfoRequest || req instanceof OrderBookNotificationRequest || req instanceof DeleteOrderBookNotificationRequest
                || req instanceof GetUserMRPackageListRequest || req instanceof GetCouponTicketRequest || req instanceof SendLogToServerRequest
                || req instanceof SendErrorBackToServerRequest || req instanceof GetUserRentHistoryRequest) {
            // Book info, notification booking, package list, coupons, server logs and rent history
            // share rank 8, the least urgent of the fixed ranks.
            return 8L;

        } else if (req instanceof SessionKey2OTPRequest || req instanceof OTP2SessionKeyRequest || req instanceof GetPreferenceRequest) {
            // The session-key and OTP exchanges and the preference read also get rank 8.
            return 8L;

        } else if (req instanceof GetFullBookListRequest) {
            // Full book list sync gets rank 4, so it displaces rank 5 to 8 requests but yields to
            // login, mission token, home data and favorites.
            return 4L;

        } else if (req instanceof GetMissionAuthTokenRequestV5 || req instanceof GetMissionTokenLogoutRequestV5) {
            // Mission token requests get rank 1, second only to login and user upgrade.
            return 1L;

        } else if (req instanceof GetHomeDataRequest) {
            return 2L;

        } else if (req instanceof GetFavoriteRequest) {
            // Favorites rank 3, just behind home data at 2.
            return 3L;

        } else if (req instanceof GetAudioPkgCategoryRequestV5 || req instanceof GetAudioBookListRequestV5) {
            // Audio package categories and audio lists share rank 5.
            return 5L;

        } else if (req instanceof GetBookListRequestV5 || req instanceof GetSingleBookRequestV5 || req instanceof GetCompanyArDataRequest) {
            // Book list, single book and company AR data share rank 6.
            return 6L;

        } else {
            // Any other class is ranked by its creation time. A request made 5 ms after another
            // ranks 5 higher, so among these the earlier one never gets displaced, and any fixed
            // rank of 0 to 8 beats them all.
            return System.currentTimeMillis();
        }
    }

    /**
     * Queues the request first, so it is kept even if the displacement step throws. It then checks
     * whether the new request outranks the one running now.
     */
    private void addRequest(Request req, long priority) {
        this.reqMgr.addRequest(req, priority);

        // Example: a request of rank 8 is running and a login of rank 0 arrives; 8 > 0, so the
        // running request is considered for displacement. When idle, nowPriority is -1 and
        // runningRequest is null, so nothing happens.
        if (nowPriority > priority && runningRequest != null) {
            try {
                // Only requests implementing RequestCloneable can be displaced; the clone keeps
                // the original's rank so it competes as before when re-queued.
                if (runningRequest instanceof RequestCloneable) {
                    reAddRequest = ((RequestCloneable) runningRequest).clone();
                    reAddRequest.setPriority(runningRequest.getPriority());
                } else {
                    // A running request that cannot be cloned keeps running, and the new request
                    // simply waits in the queue.
                    reAddRequest = null;
                }

                if (reAddRequest != null) {
                    // Removes the request with the clone's id from the manager; the clone then
                    // waits in reAddRequest until the next onStart.
                    reqMgr.removeRequest(reAddRequest.getId());
                }
            } catch (Exception e) {
                // A failure while cloning or removing is only logged, so the new request stays
                // queued and the running one may continue.
                e.printStackTrace();
            }
        }
    }

    /**
     * login function
     */
    public long postFeedLogin(String account, String password) {
        // The login URL template receives device param, IMEI, brand, model, OS version and two
        // empty strings, in that order; the argument count must match its placeholders. Login has
        // rank 0, so it displaces any cloneable running request of lower urgency.
        long requestId = Request.generateRequestId(FeedLogin.class, true);
        FeedLogin mreq = new FeedLogin(requestId,
                String.format(FeedApiURL.getOwnLoginUrl(),
                        SystemManager.getInstance().getDeviceParam(),
                        SystemManager.getInstance().getIMEI(),
                        SystemManager.getInstance().getBrand(),
                        SystemManager.getInstance().getModel(),
                        SystemManager.getInstance().getOSVersion(), "", ""),
                account, password);
        // Attaching the shared listener before queuing is what gives this request its download
        // pause, running-state tracking, events and broadcasts. Every builder below does the same.
        mreq.setRequestListener(mRequestListener);

        addRequest(mreq, getPriority(mreq));

        return requestId;
    }

    /**
     * Login by user id and login type instead of account and password. It also has rank 0 and
     * returns the generated id as its ticket.
     */
    public long postFeedLogin(String userID, LoginFragment.LoginType loginType) {
        long requestId = Request.generateRequestId(FeedLogin.class, true);
        FeedLogin mreq = new FeedLogin(requestId, userID, loginType);
        mreq.setRequestListener(mRequestListener);

        addRequest(mreq, getPriority(mreq));

        return requestId;
    }

    /**
     * Full book list sync. It differs from syncOnlyBookList and syncBookList only in the sixth
     * constructor argument, here false. All three have rank 4 and drive SyncDataLogic's update
     * status from notifyOldRequest.
     */
    public long syncFullBookList(String authToken, String userID) {
        long requestId = Request.generateRequestId(GetFullBookListRequest.class, true);
        GetFullBookListRequest request = new GetFullBookListRequest(requestId, userID, authToken,
                SyncDataLogic.getInstance().getLoginDeviceParam(), UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId(), false, true);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Same request as syncFullBookList with the sixth constructor argument set to true.
     */
    public long syncOnlyBookList(String authToken, String userID) {
        long requestId = Request.generateRequestId(GetFullBookListRequest.class, true);
        GetFullBookListRequest request = new GetFullBookListRequest(requestId, userID, authToken,
                SyncDataLogic.getInstance().getLoginDeviceParam(), UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId(), true, true);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Lets the caller choose the sixth constructor argument through needSyncCustomCollection; the
     * GET_ALL_BOOK_LIST dispatch reads it from the third array element.
     */
    public long syncBookList(String authToken, String userID, boolean needSyncCustomCollection) {
        long requestId = Request.generateRequestId(GetFullBookListRequest.class, true);
        GetFullBookListRequest request = new GetFullBookListRequest(requestId, userID, authToken,
                SyncDataLogic.getInstance().getLoginDeviceParam(), UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId(), needSyncCustomCollection, true);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Package list sync with rank 8; its outcome is only broadcast as GET_MR_PACKAGE_LIST because
     * onSuccess and onFail have no branch for it.
     */
    public long syncUserMRPackageInfo(String token, String userID) {
        long requestId = Request.generateRequestId(GetUserMRPackageListRequest.class, true);
        GetUserMRPackageListRequest request = new GetUserMRPackageListRequest(requestId, userID, token);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Paged article list; page and size pass through unchanged, and the outcome is broadcast as
     * GET_RECOMMEND_ARTICLE from the else branches.
     */
    public long syncSelectionVIPArticle(String authToken, String memberId, int page, int size, boolean isLatest, String typeId) {
        long requestId = Request.generateRequestId(GetSelectionVIPArticleRequest.class, true);
        GetSelectionVIPArticleRequest request = new GetSelectionVIPArticleRequest(requestId, memberId, authToken,
                SyncDataLogic.getInstance().getLoginDeviceParam(), page, size, isLatest, typeId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Single article fetch ranked by creation time; its result reaches subscribers only as a
     * RequestEventGetArticleInfo bus event.
     */
    public long syncSelectionSingleArticle(String authToken, String articleId, String memberId) {
        long requestId = Request.generateRequestId(GetSelectionArticleRequest.class, true);
        GetSelectionArticleRequest request = new GetSelectionArticleRequest(requestId, articleId, memberId, authToken,
                SyncDataLogic.getInstance().getLoginDeviceParam());
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * The recommend variant has no branch in onSuccess or onFail, so its result is posted by
     * notifyOldRequest as a RequestBusEvent carrying the request class and id, and only when
     * success brings a non-null result or the request fails.
     */
    public long syncSelectionRecommendArticle(String authToken, String articleId, String memberId) {
        long requestId = Request.generateRequestId(GetSelectionArticleRecommendRequest.class, true);
        GetSelectionArticleRecommendRequest request = new GetSelectionArticleRecommendRequest(requestId, articleId, memberId, authToken,
                SyncDataLogic.getInstance().getLoginDeviceParam());
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Fetches articles newer than the given sync time and article id; on success the broadcast
     * MESSAGE holds the article count, for example "3".
     */
    public long syncSelectionVIPArticleLatest(String authToken, String memberId, String lastSyncTime, String lastArticleId) {
        long requestId = Request.generateRequestId(GetSelectionLatestRequest.class, true);
        GetSelectionLatestRequest request = new GetSelectionLatestRequest(requestId, memberId, authToken, lastSyncTime, lastArticleId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Note the argument order: memberId comes first here, while the request constructor takes the
     * token before the member id.
     */
    public long syncSelectionVIPArticleTypes(String memberId, String authToken) {
        long requestId = Request.generateRequestId(GetSelectionVIPArticleTypes.class, true);
        GetSelectionVIPArticleTypes req = new GetSelectionVIPArticleTypes(requestId, authToken, memberId);
        req.setRequestListener(mRequestListener);
        addRequest(req, getPriority(req));

        return requestId;
    }

    /**
     * Coupon sync with rank 8; on success a CouponTicket result rides in the broadcast's data
     * extra, and on failure MESSAGE becomes code and message joined by a comma.
     */
    public long syncCouponTicket(String authToken, String lastSyncTime, int ticketStatus, String lastCode) {
        long requestId = Request.generateRequestId(GetCouponTicketRequest.class, true);
        GetCouponTicketRequest request = new GetCouponTicketRequest(requestId, lastSyncTime, authToken, ticketStatus, lastCode);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Send GCM Token to Server
     */
    public long uploadGCMToken(String memberId, String gcmToken, String appVersion) {
        // An empty token sends nothing and returns -1. The token must not be null, since isEmpty
        // is called on it directly.
        if (!gcmToken.isEmpty()) {
            long requestId = Request.generateRequestId(UploadGCMTokenRequest.class, true);
            UploadGCMTokenRequest request = new UploadGCMTokenRequest(requestId, memberId, gcmToken, appVersion,
                    SyncDataLogic.getInstance().getLoginDeviceParam());
            request.setRequestListener(mRequestListener);
            addRequest(request, getPriority(request));

            return requestId;

        } else {
            SystemManager.dbgLog(TAG, "GCM Token is empty !");
            return -1;
        }
    }

    /**
     * isRead is passed through; the dispatcher derives it as true only when the third element
     * reads "1".
     */
    public long syncPushlist(String authToken, String memberId, boolean isRead) {
        long requestId = Request.generateRequestId(GetPushListRequest.class, true);
        GetPushListRequest request = new GetPushListRequest(requestId, memberId, authToken, SyncDataLogic.getInstance().getLoginDeviceParam(), isRead);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Sends a book info request only when local data is missing or stale and returns -1 otherwise.
     * All four database reads run even when forceUpdate is true.
     */
    public long syncBookInfo(String memberId, String bookId, boolean showLoading, boolean forceUpdate) {
        // if the book info in DB and version not change, use the local data.
        String localContent = BookDBManager.getInst().getBookDetailDescription(bookId);
        String localHasArImages = BookDBManager.getInst().getBookDetailHasArImages(bookId);
        String localVersion = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
        // The chapter-cover check's result is only compared with 2; that value forces a refresh.
        int isPDFCover = BookDBManager.getInst().checkPDFHasChapterCover(memberId, bookId);

        // Any single condition refreshes: a forced update, a missing, empty or "null" description,
        // a missing or empty modified time, a missing, empty or "null" AR-images value, no stored
        // book structure, or a cover check of 2. The "null" tests match text of any letter case.
        if (forceUpdate || localContent == null || localContent.equalsIgnoreCase("null") || localVersion == null
                || "".equals(localContent) || "".equals(localVersion)
                || localHasArImages == null || "".equals(localHasArImages) || localHasArImages.equalsIgnoreCase("null")
                || !BookLogic.getInstance().isHaveBookStructure(memberId, bookId)
                || isPDFCover == 2) {

            long requestId = Request.generateRequestId(GetBookInfoRequest.class, true);
            GetBookInfoRequest request = new GetBookInfoRequest(requestId, memberId, bookId,
                    SyncDataLogic.getInstance().getLoginDeviceParam(),
                    showLoading);
            request.setRequestListener(mRequestListener);
            addRequest(request, getPriority(request));

            return requestId;

        } else {
            // Example: forceUpdate false, all three stored values present, structure present and a
            // cover check other than 2; nothing is queued and -1 tells the caller the local copy
            // stands.
            return -1;
        }
    }

    /**
     * Exchanges an OTP for a session key, sending device parameters from SystemManager along with
     * it; rank 8 and an OTP_2_SESSION_KEY broadcast.
     */
    public long OTP2sessionKey(String OTP) {
        long requestId = Request.generateRequestId(OTP2SessionKeyRequest.class, true);
        OTP2SessionKeyRequest request = new OTP2SessionKeyRequest(requestId, OTP,
                SyncDataLogic.getInstance().getLoginDeviceParam(),
                SystemManager.getInstance().getIMEI(),
                SystemManager.getInstance().getBrand(),
                SystemManager.getInstance().getModel(),
                SystemManager.getInstance().getOSVersion());
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Reverse exchange: success posts the OTP on the bus and repeats it as the broadcast MESSAGE;
     * failure posts an empty OTP and broadcasts ERROR.
     */
    public long sessionKey2OTP(String sessionKey) {
        long requestId = Request.generateRequestId(SessionKey2OTPRequest.class, true);
        SessionKey2OTPRequest request = new SessionKey2OTPRequest(requestId, sessionKey);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Rent history for one book with rank 8; the outcome is broadcast as GET_USER_RENT_HISTOY.
     */
    public long syncGetUserRentHistory(String authToken, String memberId, String bookId) {
        long requestId = Request.generateRequestId(GetUserRentHistoryRequest.class, true);
        GetUserRentHistoryRequest request = new GetUserRentHistoryRequest(requestId, memberId, authToken, bookId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Needs no user data, only the login device parameter; ranked by creation time.
     */
    public long syncWelecome() {
        long requestId = Request.generateRequestId(GetWelecomeListRequest.class, true);
        GetWelecomeListRequest request = new GetWelecomeListRequest(requestId, SyncDataLogic.getInstance().getLoginDeviceParam());
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Trial book request ranked by creation time; onSuccess and onFail send it to the else
     * branches, so it reports only through GET_TRAIL_BOOK broadcasts.
     */
    public long syncTrialBook(String memberId, String bookId) {
        long requestId = Request.generateRequestId(GetTrialBookRequest.class, true);
        GetTrialBookRequest request = new GetTrialBookRequest(requestId, memberId, bookId, SyncDataLogic.getInstance().getLoginDeviceParam());
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Rank 8; the result string is posted on the bus and the same outcome is broadcast as
     * ORDER_BOOK_NOTIFICATION.
     */
    public long syncOrderBookNotify(OrderBookNotificationParam param) {
        long requestId = Request.generateRequestId(OrderBookNotificationRequest.class, true);
        OrderBookNotificationRequest request = new OrderBookNotificationRequest(requestId, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Cancelling takes the same parameter type as booking and is reported in the same two ways
     * under DELETE_ORDER_BOOK_NOTIFICATION.
     */
    public long syncCancelBookNotify(OrderBookNotificationParam param) {
        long requestId = Request.generateRequestId(DeleteOrderBookNotificationRequest.class, true);
        DeleteOrderBookNotificationRequest request = new DeleteOrderBookNotificationRequest(requestId, param);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Banner request ranked by creation time; it reports only through GET_BANNER_INFO broadcasts.
     */
    public long syncBannerInfo(String memberId, String authToken) {
        long requestId = Request.generateRequestId(GetBannerRequestV5.class, true);
        GetBannerRequestV5 request = new GetBannerRequestV5(requestId, memberId, authToken);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Needs only the token; the outcome is broadcast as GET_USER_BUY_RECOMMEND_V5.
     */
    public long syncUserBuyRecommendV5(String authToken) {
        long requestId = Request.generateRequestId(GetUserBuyRecommendRequestV5.class, true);
        GetUserBuyRecommendRequestV5 request = new GetUserBuyRecommendRequestV5(requestId, authToken);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * suggestAmount stays a string; success and failure post RequestEventGetSuggestBook with no
     * payload.
     */
    public long getSuggestBooksV5(String authToken, String bookId, String memberId, String suggestAmount) {
        long requestId = Request.generateRequestId(GetSuggestBooksRequestV5.class, true);
        GetSuggestBooksRequestV5 request = new GetSuggestBooksRequestV5(requestId, authToken, bookId, memberId, suggestAmount);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Note the order: token first, then member id. The outcome is posted as a recommend-theme bus
     * event and also broadcast when the request starts and ends.
     */
    public long syncBannerArticlePackageV5(String authToken, String memberId) {
        long requestId = Request.generateRequestId(GetBannerArticlePackageRequestV5.class, true);
        GetBannerArticlePackageRequestV5 request = new GetBannerArticlePackageRequestV5(requestId, authToken, memberId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * IAP info takes no arguments; on success subscribers get the IapInfoData, and FAIL covers
     * both failures and foreign results.
     */
    public long getIapInfo() {
        long requestId = Request.generateRequestId(GetIapInfoRequest.class, true);
        GetIapInfoRequest request = new GetIapInfoRequest(requestId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * The fixed log tag reads "GetIapInfoRequest" though this sends a receipt. The unsent data
     * comes back in both the success and the failure event.
     */
    public long sendIapReceipt(String iapReceipt, String memberId, String authToken) {
        Log.d("GetIapInfoRequest", "sendIapReceipt");
        long requestId = Request.generateRequestId(SendIapReceiptRequest.class, true);
        SendIapReceiptRequest request = new SendIapReceiptRequest(requestId, iapReceipt, memberId, authToken);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Preference read with rank 8; a ServerPisPreference result rides in the broadcast's data
     * extra.
     */
    public long syncPrefererence(String memberId) {
        long requestId = Request.generateRequestId(GetPreferenceRequest.class, true);
        GetPreferenceRequest request = new GetPreferenceRequest(requestId, memberId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Error report with rank 8; libVersion and errorType are passed on as ints, and the outcome is
     * broadcast as SEND_ERROR_BACK_TO_SERVER.
     */
    public long syncSendErrorBackToServer(String token, String userId, int errorType, int libVersion, String errorCode) {
        long requestId = Request.generateRequestId(SendErrorBackToServerRequest.class, true);
        SendErrorBackToServerRequest request = new SendErrorBackToServerRequest(requestId, token, userId, errorType, libVersion, errorCode);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Sends nothing for a null or empty log array and returns -1.
     */
    public long sendLogToServerRequest(String memberId, JSONArray pisLogArray, boolean isLogWaiting) {
        if (pisLogArray != null && pisLogArray.length() > 0) {
            // Logs are marked as waiting in the database before the request is queued, so they are
            // marked even if the request later fails.
            BookDBManager.getInst().updatePISLogWaiting(memberId);
            long requestId = Request.generateRequestId(SendLogToServerRequest.class, true);
            SendLogToServerRequest request = new SendLogToServerRequest(requestId, memberId, pisLogArray, isLogWaiting);
            request.setRequestListener(mRequestListener);
            addRequest(request, getPriority(request));

            return requestId;

        } else {
            return -1;
        }
    }

    /**
     * Reading report request ranked by creation time; no branch in the listener or in
     * notifyOldRequest handles it, so its completion produces no event or broadcast.
     */
    public long syncGetPisReadingReport(String memberId) {
        long requestId = Request.generateRequestId(GetPisReadingRequest.class, true);
        GetPisReadingRequest request = new GetPisReadingRequest(requestId, memberId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Shares rank 0 with login, so it displaces almost any cloneable running request.
     */
    public long pisPostUserUpgrade(String memberId, String token) {
        long requestId = Request.generateRequestId(PisPostUserUpgradeRequest.class, true);
        PisPostUserUpgradeRequest request = new PisPostUserUpgradeRequest(requestId, memberId, token);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Posting and deleting an article interaction take the same four arguments in the same order:
     * token, member id, article id and interaction type.
     */
    public long postArticleInterAction(String authToken, String memberId, String articleId, String interactionType) {
        long requestId = Request.generateRequestId(PostArticlesInteractionRequest.class, true);
        PostArticlesInteractionRequest request = new PostArticlesInteractionRequest(requestId, authToken, memberId, articleId, interactionType);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    public long deleteArticleInterAction(String authToken, String memberId, String articleId, String interactionType) {
        long requestId = Request.generateRequestId(DeleteArticlesInteractionRequest.class, true);
        DeleteArticlesInteractionRequest request = new DeleteArticlesInteractionRequest(requestId, authToken, memberId, articleId, interactionType);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * Uncollect takes token, member id and article id, and like the interaction calls is ranked by
     * creation time.
     */
    public long unCollectArticles(String authToken, String memberId, String articleId) {
        long requestId = Request.generateRequestId(UncollectArticlesRequest.class, true);
        UncollectArticlesRequest request = new UncollectArticlesRequest(requestId, authToken, memberId, articleId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));

        return requestId;
    }

    /**
     * The pause and stop callbacks from DownloadLogic are deliberately empty; this class only
     * reacts when a download starts.
     */
    @Override
    public void pauseDownload() {

    }

    @Override
    public void pauseStreaming() {

    }

    /**
     * If a download starts while requests are still queued, it is stopped at once; onEnd restarts
     * it after the queue drains.
     */
    @Override
    public void startDownload() {
        if (reqMgr.getQueueSize() > 0) {
            DownloadLogic.getInstance().stopDownloadTask();
            DEBUG(TAG, "Request startDownload QueueSize =" + reqMgr.getQueueSize());
        }

    }

    @Override
    public void startStreaming() {

    }

    @Override
    public void stopDownload() {

    }

    @Override
    public void stopStreaming() {

    }

    /**
     * Single dispatch point: the RequestType picks a builder and objects supplies its arguments by
     * position. A wrong class throws ClassCastException, and a short array throws
     * ArrayIndexOutOfBoundsException. String.valueOf turns a null element into "null", which
     * Boolean.valueOf reads as false and Integer.valueOf rejects.
     */
    public long addRequestToPriorityQueue(RequestType requestType, Object... objects) {
        DEBUG(TAG, "Request addRequestToPriorityQueue type=" + requestType.toString());
        switch (requestType) {
            // Types that take a parameter object read only the first element and cast it to that
            // type.
            case GET_BOOK_SEARCH_RESULT:
                return getBookSearchResult(((GetBookSearchResultParam) objects[0]));

            case GET_HOME_DATA:
                return getHomeData(((TokenOnlyParam) objects[0]));

            case GET_READ_USUAL:
                return getReadUsual(((TokenOnlyParam) objects[0]));

            case GET_POPULAR:
                return getPopular(((TokenOnlyParam) objects[0]));

            case GET_NEW_RELEASE:
                return getNewRelease(((TokenOnlyParam) objects[0]));

            case GET_FAVORITE:
                return getFavorite(((GetFavoriteParam) objects[0]));

            case FAMILY_CHECK:
                return familyCheck(((FamilyCheckParam) objects[0]));

            case GET_OMIA_EVENT_ARTICLE:
                return getOMIAEventArticle(((GetOMIAEventArticleRequestParam) objects[0]));

            case GET_OMIA_EVENT_ARTICLE_RECOMMEND:
                return getOMIAEventArticleRecommend(((GetOMIAEventArticleRecommendRequestParam) objects[0]));

            case GET_COMPANY_AR_DATA:
                return getCompanyArData(((GetCompanyArDataRequestParam) objects[0]));

            case GET_3D_BOOK_JPG:
                return get3DBookPictures(((Get3DBookPicturesRequestParam) objects[0]));

            case GET_NEW_AR_OBJ_ZIP:
                return getNewARObjZip(((GetNewARObjZipRequestParam) objects[0]));

            case GET_RECOMMENDER_V5:
                return getRecommenderV5(((GetRecommenderRequestParam) objects[0]));

            case SEND_WORLD_BOOK_DAY_USER_LOCATION_V5:
                return sendWorldBookDayUserLocationV5(((WorldBookDayUserLocationParam) objects[0]));

            case GET_AUDIO_INFO_V5:
                return getAudioInfoV5(((AudioInfoRequestParam) objects[0]));

            case GET_AUDIO_BOOKLIST_V5:
                return getAudioBookListV5(((AudioBookListRequestParam) objects[0]));

            case GET_AUDIO_PKGCATEGORY_V5:
                return getAudioPkgCategoryV5(((AudioPkgCategoryRequestParam) objects[0]));

            // The four elements are passed in order as token, book id, member id and suggest
            // amount.
            case GET_SUGGEST_BOOKS_V5:
                return getSuggestBooksV5(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]), String.valueOf(objects[3]));

            case GET_BANNER_ARTICLE_PACKAGE_V5:
                return syncBannerArticlePackageV5(String.valueOf(objects[0]), String.valueOf(objects[1]));

            case GET_USER_BUY_RECOMMEND_V5:
                return syncUserBuyRecommendV5(String.valueOf(objects[0]));

            case GET_BANNER_INFO:
                return syncBannerInfo(String.valueOf(objects[0]), String.valueOf(objects[1]));

            case DELETE_ORDER_BOOK_NOTIFICATION:
                return syncCancelBookNotify(((OrderBookNotificationParam) objects[0]));

            // The elements are reordered: the third is the member id, the second the book id, the
            // fourth showLoading and the fifth forceUpdate; the first is not read. A return of -1
            // means the cached book info was used.
            case GET_BOOK_INFO:
                return syncBookInfo(String.valueOf(objects[2]), String.valueOf(objects[1]), Boolean.valueOf(String.valueOf(objects[3])), Boolean.valueOf(String.valueOf(objects[4])));

            // The third element becomes the custom-collection flag; only text such as "true" in
            // any letter case gives true.
            case GET_ALL_BOOK_LIST:
                return syncBookList(String.valueOf(objects[0]), String.valueOf(objects[1]), Boolean.valueOf(String.valueOf(objects[2])));

            case GET_PKG_BOOK_LIST_ONLY:
                return syncOnlyBookList(String.valueOf(objects[0]), String.valueOf(objects[1]));

            case ORDER_BOOK_NOTIFICATION:
                return syncOrderBookNotify(((OrderBookNotificationParam) objects[0]));

            case GET_WELECOME_LIST:
                return syncWelecome();

            // The order is reversed: the second element is the token and the first the user id.
            case GET_MR_PACKAGE_LIST:
                return syncUserMRPackageInfo(String.valueOf(objects[1]), String.valueOf(objects[0]));

            // Only an element whose text is "1" marks the list as read; for example "0" or "true"
            // give false.
            case GET_PUSH_LIST:
                return syncPushlist(String.valueOf(objects[0]), String.valueOf(objects[1]), "1".equals(String.valueOf(objects[2])));

            case GET_PREFERENCE:
                return syncPrefererence(String.valueOf(objects[0]));

            // The member id comes from SystemManager's current user, not from the array; the first
            // element is the token.
            case GET_RECOMMEND_ARTICLE_TYPE:
                return syncSelectionVIPArticleTypes(SystemManager.getInstance().getCurrentUser(), String.valueOf(objects[0]));

            case GET_SELECTION_LASTEST:
                return syncSelectionVIPArticleLatest(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]), String.valueOf(objects[3]));

            // The third element is the member id and the second the book id; the first is not
            // read.
            case GET_TRAIL_BOOK:
                return syncTrialBook(String.valueOf(objects[2]), String.valueOf(objects[1]));

            // The first element must be a JSONArray, the second is the member id and the third the
            // waiting flag; an empty array returns -1.
            case SEND_LOG_TO_SERVER:
                return sendLogToServerRequest(String.valueOf(objects[1]), ((JSONArray) objects[0]), Boolean.valueOf(String.valueOf(objects[2])));

            case GET_PIS_READING:
                return syncGetPisReadingReport(String.valueOf(objects[0]));

            // The third element must parse as an integer, for example "2"; a missing value becomes
            // "null" and throws NumberFormatException.
            case GET_COUPON_TICKET:
                return syncCouponTicket(String.valueOf(objects[0]), String.valueOf(objects[1]), Integer.valueOf(String.valueOf(objects[2])), String.valueOf(objects[3]));

            // The fourth element is the member id, the first the token and the second the app
            // version; the third is not read. A null token element becomes the text "null", which
            // passes the empty check.
            case UPLOAD_GCM_TOKEN:
                return uploadGCMToken(String.valueOf(objects[3]), String.valueOf(objects[0]), String.valueOf(objects[1]));

            // The third and fourth elements must parse as integers, for the error type and library
            // version.
            case SEND_ERROR_BACK_TO_SERVER:
                return syncSendErrorBackToServer(String.valueOf(objects[0]), String.valueOf(objects[1]), Integer.valueOf(String.valueOf(objects[2])),
                        Integer.valueOf(String.valueOf(objects[3])), String.valueOf(objects[4]));

            // The second element is the token, the first the member id and the third the book id.
            case GET_USER_RENT_HISTOY:
                return syncGetUserRentHistory(String.valueOf(objects[1]), String.valueOf(objects[0]), String.valueOf(objects[2]));

            case SESSION_KEY_2_OTP:
                return sessionKey2OTP(String.valueOf(objects[0]));

            case OTP_2_SESSION_KEY:
                return OTP2sessionKey(String.valueOf(objects[0]));

            case PIS_POST_USER_UPGRADE:
                return pisPostUserUpgrade(String.valueOf(objects[0]), String.valueOf(objects[1]));

            // The third element is the token, the first the member id, then page, size, the latest
            // flag and the type id from the fourth through seventh; the second is not read.
            case GET_RECOMMEND_ARTICLE:
                return syncSelectionVIPArticle(String.valueOf(objects[2]), String.valueOf(objects[0]), Integer.valueOf(String.valueOf(objects[3])),
                        Integer.valueOf(String.valueOf(objects[4])), Boolean.valueOf(String.valueOf(objects[5])), String.valueOf(objects[6]));

            case GET_SELECTION_SINGLE_ARTICLE:
                // objects[0] is the token, objects[1] the article id and objects[2] the member id,
                // as SyncDataLogic queues them; the recommend case below uses the same layout.
                return syncSelectionSingleArticle(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]));

            case GET_SELECTION_SINGLE_ARTICLE_RECOMMEND:
                return syncSelectionRecommendArticle(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]));

            case POST_WEB_ARTICLE_INTERACTION:
                return postArticleInterAction(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]), String.valueOf(objects[3]));

            case DELETE_WEB_ARTICLE_INTERACTION:
                return deleteArticleInterAction(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]), String.valueOf(objects[3]));

            case UNCOLLECT_ARTICLES:
                return unCollectArticles(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]));

            // Seven strings in constructor order: token, book id, category id, start index,
            // amount, member id and the book-log flag.
            case GET_BOOK_LIST_V5:
                return getBookListV5(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]),
                        String.valueOf(objects[3]), String.valueOf(objects[4]), String.valueOf(objects[5]), String.valueOf(objects[6]));

            // The fifth element is the download URL type; only "0", in any letter case, sets the
            // flag that getSingleBookV5 passes on.
            case GET_SINGLE_BOOK_V5:
                return getSingleBookV5(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]),
                        String.valueOf(objects[3]), String.valueOf(objects[4]));

            case GET_USER_DOWNLOAD_RECORD_V5:
                return getUserDownloadRecordV5(String.valueOf(objects[0]), String.valueOf(objects[1]),
                        String.valueOf(objects[2]), String.valueOf(objects[3]));

            // Passed as user id, token and book id.
            case GET_RECOMMEND_BOOK:
                return getRecommendBookV5(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]));

            case GET_MISSION_AUTH_TOKEN_v5:
                return getMissionAuthTokenV5(((MissionAuthTokenRequestParam) objects[0]));

            case GET_MISSION_POINTS_v5:
                return getMissionPointsV5(((MissionPointsRequestParam) objects[0]));

            case GET_MISSION_ACTIVITY_V5:
                return getMissionActivityV5(((MissionActivityRequestParam) objects[0]));

            case GET_MISSION_ACTIVITY_CONTENT_V5:
                return getMissionActivityContentV5(((MissionActivityContentRequestParam) objects[0]));

            case GET_MISSION_SIGNIN_V5:
                return getMissionSignInV5(((MissionSignInRequestParam) objects[0]));

            case GET_MISSION_AWARDS_V5:
                return getMissionAwardsV5(((MissionAwardsRequestParam) objects[0]));

            // Awards content reuses the awards parameter class, so both cases expect the same
            // object in the first element.
            case GET_MISSION_AWARDS_CONTENT_V5:
                return getMissionAwardsContentV5(((MissionAwardsRequestParam) objects[0]));

            case GET_MISSION_EXCHANGE_V5:
                return getMissionExchangeV5(((MissionExchangeRequestParam) objects[0]));

            case GET_MISSION_DOEXCHANGE_V5:
                return getMissionDoExchangeV5(((MissionDoExchangeRequestParam) objects[0]));

            case GET_MISSION_EXCHANGE_RECORD_V5:
                return getMissionExchangeRecordV5(((MissionExchangeRecordRequestParam) objects[0]));

            case GET_MISSION_ACTIVITY_SEARCH_LIST_V5:
                return getMissionActivitySearchListV5(((MissionActivitySearchListRequestParam) objects[0]));

            case GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5:
                return getMissionActivityAnswerDownloadListV5(((MissionActivityAnswerDownloadListRequestParam) objects[0]));

            case GET_MISSION_OTP_V5:
                return getMissionOTPV5(((MissionOTPRequestParam) objects[0]));

            case SET_PUSH_CLICK_LOG_V5:
                return setPushClickLogV5(((SetPushClickLogRequestParam) objects[0]));

            case GET_BLOG_CATEGORIES_V5:
                return getBlogCategoriesV5(((BlogCategoriesRequestParam) objects[0]));

            case GET_BLOG_CATEGORY_DATA_V5:
                return getBlogCategoryDataV5(((BlogCategoryDataRequestParam) objects[0]));

            case SET_USER_DOWNLOAD_LOG_V5:
                return setUserDownloadLog(((UserDownloadLogRequestParam) objects[0]));

            case SET_AUDIO_DOWNLOAD_LOG_V5:
                return setAudioDownloadLogV5(((AudioDownloadLogRequestParam) objects[0]));

            case SET_COOKIE_CLICK_LOG_V5:
                return setCookieClickLogV5(((CookieClickLogRequestParam) objects[0]));

            case HIDE_BOOK_DOWNLOAD_LOG_V5:
                return hideBookDownloadLogV5(((HideBookDownloadLogRequestParam) objects[0]));

            case GET_IAP_INFO:
                return getIapInfo();

            // Receipt, member id and token, in that order.
            case SEND_IAP_RECEIPT:
                return sendIapReceipt(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]));

            case GET_AR_DATA_V5:
                return getArDataV5(((GetArDataRequestParam) objects[0]));

            // The third element is the language and must parse as an integer inside
            // getRecommendKeyword.
            case GET_RECOMMEND_KEYWORD:
                return getRecommendKeyword(String.valueOf(objects[0]), String.valueOf(objects[1]), String.valueOf(objects[2]));

            case SET_PRIVACY_STATEMENT_CONFIRM_LOG:
                return setPrivacyStatementConfirmLog(((PrivacyStatementConfirmLogRequestParam) objects[0]));

            // Unmapped types queue nothing and return -1, the same value the conditional builders
            // use when they skip sending.
            default:
                return -1;
        }
    }

    /**
     * Turns a lifecycle step into one local broadcast for request classes that have a branch here;
     * other classes produce nothing. Each branch sets resultType, the event constant for the step
     * and, for some, a message or a Parcelable payload. Any exception, such as a failed cast, is
     * caught, and then nothing is sent.
     */
    private void notifyOldRequest(Request request, RequestNotifyType type, Object obj) {
        try {
            long ticket = -1;
            RequestType resultType = null;
            String message = "";
            Serializable event = null;
            Parcelable data = null;

            // The ticket is the request's own id, so receivers can tell apart two requests of the
            // same type.
            ticket = request.getId();

            if (request instanceof DeleteOrderBookNotificationRequest) {
                resultType = RequestType.DELETE_ORDER_BOOK_NOTIFICATION;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.DeleteOrderBookNotification.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.DeleteOrderBookNotification.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.DeleteOrderBookNotification.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.DeleteOrderBookNotification.END;
                }

            } else if (request instanceof OrderBookNotificationRequest) {
                resultType = RequestType.ORDER_BOOK_NOTIFICATION;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.OrderBookNotification.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.OrderBookNotification.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.OrderBookNotification.ERROR;

                    // On failure the booking branch puts the error code into MESSAGE; a null error
                    // leaves it empty.
                    if (obj != null) {
                        RequestError reqError = (RequestError) obj;
                        message = reqError.getErrorCode();
                    }

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.OrderBookNotification.END;
                }

            } else if (request instanceof GetBookInfoRequest) {
                resultType = RequestType.GET_BOOK_INFO;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetBookInfo.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetBookInfo.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetBookInfo.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetBookInfo.END;
                }

            } else if (request instanceof GetBannerRequestV5) {
                resultType = RequestType.GET_BANNER_INFO;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetBannerInfo.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetBannerInfo.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetBannerInfo.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetBannerInfo.END;
                }

            } else if (request instanceof GetFullBookListRequest) {
                // The full book list also updates SyncDataLogic for the request's user: updating
                // at START, success plus updateBookListFinished at SUCCESS, and failure at ERROR.
                // END changes no state.
                resultType = RequestType.GET_ALL_BOOK_LIST;

                String userId = ((GetFullBookListRequest) request).getUserId();

                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetAllBookList.START;

                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATEING);

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetAllBookList.SUCCEED;

                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS);
                    // The ticket is passed so SyncDataLogic can tell which sync request finished.
                    SyncDataLogic.getInstance().updateBookListFinished(userId, ticket);

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetAllBookList.ERROR;

                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL);

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetAllBookList.END;
                }

            } else if (request instanceof GetWelecomeListRequest) {
                resultType = RequestType.GET_WELECOME_LIST;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetWelecomeList.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetWelecomeList.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetWelecomeList.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetWelecomeList.END;
                }

            } else if (request instanceof GetUserMRPackageListRequest) {
                resultType = RequestType.GET_MR_PACKAGE_LIST;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetMRPackageList.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetMRPackageList.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetMRPackageList.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetMRPackageList.END;
                }

            } else if (request instanceof GetPushListRequest) {
                resultType = RequestType.GET_PUSH_LIST;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetPushList.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetPushList.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetPushList.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetPushList.END;
                }

            } else if (request instanceof GetPreferenceRequest) {
                resultType = RequestType.GET_PREFERENCE;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetPreference.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetPreference.SUCCEED;

                    // Only a ServerPisPreference result is attached as data; any other success
                    // object leaves the data extra out.
                    if (obj != null && obj instanceof ServerPisPreference) {
                        data = (ServerPisPreference) obj;
                    }

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetPreference.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetPreference.END;
                }

            } else if (request instanceof GetSelectionLatestRequest) {
                resultType = RequestType.GET_SELECTION_LASTEST;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetSelectionLastest.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetSelectionLastest.SUCCEED;

                    // The count becomes MESSAGE as text, for example 12 gives "12"; a foreign
                    // result leaves MESSAGE empty.
                    if (obj != null && obj instanceof ServerSelectionLastest) {
                        message = ((ServerSelectionLastest) obj).getCount() + "";
                    }

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetSelectionLastest.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetSelectionLastest.END;
                }

            } else if (request instanceof GetCouponTicketRequest) {
                resultType = RequestType.GET_COUPON_TICKET;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetCouponTicket.START;
                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetCouponTicket.SUCCEED;
                    if (obj != null && obj instanceof CouponTicket) {
                        data = (CouponTicket) obj;
                    }
                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetCouponTicket.ERROR;
                    // Example: error code "500" with message "busy" gives MESSAGE "500,busy".
                    if (obj != null && obj instanceof RequestError) {
                        message = ((RequestError) obj).getErrorCode() + "," + ((RequestError) obj).getErrorMsg();
                    }
                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetCouponTicket.END;
                }

            } else if (request instanceof GetTrialBookRequest) {
                resultType = RequestType.GET_TRAIL_BOOK;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetTrialBook.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetTrialBook.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetTrialBook.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetTrialBook.END;
                }

            } else if (request instanceof UploadGCMTokenRequest) {
                resultType = RequestType.UPLOAD_GCM_TOKEN;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.UploadGCMToken.START;
                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.UploadGCMToken.SUCCEED;
                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.UploadGCMToken.ERROR;
                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.UploadGCMToken.END;
                }

            } else if (request instanceof SendErrorBackToServerRequest) {
                resultType = RequestType.SEND_ERROR_BACK_TO_SERVER;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.SendErrorBackToServer.START;
                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.SendErrorBackToServer.SUCCEED;
                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.SendErrorBackToServer.ERROR;
                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.SendErrorBackToServer.END;
                }

            } else if (request instanceof GetUserRentHistoryRequest) {
                resultType = RequestType.GET_USER_RENT_HISTOY;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetUserRentHistory.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetUserRentHistory.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetUserRentHistory.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetUserRentHistory.END;
                }

            } else if (request instanceof SessionKey2OTPRequest) {
                resultType = RequestType.SESSION_KEY_2_OTP;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.SessionKey2OTP.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.SessionKey2OTP.SUCCEED;

                    // Assumes a ServerSessionKey2OTP result; a null or foreign object throws, the
                    // catch below swallows it, and no SUCCEED broadcast is sent.
                    message = ((ServerSessionKey2OTP) obj).getOTP();

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.SessionKey2OTP.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.SessionKey2OTP.END;
                }

            } else if (request instanceof OTP2SessionKeyRequest) {
                resultType = RequestType.OTP_2_SESSION_KEY;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.OTP2SessionKey.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.OTP2SessionKey.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.OTP2SessionKey.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.OTP2SessionKey.END;
                }

            } else if (request instanceof PisPostUserUpgradeRequest) {
                resultType = RequestType.PIS_POST_USER_UPGRADE;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.PisPostUserUpgrade.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.PisPostUserUpgrade.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.PisPostUserUpgrade.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.PisPostUserUpgrade.END;
                }

            } else if (request instanceof GetSelectionVIPArticleRequest) {
                resultType = RequestType.GET_RECOMMEND_ARTICLE;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetRecommendArticle.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetRecommendArticle.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetRecommendArticle.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetRecommendArticle.END;
                }

            } else if (request instanceof GetSelectionArticleRecommendRequest) {
                // This class uses the bus instead of a broadcast: success posts SUCCEED with the
                // result only when one exists, failure posts ERROR, and START and END post
                // nothing. event stays null, so no broadcast follows.
                RequestBusEvent busEvent;
                if (type == RequestNotifyType.SUCCESS && obj != null) {
                    busEvent = new RequestBusEvent(request.getClass(), request.getId(), RequestBusEvent.Event.SUCCEED);
                    busEvent.setData(obj);
                    BusProvider.getInstance().post(busEvent);

                } else if (type == RequestNotifyType.ERROR) {
                    busEvent = new RequestBusEvent(request.getClass(), request.getId(), RequestBusEvent.Event.ERROR);
                    BusProvider.getInstance().post(busEvent);
                }

            } else if (request instanceof GetSingleBookRequestV5) {
                resultType = RequestType.GET_SINGLE_BOOK_V5;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetSingleBookV5.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetSingleBookV5.SUCCEED;

                    // The success message is the book result string itself, which may be null.
                    message = (String) obj;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetSingleBookV5.ERROR;

                    // On failure MESSAGE is the HTTP response code as text, for example 404 gives
                    // "404".
                    if (obj != null && obj instanceof RequestError) {
                        RequestError reqError = (RequestError) obj;
                        message = reqError.getResponseCode() + "";
                    }

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetSingleBookV5.END;
                }

            } else if (request instanceof GetUserBuyRecommendRequestV5) {
                resultType = RequestType.GET_USER_BUY_RECOMMEND_V5;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetUserBuyRecommendV5.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetUserBuyRecommendV5.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetUserBuyRecommendV5.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetUserBuyRecommendV5.END;
                }

            } else if (request instanceof GetUserDownloadRecordRequestV5) {
                resultType = RequestType.GET_USER_DOWNLOAD_RECORD_V5;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetUserDownloadRecordV5.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetUserDownloadRecordV5.SUCCEED;

                    // A string result goes into MESSAGE and a Parcelable into the data extra; any
                    // other result type leaves both unchanged.
                    if (obj instanceof String) {
                        message = (String) obj;

                    } else if (obj instanceof Parcelable) {
                        data = (Parcelable) obj;
                    }

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetUserDownloadRecordV5.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetUserDownloadRecordV5.END;
                    StaticResource.isDownloadHistoryUpdating.set(false); // set by SyncDataLogic when it sends the request
                }

            } else if (request instanceof GetBannerArticlePackageRequestV5) {
                resultType = RequestType.GET_BANNER_ARTICLE_PACKAGE_V5;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetBannerArticlePackageV5.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetBannerArticlePackageV5.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetBannerArticlePackageV5.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetBannerArticlePackageV5.END;
                }

            } else if (request instanceof GetRecommendBookRequest) {
                resultType = RequestType.GET_RECOMMEND_BOOK;
                if (type == RequestNotifyType.START) {
                    event = RequestEvent.GetRecommendBook.START;

                } else if (type == RequestNotifyType.SUCCESS) {
                    event = RequestEvent.GetRecommendBook.SUCCEED;

                } else if (type == RequestNotifyType.ERROR) {
                    event = RequestEvent.GetRecommendBook.ERROR;

                } else if (type == RequestNotifyType.END) {
                    event = RequestEvent.GetRecommendBook.END;
                }
            }

            // Send event
            if (event != null) {
                // Every branch that sets event also sets resultType, so sendBroadcast never
                // receives a null type here.
                sendBroadcast(ticket, resultType, event, message, null, data);
            }
        } catch (Exception e) {
            // Exceptions are only logged, so a broken branch costs one broadcast and nothing more.
            e.printStackTrace();
        }

    }

    /**
     * Builds one local broadcast whose action is the RequestType name, so receivers register per
     * type. It always carries event, message and ticket, adds data and a result code only when
     * they are non-null, and returns whether any receiver took the intent.
     */
    private boolean sendBroadcast(long ticket, RequestType requestType,
                                  Serializable event, String message, String errorCode,
                                  Parcelable data) {
        // Example: RequestType.GET_BOOK_INFO becomes the action "GET_BOOK_INFO", assuming the enum
        // keeps the default toString.
        Intent intent = new Intent(requestType.toString());

        intent.putExtra(EVENT, event);
        intent.putExtra(MESSAGE, message);
        intent.putExtra(TICKET, ticket);

        if (data != null) {
            intent.putExtra("data", data);
        }

        if (errorCode != null) {
            intent.putExtra("result code", errorCode);
        }

        // LocalBroadcastManager keeps the intent inside this app's process, using the application
        // context held since construction.
        return LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    /**
     * Announces a "-1" failure on the REQUEST_RESULT_CODE action with the failing request's id as
     * ticket. The "request type" extra is fixed to GET_MR_PACKAGE_LIST whichever request failed,
     * so receivers should rely on the ticket.
     */
    private boolean sendSessionKeyFailBroadcast(long ticket) {
        Intent intent = new Intent(
                RequestType.REQUEST_RESULT_CODE.toString());

        intent.putExtra("request type", RequestType.GET_MR_PACKAGE_LIST.toString());

        intent.putExtra("result code", "-1");
        intent.putExtra(TICKET, ticket);

        return LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    /**
     * Lifecycle steps passed to notifyOldRequest; the listener above passes START, SUCCESS, ERROR
     * and END.
     */
    private enum RequestNotifyType {

        START,
        SUCCESS,
        TIMEOUT,
        ERROR,
        END
    }

    /**
     * Book list fetch with rank 6; success posts the result string on the bus, and failure posts
     * the error's random view id instead.
     */
    public long getBookListV5(String authToken, String bookId, String categoryId, String startIndex, String amount, String memberId, String needBookLog) {
        long requestId = Request.generateRequestId(GetBookListRequestV5.class, true);
        GetBookListRequestV5 request = new GetBookListRequestV5(requestId, authToken, bookId, categoryId, startIndex, amount, memberId, needBookLog);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * downloadUrlType must not be null here, since equalsIgnoreCase is called on it; "0" in any
     * case gives true. Rank 6, reported on the bus and by broadcast.
     */
    public long getSingleBookV5(String authToken, String bookId, String memberId, String needToken, String downloadUrlType) {
        long requestId = Request.generateRequestId(GetSingleBookRequestV5.class, true);
        GetSingleBookRequestV5 request = new GetSingleBookRequestV5(requestId, authToken, bookId, memberId, needToken, downloadUrlType.equalsIgnoreCase("0"));
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Download record fetch ranked by creation time. Its END broadcast also clears
     * StaticResource.isDownloadHistoryUpdating, the same flag stopAllRequests clears.
     */
    public long getUserDownloadRecordV5(String authToken, String updateTime, String deviceId, String memberId) {
        long requestId = Request.generateRequestId(GetUserDownloadRecordRequestV5.class, true);
        GetUserDownloadRecordRequestV5 request = new GetUserDownloadRecordRequestV5(requestId, authToken, updateTime, deviceId, memberId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Recommend book fetch ranked by creation time; success and failure post bus events, and START
     * and END also go out as GET_RECOMMEND_BOOK broadcasts.
     */
    public long getRecommendBookV5(String userId, String authToken, String bookId) {
        long requestId = Request.generateRequestId(GetRecommendBookRequest.class, true);
        GetRecommendBookRequest request = new GetRecommendBookRequest(requestId, userId, authToken, bookId);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * The mission builders all take one parameter object and share this shape. Only the auth token
     * request has a fixed rank, 1; the rest are ranked by creation time.
     */
    public long getMissionAuthTokenV5(MissionAuthTokenRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionAuthTokenRequestV5.class, true);
        GetMissionAuthTokenRequestV5 request = new GetMissionAuthTokenRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionPointsV5(MissionPointsRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionPointsRequestV5.class, true);
        GetMissionPointsRequestV5 request = new GetMissionPointsRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionActivityV5(MissionActivityRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionActivityRequestV5.class, true);
        GetMissionActivityRequestV5 request = new GetMissionActivityRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionActivityContentV5(MissionActivityContentRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionActivityContentRequestV5.class, true);
        GetMissionActivityContentRequestV5 request = new GetMissionActivityContentRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * One parameter type serves both reading and setting sign-in; the request's isSignIn value
     * later chooses between the GET and SET events.
     */
    public long getMissionSignInV5(MissionSignInRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionSignInRequestV5.class, true);
        GetMissionSignInRequestV5 request = new GetMissionSignInRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionAwardsV5(MissionAwardsRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionAwardsRequestV5.class, true);
        GetMissionAwardsRequestV5 request = new GetMissionAwardsRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionAwardsContentV5(MissionAwardsRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionAwardsContentRequestV5.class, true);
        GetMissionAwardsContentRequestV5 request = new GetMissionAwardsContentRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionExchangeV5(MissionExchangeRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionExchangeRequestV5.class, true);
        GetMissionExchangeRequestV5 request = new GetMissionExchangeRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Exchange results carry the request's own exchange data both ways, and on failure also its
     * own error code and message.
     */
    public long getMissionDoExchangeV5(MissionDoExchangeRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionDoExchangeRequestV5.class, true);
        GetMissionDoExchangeRequestV5 request = new GetMissionDoExchangeRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * The record type set through the parameter is echoed in both success and failure events.
     */
    public long getMissionExchangeRecordV5(MissionExchangeRecordRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionExchangeRecordRequestV5.class, true);
        GetMissionExchangeRecordRequestV5 request = new GetMissionExchangeRecordRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Neither the activity search list nor the answer download list has a branch in the listener
     * or in notifyOldRequest, so they post no event or broadcast.
     */
    public long getMissionActivitySearchListV5(MissionActivitySearchListRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionActivitySearchListRequestV5.class, true);
        GetMissionActivitySearchListRequestV5 request = new GetMissionActivitySearchListRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionActivityAnswerDownloadListV5(MissionActivityAnswerDownloadListRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionActivityAnswerDownloadListRequestV5.class, true);
        GetMissionActivityAnswerDownloadListRequestV5 request = new GetMissionActivityAnswerDownloadListRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getMissionOTPV5(MissionOTPRequestParam data) {
        long requestId = Request.generateRequestId(GetMissionOTPRequestV5.class, true);
        GetMissionOTPRequestV5 request = new GetMissionOTPRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Push click logs are sent without any result event or broadcast, since no branch handles this
     * class.
     */
    public long setPushClickLogV5(SetPushClickLogRequestParam data) {
        long requestId = Request.generateRequestId(SetPushClickLogRequestV5.class, true);
        SetPushClickLogRequestV5 request = new SetPushClickLogRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getBlogCategoriesV5(BlogCategoriesRequestParam data) {
        long requestId = Request.generateRequestId(GetBlogCategoriesRequestV5.class, true);
        GetBlogCategoriesRequestV5 request = new GetBlogCategoriesRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getBlogCategoryDataV5(BlogCategoryDataRequestParam data) {
        long requestId = Request.generateRequestId(GetBlogCategoryDataRequestV5.class, true);
        GetBlogCategoryDataRequestV5 request = new GetBlogCategoryDataRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Download logs, like the audio and hide logs below, have no listener branch, so they complete
     * silently apart from the download pause and resume.
     */
    public long setUserDownloadLog(UserDownloadLogRequestParam data) {
        long requestId = Request.generateRequestId(SendUserDownloadLogRequestV5.class, true);
        SendUserDownloadLogRequestV5 request = new SendUserDownloadLogRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Rank 5; success expects a Pair of package id and finish flag, and failure posts FAIL without
     * a package id.
     */
    public long getAudioPkgCategoryV5(AudioPkgCategoryRequestParam data) {
        long requestId = Request.generateRequestId(GetAudioPkgCategoryRequestV5.class, true);
        GetAudioPkgCategoryRequestV5 request = new GetAudioPkgCategoryRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Rank 5; success passes on the package id string the request returns.
     */
    public long getAudioBookListV5(AudioBookListRequestParam data) {
        long requestId = Request.generateRequestId(GetAudioBookListRequestV5.class, true);
        GetAudioBookListRequestV5 request = new GetAudioBookListRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getAudioInfoV5(AudioInfoRequestParam data) {
        long requestId = Request.generateRequestId(GetAudioInfoRequestV5.class, true);
        GetAudioInfoRequestV5 request = new GetAudioInfoRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long setAudioDownloadLogV5(AudioDownloadLogRequestParam data) {
        long requestId = Request.generateRequestId(SendAudioDownloadLogRequestV5.class, true);
        SendAudioDownloadLogRequestV5 request = new SendAudioDownloadLogRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Cookie click logs have an explicit do-nothing branch in both onSuccess and onFail.
     */
    public long setCookieClickLogV5(CookieClickLogRequestParam data) {
        long requestId = Request.generateRequestId(SendCookieClickLogRequestV5.class, true);
        SendCookieClickLogRequestV5 request = new SendCookieClickLogRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long hideBookDownloadLogV5(HideBookDownloadLogRequestParam data) {
        long requestId = Request.generateRequestId(HideBookDownloadLogRequestParam.class, true);
        HideBookDownloadLogRequestV5 request = new HideBookDownloadLogRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Location logs also have explicit do-nothing branches, so neither outcome is reported.
     */
    public long sendWorldBookDayUserLocationV5(WorldBookDayUserLocationParam data) {
        long requestId = Request.generateRequestId(SendAudioDownloadLogRequestV5.class, true);
        SendWorldBookDayUserLocationRequestV5 request = new SendWorldBookDayUserLocationRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * language must hold an integer; for example "1" parses, while "en" throws
     * NumberFormatException before anything is queued.
     */
    public long getRecommendKeyword(String authToken, String memberId, String language) {
        long requestId = Request.generateRequestId(GetRecommendKeywordRequest.class, true);
        GetRecommendKeywordRequest request = new GetRecommendKeywordRequest(requestId, authToken, memberId, Integer.parseInt(language));
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * VIP parameters use the three-argument constructor with an empty string, and others use the
     * two-argument one; success passes only the response's data part.
     */
    public long getArDataV5(GetArDataRequestParam data) {
        long requestId = Request.generateRequestId(GetArDataRequestV5.class, true);
        GetArDataRequestV5 request;
        if (data.isVIP()) {
            request = new GetArDataRequestV5(requestId, data, "");
        } else {
            request = new GetArDataRequestV5(requestId, data);
        }
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getRecommenderV5(GetRecommenderRequestParam data) {
        long requestId = Request.generateRequestId(GetRecommenderRequestV5.class, true);
        GetRecommenderRequestV5 request = new GetRecommenderRequestV5(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Rank 6, grouped with the book list requests; the result is passed on as ServerCompanyArData.
     */
    public long getCompanyArData(GetCompanyArDataRequestParam data) {
        long requestId = Request.generateRequestId(GetCompanyArDataRequest.class, true);
        GetCompanyArDataRequest request = new GetCompanyArDataRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long get3DBookPictures(Get3DBookPicturesRequestParam data) {
        long requestId = Request.generateRequestId(Get3DBookPicturesRequest.class, true);
        Get3DBookPicturesRequest request = new Get3DBookPicturesRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getNewARObjZip(GetNewARObjZipRequestParam data) {
        long requestId = Request.generateRequestId(GetNewARObjZipRequest.class, true);
        GetNewARObjZipRequest request = new GetNewARObjZipRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getOMIAEventArticle(GetOMIAEventArticleRequestParam data) {
        long requestId = Request.generateRequestId(GetOMIAEventArticleRequest.class, true);
        GetOMIAEventArticleRequest request = new GetOMIAEventArticleRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getOMIAEventArticleRecommend(GetOMIAEventArticleRecommendRequestParam data) {
        long requestId = Request.generateRequestId(GetOMIAEventArticleRecommendRequest.class, true);
        GetOMIAEventArticleRecommendRequest request = new GetOMIAEventArticleRecommendRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long familyCheck(FamilyCheckParam data) {
        long requestId = Request.generateRequestId(FamilyCheckRequest.class, true);
        FamilyCheckRequest request = new FamilyCheckRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Rank 3; on success the raw List is posted, and failure posts FAIL without data.
     */
    public long getFavorite(GetFavoriteParam data) {
        long requestId = Request.generateRequestId(GetFavoriteRequest.class, true);
        GetFavoriteRequest request = new GetFavoriteRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Popular, new release and read usual are ranked by creation time; their events carry only an
     * item count, not the items.
     */
    public long getPopular(TokenOnlyParam data) {
        long requestId = Request.generateRequestId(GetPopularRequest.class, true);
        GetPopularRequest request = new GetPopularRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getNewRelease(TokenOnlyParam data) {
        long requestId = Request.generateRequestId(GetNewReleaseRequest.class, true);
        GetNewReleaseRequest request = new GetNewReleaseRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    public long getReadUsual(TokenOnlyParam data) {
        long requestId = Request.generateRequestId(GetReadUsualRequest.class, true);
        GetReadUsualRequest request = new GetReadUsualRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * Rank 2, so home data displaces cloneable running requests of ranks 3 to 8 and any request
     * ranked by creation time.
     */
    public long getHomeData(TokenOnlyParam data) {
        long requestId = Request.generateRequestId(GetHomeDataRequest.class, true);
        GetHomeDataRequest request = new GetHomeDataRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * A success counts only when the result is a digits-only string; anything else posts FAIL.
     */
    public long getBookSearchResult(GetBookSearchResultParam data) {
        long requestId = Request.generateRequestId(GetSearchResultRequest.class, true);
        GetSearchResultRequest request = new GetSearchResultRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

    /**
     * No listener branch or notifyOldRequest branch handles this request class, so its outcome
     * produces no event or broadcast.
     */
    public long setPrivacyStatementConfirmLog(PrivacyStatementConfirmLogRequestParam data) {
        long requestId = Request.generateRequestId(SendCookieClickLogRequestV5.class, true);
        SendPrivacyStatementConfirmRequest request = new SendPrivacyStatementConfirmRequest(requestId, data);
        request.setRequestListener(mRequestListener);
        addRequest(request, getPriority(request));
        return requestId;
    }

}
