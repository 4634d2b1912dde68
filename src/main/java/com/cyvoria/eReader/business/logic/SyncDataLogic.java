package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.SetPushClickLogRequestParam;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerAPPVersion;
import com.cyvoria.eReader.server.data.ServerBannerArticlePackage;
import com.cyvoria.eReader.server.data.ServerBannerInfos;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.server.data.ServerBuyRecommends;
import com.cyvoria.eReader.server.data.ServerPackages;
import com.cyvoria.eReader.server.data.ServerPushItems;
import com.cyvoria.eReader.server.data.ServerRecommendArticleTypes;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendBooks;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
import com.cyvoria.eReader.server.data.ServerUserSeriesBook;
import com.cyvoria.eReader.server.data.ServerUserSeriesBooks;
import com.cyvoria.eReader.server.data.ServerWebArticleTypes;
import com.cyvoria.eReader.server.data.ServerWebArticles;
import com.cyvoria.eReader.util.LogUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.database.Cursor;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.server.data.ServerBannerInfo;
import com.cyvoria.eReader.server.data.ServerBuyRecommend;
import com.cyvoria.eReader.server.data.ServerHomeBanner;
import com.cyvoria.eReader.server.data.ServerPackage;
import com.cyvoria.eReader.server.data.ServerPushItem;
import com.cyvoria.eReader.server.data.ServerTickets;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;
import com.scottyab.aescrypt.AESCrypt;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.server.data.IBookInfo;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookChapter;
import com.cyvoria.eReader.server.data.ServerChapterMask;
import com.cyvoria.eReader.server.data.ServerDefault;
import org.json.JSONObject;
import com.cyvoria.eReader.server.data.ServerArticle;
import com.cyvoria.eReader.server.data.ServerArticleType;
import com.cyvoria.eReader.server.data.ServerBannerArticles;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticleType;
import com.cyvoria.eReader.server.data.ServerRecommendBook;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.util.Pair;
import androidx.core.app.NotificationCompat;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.book.data.BookLogData;
import com.cyvoria.eReader.db.book.data.PushItem;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import com.cyvoria.eReader.manager.communication.PisResultCode;
import com.cyvoria.eReader.request.feed.UploadGCMTokenRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.cyvoria.eReader.server.data.ServerPisReading;
import zk.android.networking.Request;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.request.feed.GetSingleBookRequestV5;
import com.cyvoria.eReader.request.pis.DeleteArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.PostArticlesInteractionRequest;
import com.cyvoria.eReader.server.data.ServerPkgCategory;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import android.net.Uri;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.server.data.ServerBook.PkgEx;
import com.cyvoria.eReader.server.data.ServerMissionActivities;
import com.cyvoria.eReader.server.data.ServerMissionActivities.ActivityData;
import com.cyvoria.eReader.server.data.ServerMissionActivities.ActivityData.AwardData;
import com.cyvoria.eReader.server.data.ServerSuggestBooks.SuggestBookData.SuggestBook;
import com.cyvoria.eReader.util.StringUtil;
import java.util.Collections;
import java.util.Comparator;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.request.feed.GetMissionTokenLogoutRequestV5;
import com.cyvoria.eReader.server.data.ServerMissionActivitityContent;
import com.cyvoria.eReader.server.data.ServerMissionActivityAnswerDownloadList;
import com.cyvoria.eReader.server.data.ServerMissionActivitySearchList;
import com.cyvoria.eReader.server.data.ServerMissionAwards;
import com.cyvoria.eReader.server.data.ServerMissionAwardsContent;
import com.cyvoria.eReader.server.data.ServerMissionExchangeRecord;
import com.cyvoria.eReader.server.data.ServerMissionExchanges;
import com.cyvoria.eReader.server.data.ServerSignInData;
import java.text.ParseException;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.request.feed.GetMissionActivityRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRequestV5;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.server.data.ServerAudioPkgCategory;
import com.cyvoria.eReader.server.data.ServerBlogCategories;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerNewRelease;
import com.cyvoria.eReader.server.data.ServerPopular;
import com.cyvoria.eReader.server.data.ServerReadUsual;
import android.os.Bundle;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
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
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.request.feed.GetHomeDataRequest;
import com.cyvoria.eReader.server.data.ServerSearchResult;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecord;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;

/**
 * 同步雲端書資訊Logic.
 *
 * Queues server requests for the current user and applies the server responses to the local
 * database and preferences.
 *
 * This class is for sync feature
 *
 *
 * Writes mission data from server responses into the BookDBProvider tables through cxt. Each parse
 * method deletes the existing rows in its scope (user, or user and mission) and then bulk-inserts
 * the new ones, so stored data mirrors the latest response.
 *
 * Builds mission and blog requests from the current user's stored mission tokens, and writes
 * server responses for blog categories and audio packages into the local provider tables.
 *
 * Turns server list responses into rows of the popular, read-usual and new-release tables. Each
 * parse method replaces the rows of one user and package pair rather than merging new rows into
 * the old ones.
 */
public class SyncDataLogic {

	// Singleton
	private static SyncDataLogic syncLogic = null;
	private static final String LOGTAG = "SyncDataLogic";
	public static final String ACTOIN_LIKE = "like";
	public static final String ACTOIN_READ = "read";
	public static final String ACTOIN_LATER = "later";
	public static final String GET_SINGLE_BOOK_PARAM_ARBOOKSHELF = "ar_book_list";
	public static final String GET_SINGLE_BOOK_PARAM_LBS_ARBOOKSHELF = "company_ar_book_list";
	public static final String GET_SINGLE_BOOK_PARAM_NEW_HOME_FAVORITE = "new_home_favorite";
	public static final String UpdateIntentACTION = "APP_UPDATE_STATUS";
	public static final String ACTION_RSS = "rss";
	public static final String ACTION_VIP = "vip";
	public int mPushId = -1;
	public String mPushText;
	private Map<String, AppUpdateState> APPUpdateStatus;
	/**
	 * Every delete and insert goes through this context's ContentResolver, so it must be set
	 * before any method is called.
	 */
	private Context cxt;
	// 同驟試閱書籍回調接口
	private SyncTrialBookListener syncTrialBookListener;

	private LocalBroadcastManager mLocalBroadcastManager;

	private ArrayList<SyncBookListListener> syncBookListListeners = new ArrayList<SyncBookListListener>();
	
	private String mAppName;

	public enum AppUpdateState
	{
		APP_UPDATE_FAIL,
		APP_UPDATEING,
		APP_UPDATE_SUCCESS,
		APP_UPDATE_TIMEOUT,
		APP_SESSION_KEY_FAIL
	}

	/**
	 * Lazy singleton built on the application context, so it never holds an Activity. It is
	 * synchronized so two threads cannot create two instances.
	 */
	public static synchronized SyncDataLogic getInstance() {
		if (syncLogic == null) {
			syncLogic = new SyncDataLogic(HBApplication.getAppContext());
		}
		return syncLogic;
	}

	private SyncDataLogic(Context cxt) {
		this.cxt = cxt;
		APPUpdateStatus = new HashMap<String, AppUpdateState>();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(HBApplication.getAppContext());
		mAppName = cxt.getString(R.string.app_name_hami);
	}

	/**
	 * Only one listener is kept, and registering replaces the previous one.
	 */
	public void registerSyncTrialBookListener(SyncTrialBookListener listener)
	{
		syncTrialBookListener = listener;
	}

	/**
	 * Clears the single slot whatever listener is passed in.
	 */
	public void unRegisterSyncTrialBookListener(SyncTrialBookListener listener)
	{
		syncTrialBookListener = null;
	}

	/**
	 * Logs every frame of the current thread under the tag "StackTrace", including the
	 * getStackTrace frames themselves.
	 */
	private void printCallStack()
	{
		StackTraceElement[] stackStrace = Thread.currentThread().getStackTrace();
		for(StackTraceElement item : stackStrace)
		{
			Log.d("StackTrace",item.toString());
		}
	}

	
	/**
	 * 同驟試閱書籍回調接口
	 */
	public interface SyncTrialBookListener {
		/**
		 * 回調接口
		 * @param bookId 圖書編號
		 */
		public void onSyncBookInfoFinish(String bookId);
	}

    public interface SyncBookListListener {
        public void onSyncBookListFinish(String userAccount, long currentTimeMillis);
    }

	/**
	 * Returns the queued GET_BOOK_INFO task id, or -1 when nothing was queued. A forced call
	 * always queues. Otherwise a request is queued only if the book info is missing, it is a PDF
	 * book, any detail field is missing, or the book structure is missing.
	 */
	public long syncBookInfo(String bookId, boolean isAddToDownLoad,boolean isForceRequest) {

		String userId = SystemManager.getInstance().getCurrentUser();

		if(isForceRequest){

			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, 
					getLoginDeviceParam() ,bookId, userId, isAddToDownLoad,isForceRequest);
		}

		if(BookLogic.getInstance().getBookInfo(userId, bookId)==null){

			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, 
					getLoginDeviceParam() ,bookId, userId, isAddToDownLoad,isForceRequest);
		}

		String description=BookDBManager.getInst().getBookDetailDescription(bookId);//書籍描述
		String hasArImages=BookDBManager.getInst().getBookDetailHasArImages(bookId);//擴增實境
		String lastModifiedTime=BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);//書籍最後修改的日期

		int ispdf = BookDBManager.getInst().checkPDFHasChapterCover(userId, bookId);


		//2 代表是PDF的書 ， 直接拿取章節封面
		if(ispdf == 2){

			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, 
					getLoginDeviceParam() ,bookId, userId, isAddToDownLoad,isForceRequest);

		}else if(description==null || description.equalsIgnoreCase("null") || 
				lastModifiedTime==null ||"".equals(description) || "".equals(lastModifiedTime) 
				|| hasArImages==null || hasArImages.equalsIgnoreCase("null") || "".equals(hasArImages)) {

			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, 
					getLoginDeviceParam() ,bookId, userId, isAddToDownLoad,isForceRequest);
		}else if(!BookLogic.getInstance().isHaveBookStructure(userId, bookId)){

			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_INFO, 
					getLoginDeviceParam() ,bookId, userId, isAddToDownLoad,isForceRequest);
		}

		// Every local piece is present, so no request is made.
		return -1;
	}

	/**
	 * Not forced, so the local checks apply.
	 */
	public long syncBookInfo(String bookId, boolean isAddToDownLoad) {				

		return syncBookInfo(bookId, isAddToDownLoad,false);

	}



	/**
	 * Defaults to adding to download and not forcing.
	 */
	public long syncBookInfo(String bookId) {

		return syncBookInfo(bookId, true,false);

	}


	public long syncOrderBookNotify(OrderBookNotificationParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.ORDER_BOOK_NOTIFICATION, param);
	}


	public long syncCancelBookNotify(OrderBookNotificationParam param) {
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_ORDER_BOOK_NOTIFICATION, param);
	}

	public void syncBookList(boolean isPkgUpdate) {

		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_ALL_BOOK_LIST, 
				SystemManager.getInstance().getCurrentUser() ,UserPreferencesManager.getInstance().getSessionId(), isPkgUpdate);
	}

	public boolean syncBookList(Context context, boolean isPkgUpdate) {

		boolean hasNetwork= SystemManager.checkNetWorkState(context);		
		// Without a network nothing is queued and false is returned.
		if(hasNetwork)
		{

			HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_ALL_BOOK_LIST, 
					SystemManager.getInstance().getCurrentUser() ,UserPreferencesManager.getInstance().getSessionId(), isPkgUpdate);	

			return true;
		}
		return false;	

	}


	public boolean syncPkgBookListOnly(boolean isPkgUpdate) {
		boolean hasNetwork= false;

		try {
			// Any exception from the network check is treated as no network, and the method
			// returns false without queuing.
			hasNetwork= SystemManager.getInstance().checkNetWorkState();

		} catch (Exception e) {
			SystemManager.dbgLog("syncPkgBookListOnly", e.toString());
		}		

		if(hasNetwork)
		{

			HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PKG_BOOK_LIST_ONLY, 
					SystemManager.getInstance().getCurrentUser() ,UserPreferencesManager.getInstance().getSessionId(), isPkgUpdate);	

			return true;
		}
		return false;
	}


	public long syncSearchKeywords(String sessionKey) {

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_KEYWORD,
				sessionKey,getLoginDeviceParam(),"10" );
	}

	public long syncUserPackageInfo(String mrPackageId) {
		SystemManager.dbgLog(LOGTAG, "syncUserPackageInfo");
		Object[] param = { UserPreferencesManager.getInstance().getSessionId(), mrPackageId };
		return HamiBookTaskLogic.getInstance().addRequestTask(
				RequestType.GET_MR_PACKAGE_LIST, param);
	}

	//同步推播列表
	public long syncPushlist(boolean isForA1Push) {

		String userId = SystemManager.getInstance().getCurrentUser();
		String sessionKey = UserPreferencesManager.getInstance().getSessionId();
		String a1Limit = null;

		// A1 limit is sent as the string "1" or "0".
		if(isForA1Push) a1Limit = "1";
		else a1Limit = "0";

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PUSH_LIST, userId, sessionKey, a1Limit);

	}

	/**
	 * Returns -1 without queuing when no push token has been stored yet.
	 */
	public long setPushClickLogV5(String messagePushCode)
	{
		String gcmToken = UserPreferencesManager.getInstance().getGCMToken();
		if(!gcmToken.isEmpty()) {
			SetPushClickLogRequestParam param = new SetPushClickLogRequestParam(
					gcmToken, messagePushCode,
					SystemManager.getInstance().getCurrentUser());
			return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_PUSH_CLICK_LOG_V5, param);
		}
		// No push token yet.
		return -1;

	}

	public long syncTrialBook(String trialId) {

		String userId = SystemManager.getInstance().getCurrentUser();

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_TRAIL_BOOK, 
				getLoginDeviceParam() ,trialId, userId);
	}

	public long syncRecommendBook(String limit) {

		String sessionKey = UserPreferencesManager.getInstance().getSessionId();

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_BOOK, 
				getLoginDeviceParam() ,limit, sessionKey);
	}

	public long syncRecommendArticle(String typeId) {

		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE, 
				UserPreferencesManager.getInstance().getSessionId(),getLoginDeviceParam() ,typeId);
	}

	/**
	 * Returns "0" when the local and remote book list versions differ, which means a full update.
	 * When they match it returns the last update time for a delta update. Synchronized so
	 * concurrent book list syncs see the same comparison.
	 */
	public synchronized String getLastBookListUpdateTime(final String userId) {		

		String time = "0";

		// 先取得本機版本號與遠端版本號
		final String localVersion = UserPreferencesManager.getInstance().getLastBookListVersion(UserPreferencesManager.getInstance().getAccount());
		String logMsg = "比對書單版本，本地："+localVersion +",遠端：" +CommunicationsManager.getInstance().getBookListVersion();
		SystemManager.dbgLog(LOGTAG,logMsg);
		if ( localVersion.equals(CommunicationsManager.getInstance().getBookListVersion()))	
		{
			time = checkLastUpdateTime(userId);
			LogUtil.d(LOGTAG,"syncBookList"+" 差異更新");
			if(SystemManager.DBG_MSG && BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG)
				Toast.makeText(cxt, "差異更新", Toast.LENGTH_SHORT).show();
		}
		else 
		{
			LogUtil.d(LOGTAG,"syncBookList"+" 全部更新");
			// A full update also resets both article type timestamps to 0, so their categories are
			// fetched again from scratch.
			UserPreferencesManager.getInstance().setWebArticleTypeLastUpdateTime(0);
			UserPreferencesManager.getInstance().setVipArticleTypeLastUpdateTime(0);
			if(SystemManager.DBG_MSG && BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG)
				Toast.makeText(cxt, "完整更新", Toast.LENGTH_SHORT).show();
		}
		return time;
	}

	public String checkLastUpdateTime(String userId) {
		SystemManager.dbgLog(LOGTAG,"檢查上一次更新時間");
		long now = new Date().getTime() / 1000;
		long lastUpdate = Long.valueOf(PersonalLogic.getInstance().getLastUpdate(userId));
		// now and lastUpdate are both in seconds, and 86400 * 30 = 2,592,000 seconds is 30 days.
		// For example, a last update 31 days ago returns "0", which forces a full download. One 29
		// days ago returns the stored time for a delta update. Long.valueOf throws
		// NumberFormatException if the stored value is not numeric.
		if ( now - lastUpdate >= 86400 * 30) {   //一個月    
			return "0";
		}else{
			return PersonalLogic.getInstance().getLastUpdate(userId);
		}

	}

	public void parseAppVersion(String xmlSource, ServerAPPVersion appVersion) {


		SystemManager.dbgLog(LOGTAG, "parseAppVersion");

		if (appVersion.getResultCode().equals("0")) {

			String version = appVersion.getVersion();
			String bookListVersion = appVersion.getBookListVersion();
			String serverTime = appVersion.getServerTime();
			String articleLimit = appVersion.getArticleLimit();
			// setAppServerTime runs before the integer parse. A non-numeric articleLimit throws,
			// which skips only setArticleReadLimit, and saveVersion below still runs.
			try {
				UserPreferencesManager.getInstance().setAppServerTime(serverTime);
				UserPreferencesManager.getInstance().setArticleReadLimit(Integer.valueOf(articleLimit));
			} catch(Exception e) {
				e.printStackTrace();
			}
			SystemManager.dbgLog(LOGTAG, "AppVersion get version:" + version + ",booklist:" + bookListVersion);
			CommunicationsManager.getInstance().saveVersion(version, bookListVersion);
		} else {

			SystemManager.dbgLog(LOGTAG, "AppVersion result code error:" + appVersion.getResultCode());
		}

	}

	public void parseBookInfos(ServerBookInfos bookInfos, String userId) {

		if (bookInfos.getResultCode().equals("0")) {

			insertBookInfos(bookInfos, userId);

		} else {

			SystemManager.dbgLog(LOGTAG, "BookInfo result code error:" + bookInfos.getResultCode());

		}

	}

	/**
	 * A null list throws so the caller can treat the sync as failed. A non-null list is inserted
	 * without checking its result code.
	 */
	public void parseCloudBookList(String userId, ServerBookList bookList) throws Exception {

		if(bookList!=null){
			insertCloudBookList(bookList, userId);
		}else{

			if(bookList!=null)
			{
				SystemManager.dbgLog(LOGTAG, "CloudBookList result code error:" + bookList.getResultCode());
			}			

			throw new Exception("CloudBookList result code error");
		}

	}

	public void parseSearchKeywords(ServerRecommendKeyword recommendKeyword, String userId) {

		if (recommendKeyword.getResultCode().equals("0")) {
			// The old keywords are deleted before inserting. If the response holds no keywords,
			// insertSearchKeywords returns early and the table is left empty.
			BookDBManager.getInst().deleteAllBookSearchKeyword();
			insertSearchKeywords(recommendKeyword);
		} else {
			SystemManager.dbgLog(LOGTAG, "SearchKeywords result code error:" + recommendKeyword.getResultCode());
		}

	}

	public void parseSubscription(ServerUserSeriesBooks bookInfos, String userId) {

		if (bookInfos.getResultCode().equals("0")) {
			insertSubscription(bookInfos.getBooks(), userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "Subscription result code error:" + bookInfos.getResultCode());
		}

	}

	public void parseSubscription(List<ServerUserSeriesBook> seriesBooks, String userId) {

		insertSubscription(seriesBooks, userId);

	}

	/**
	 * Synchronized so two package responses are not inserted at once.
	 */
	public synchronized void parseUserPackageInfo(ServerPackages userPackageInfo, String userId) {
		if (userPackageInfo.getResultCode().equals("0")) {

			insertUserPackageInfo(userPackageInfo, userId);

		} else {

			SystemManager.dbgLog(LOGTAG, "UserPackegeInfo result code error:" + userPackageInfo.getResultCode());

		}

	}

	public void parsePushlist(ServerPushItems bookInfos, String userId, Class activityClass) {

		if (bookInfos.getResultCode().equals("0")) {

			insertPushlist(bookInfos, userId);

			// The push-received callback fires only after a successful insert.
			pushReceivedSucceed(activityClass);

		} else {

			SystemManager.dbgLog(LOGTAG, "Pushlist result code error:" + bookInfos.getResultCode());

		}
	}

	public void parseTrialBook(ServerBookInfos bookInfos, String userId) {

		if (bookInfos.getResultCode().equals("0")) {

			// Only the first book is stored, so a "0" result must carry at least one book.
			insertTrialBook(bookInfos.getBooks().get(0), userId);

		} else {

			SystemManager.dbgLog(LOGTAG, "TrialBook result code error:" + bookInfos.getResultCode());
		}
	}

	public void parseRecommendArticle(ServerRecommendArticles articles, String userId, String selectedTypeIdString) {

		if (articles.getResultCode().equals("0")) {

			String recentTypeIdString = UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId();

			// Init recentTypeIdString
			if (recentTypeIdString.equals("-1")) {

				UserPreferencesManager.getInstance().setVipArticleLastSelectedTypeId(selectedTypeIdString);

			}

			// Adjust query type(All, NonSubscriber, Subscriber) to be same with recent type(It means that User subscribes or not).
			if (selectedTypeIdString.equals("-1")) {

				if (!selectedTypeIdString.equals(recentTypeIdString)) {

					selectedTypeIdString = recentTypeIdString;
				}
			}

			// "-1" marks the first use or the all-types query. The first time, the selected type
			// is stored as the recent one and the articles are inserted. A "-1" query is mapped to
			// the recent type, so it is inserted as well. A response for any other type than the
			// recent one is dropped.
			if (recentTypeIdString.equals("-1") || selectedTypeIdString.equals(recentTypeIdString)) {

				insertRecommendArticle(articles, userId);

			}

		} else {

			SystemManager.dbgLog(LOGTAG, "RecommendArticle result code error:" + articles.getResultCode());

		}

	}

	public void parseBannerArticlePackage(ServerBannerArticlePackage mServerBannerArticlePackage, String userId) {


		// This response reports success as code "200", not result code "0" like the other
		// responses.
		if (mServerBannerArticlePackage.getCode().equals(String.valueOf(200))) {

			insertBannerArticlePackage(mServerBannerArticlePackage, userId);

		} else {

			SystemManager.dbgLog(LOGTAG, "RecommendArticle result code error:" + mServerBannerArticlePackage.getCode());

		}

	}
	public void parseRecommendArticle(ServerRecommendArticles articles, String userId) {

		if (articles.getResultCode().equals("0")) {

			insertRecommendArticle(articles, userId);
		}

	}

	public void parseRecommendArticleTypes(ServerRecommendArticleTypes articleTypes) {
		if (articleTypes.getResultCode().equals("0")) {

			insertRecommendArticlesCategories(articleTypes);

		} else {

			SystemManager.dbgLog(LOGTAG, "RecommendArticleTypes result code error:" + articleTypes.getResultCode());

		}


	}

	public void parseWebArticle(ServerWebArticles articles, String userId, String selectedTypeIdString) {

		if (articles.getResultCode().equals("0")) {

			String recentTypeIdString = UserPreferencesManager.getInstance().getWebArticleLastSelectedTypeId();

			// Only a response for the last selected web article type is stored. There is no "-1"
			// fallback here, unlike the VIP article path.
			if (selectedTypeIdString.equals(recentTypeIdString)) {

				insertWebArticles(articles, userId);
			}

		} else {

			SystemManager.dbgLog(LOGTAG, "WebArticle result code error:" + articles.getResultCode());

		}

	}

	public void parseWebArticleTypes(ServerWebArticleTypes articleTypes) {

		if (articleTypes.getResultCode().equals("0")) {

			insertWebArticlesCategories(articleTypes);

		} else {

			SystemManager.dbgLog(LOGTAG, "WebArticleTypes result code error:" + articleTypes.getResultCode());

		}
	}

	public void parseRecommendBook(ServerRecommendBooks recommendBooks, String userId) {

		// All recommend books are marked unavailable before the result code is checked. On an
		// error code they therefore all stay unavailable.
		BookDBManager.getInst().updateRecommendBookAvailable(userId, "0");

		if (recommendBooks.getResultCode().equals("0")) {

			insertRecommendBook(recommendBooks, userId);

		} else {

			SystemManager.dbgLog(LOGTAG, "RecommendBook result code error:" + recommendBooks.getResultCode());

		}

	}

	public void parseBannerInfo(ServerBannerInfos banners, String userId) {
		if (banners.getResultCode().equals("0")) {
			insertBannerInfo(banners, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "get banner data code error:" + banners.getResultCode());
		}
	}

	public void parseBuyRecommend(ServerBuyRecommends buyRecommends, String userId) {
		if (buyRecommends.getResultCode().equals("0")) {
			insertBuyRecommend(buyRecommends, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "get buyrecommend data code error:" + buyRecommends.getResultCode());
		}
	}

	public void parseSuggestBook(ServerSuggestBooks suggestBooks, String userId, String suggestType) {
		if (suggestBooks.getResultCode().equals("0")) {
			insertBookListV5(null, suggestBooks, userId, suggestType, false);
		} else {
			SystemManager.dbgLog(LOGTAG, "get suggestbook data code error:" + suggestBooks.getResultCode());
		}
	}

	private void insertSearchKeywords(ServerRecommendKeyword recommendKeyword) {
		if (recommendKeyword == null || recommendKeyword.getBooks() == null || recommendKeyword.getBooks().size() <= 0)
		{
			return;
		}
		// Keying by keyword drops duplicate keywords. HashMap order means rows are not inserted in
		// server order.
		Map<String, ContentValues> mapValue =
				new HashMap<String, ContentValues>();
		for (String keywordInfo : recommendKeyword.getBooks()) {
			ContentValues values = new ContentValues();
			values.put("keyword", keywordInfo);
			mapValue.put(keywordInfo, values);
		}

		if (mapValue.size() > 0)
		{
			ContentValues[] arrValue = new ContentValues[mapValue.size()];
			mapValue.values().toArray(arrValue);

			// Inserts through the delete-and-insert URI, then notifies the recommend-keyword URI
			// so observers of that URI reload.
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookSearch, arrValue);
			cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendKeyword, null);
		}
	}

    /**
     * Writes a timestamped JSON dump of the response to the SD card path, one file per call named
     * by milliseconds. Any failure is printed and swallowed, and the stream is always closed.
     */
    private void debugLogPackage(ServerPackages res, String tag) {
        FileOutputStream fos = null;
        try {
            // "kk" gives hours 1–24, so midnight prints as 24.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            final String format = sdf.format(System.currentTimeMillis());

            StringBuilder sb = new StringBuilder();
            sb.append(BookManager.getInstance().getSDCardPath()).append("/package_")
                    .append(System.currentTimeMillis()).append(".txt");
            final java.io.File vfile = new java.io.File(sb.toString());

            fos = new FileOutputStream(vfile);
            fos.write((format + "\n").getBytes());
            fos.write(("" + tag + "\n").getBytes());
            fos.write(new Gson().toJson(res).getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.safeClose(fos);
        }
    }

    private void insertUserPackageInfo(ServerPackages res, String userName) {
        long startInsert = System.currentTimeMillis();

        String email = UserPreferencesManager.getInstance().getEmail();
        // Null or empty packages return before any preference or table is touched.
        if(res==null || res.getPackages()==null || res.getPackages().size() <=0)
            return;
        UserPreferencesManager.getInstance().setIsExistRentHistory(userName, res.isRentHistory);
        Map<String,ContentValues> mvaluesPackage = new HashMap<String, ContentValues>();//hook user_pkg
        Map<String,ContentValues> mvaluesPackageInfo = new HashMap<String, ContentValues>();//hook cloud_pkg_attribute
        Map<String,ContentValues> mvaluesTickets = new HashMap<String, ContentValues>();//hook user_ticket

        Cursor historyCursor = BookDBManager.getInst().getUserPackageHistory(userName);
        Map<String,String> hisPkgIDtoType = new HashMap<String, String>();
        Map<String,String> serverPkgIDtoType = new HashMap<String, String>();
        List<String> listRentPkg = new ArrayList<String>();
        // The virtual-package preference is reset on every sync with packages. It is set again
        // only if a "PKG_10001_" id is present.
        UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userName, "");
        // Server types are collected only when the history cursor exists. With a null cursor both
        // maps stay empty, so no full book-list refresh is triggered and nothing is marked as a
        // new rent.
        if(historyCursor!=null) {
            for (ServerPackage serp : res.getPackages()) {
                String pkgId = serp.getPkgid();
                // Server ids containing "PKG_10001_" are folded to "PKG_10001" so they match the
                // history rows. The write loop below folds them the same way, and both places must
                // stay in step. The virtual-package preference keeps the raw id of the last such
                // package seen.
                if(pkgId.contains("PKG_10001_")) {
                    UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userName, pkgId);
                    pkgId = "PKG_10001";
                }
                serverPkgIDtoType.put(pkgId, serp.getType());
            }

            // Rewinding to -1 makes moveToNext start at the first row, whatever the cursor's
            // position was.
            historyCursor.moveToPosition(-1);
            while (historyCursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the history query lacks
                // this column.
                int pkgIdCol = historyCursor.getColumnIndexOrThrow("packageId");
                int typeCol = historyCursor.getColumnIndexOrThrow("type");
                String pkg = historyCursor.getString(pkgIdCol);
                hisPkgIDtoType.put(pkg, historyCursor.getString(typeCol));
                int isNewRent = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("isNewRentPkg"));
                if(isNewRent==1)
                    listRentPkg.add(pkg);
            }
            historyCursor.close();
        }

        // 申租狀態變動時需完整更新booklist
        for (String hisPkgID : hisPkgIDtoType.keySet()) {
            if("rent".equals(hisPkgIDtoType.get(hisPkgID))) {
                // 退租
                if(!serverPkgIDtoType.containsKey(hisPkgID)) {
                    LogUtil.i(this.getClass().getSimpleName(), "申租狀態變動(退租) 需完整更新 user:" + userName + " packageId:" + hisPkgID);
                    // The book-list version is cleared for SystemManager's current user, not for
                    // userName. The two agree only when the caller syncs the current user.
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    BookDBManager.getInst().updateCloudOrderDetialOrderTime(userName, hisPkgID);
                    String dgInfo = "申租狀態變動(退租) 需完整更新 user:" + userName + " packageId:" + hisPkgID;
                    continue;
                }
            }
            // 申租類型改變
            if(serverPkgIDtoType.containsKey(hisPkgID)) {
                if(!serverPkgIDtoType.get(hisPkgID).equals(hisPkgIDtoType.get(hisPkgID))) {
                    LogUtil.i(this.getClass().getSimpleName(), "申租狀態變動(申租) 需完整更新 user:" + userName + " packageId:" + hisPkgID);
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    String dgInfo = "申租狀態變動(申租) 需完整更新 user:" + userName + " packageId:" + hisPkgID;
                    listRentPkg.add(hisPkgID);
                }
            }
        }

        // 新申租
        for (String serPkgID : serverPkgIDtoType.keySet()) {
            if(!hisPkgIDtoType.containsKey(serPkgID)) {
                UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                LogUtil.i(this.getClass().getSimpleName(), "申租狀態變動(新申租) 需完整更新 user:" + userName + " packageId:" + serPkgID);
                String msg = "申租狀態變動(新申租) 需完整更新 user:" + userName + " packageId:" + serPkgID;
                if(serverPkgIDtoType.get(serPkgID).equalsIgnoreCase("rent"))
                    listRentPkg.add(serPkgID);
            }
        }
        for (ServerPackage serp : res.getPackages()) {
            ContentValues valuesUserPakage = new ContentValues();

            valuesUserPakage.put("userId", userName);

            String type = serp.getType();
            // available is 1 only for an exact, case-sensitive "rent" type.
            if(type!=null && type.equals("rent"))
                valuesUserPakage.put("available", 1);
            else valuesUserPakage.put("available", 0);

            String pkgid = serp.getPkgid();
            if(pkgid.contains("PKG_10001_")) //舊公版包
                pkgid = "PKG_10001";
            valuesUserPakage.put("packageId", pkgid);
            valuesUserPakage.put("type", type);
            valuesUserPakage.put("item_type", serp.getItem_type());
            valuesUserPakage.put("startDate", serp.getStartdate_t());
            valuesUserPakage.put("endDate", serp.getEnddate_t());
            valuesUserPakage.put("lastDate", serp.getLastdate_t());
            try {
                valuesUserPakage.put("email",
                        AESCrypt.encrypt("ENCRYPTION_PASSWORD", email));
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }

            final String rentStartDate = serp.getStartdate_t();
            final String rentEndDate = serp.getEnddate_t();
            if(type.equalsIgnoreCase("rent")
                    && rentStartDate!=null && rentStartDate.length()>0
                    && rentEndDate!=null && rentEndDate.length()>0) {
                long startDate = Long.valueOf(rentStartDate);
                long endDate = Long.valueOf(rentEndDate);
                long differTime = endDate - startDate;
                // The dates are in seconds, and 604800 = 7 × 86400. A span of exactly seven days
                // still counts as an evaluation user. The flag is rewritten for each rent package,
                // so the last one wins, and it is saved under the current user.
                boolean is7DaysEvaluationUser = differTime<=604800;//七天
                UserPreferencesManager.getInstance().setIs7DaysEvaluationUser(
                        SystemManager.getInstance().getCurrentUser(), is7DaysEvaluationUser);
            }

            // isNewRentPkg is 1 only when pkgid matches a listRentPkg entry, ignoring case.
            if (listRentPkg.size() > 0) {
                boolean isContains = false;
                for (String packageId : listRentPkg) {
                    if (packageId.equalsIgnoreCase(pkgid)) {
                        isContains = true;
                        break;
                    }
                }
                if (isContains) {
                    valuesUserPakage.put("isNewRentPkg", 1);
                }else {
                    valuesUserPakage.put("isNewRentPkg", 0);
                }
            }else {
                valuesUserPakage.put("isNewRentPkg", 0);
            }
            if("true".equals(serp.getShow_subcategory()))
                valuesUserPakage.put("showSubCategory", 1);
            else valuesUserPakage.put("showSubCategory", 0);

            if("true".equals(serp.getShow_publish_time()))
                valuesUserPakage.put("showPublishTime", 1);
            else valuesUserPakage.put("showPublishTime", 0);

            // These response-wide values are copied into every package row.
            valuesUserPakage.put("last_time_bought_book", res.last_time_bought_book);
            valuesUserPakage.put("days_show_new_book", res.days_show_new_book);

            // Rows are keyed by the folded id, so duplicate ids collapse and the last package
            // wins. The same holds for the attribute map.
            mvaluesPackage.put(pkgid, valuesUserPakage);


            ContentValues valuesPackageInfo = new ContentValues();
            valuesPackageInfo.put("packageId", pkgid);
            valuesPackageInfo.put("packageName", serp.getPkg_name());
            valuesPackageInfo.put("planId", serp.getPlanid());
            valuesPackageInfo.put("planName", serp.getPlan_name());
            valuesPackageInfo.put("mainTitle", serp.getMain_title());
            valuesPackageInfo.put("subTitle", serp.getSub_title());
            valuesPackageInfo.put("backgroundPhone", serp.getBackground_phone());
            valuesPackageInfo.put("backgroundPad", serp.getBackground_pad());
            mvaluesPackageInfo.put(pkgid, valuesPackageInfo);

            //家戶功能狀態
            if(serp.getIsFamily()) {
                UserPreferencesManager.getInstance().setIsFamily(userName, serp.getIsFamily());
                UserPreferencesManager.getInstance().setFamilyId(userName, serp.getFamilyId());
            }else {
                UserPreferencesManager.getInstance().setIsFamily(userName, false);
                String familyId = serp.getFamilyId();
                if(familyId==null) familyId="";
                UserPreferencesManager.getInstance().setFamilyId(userName, familyId);
            }
        }
        //體驗券
        ServerTickets tickets = res.getTickets();
        if(tickets!=null) {
            List<ServerTickets.Exp> listExps = tickets.getExp();
            if(listExps!=null && listExps.size()>0) {
                ContentValues valuesTicket;
                for (int i = 0; i < listExps.size(); i++) {
                    ServerTickets.Exp exp = listExps.get(i);
                    valuesTicket = new ContentValues();
                    valuesTicket.put("userId", userName);
                    valuesTicket.put("packageId", exp.getPkg_id());
                    valuesTicket.put("planId", exp.getPlan_id());
                    valuesTicket.put("planName", exp.getPlan_name());
                    // Tickets are keyed by user and plan id, so repeated plans collapse to the
                    // last one.
                    mvaluesTickets.put(userName+"_"+exp.getPlan_id(), valuesTicket);
                }
            }
        }

        if(mvaluesPackageInfo.size()>0) {
            ContentValues[] values = new ContentValues[mvaluesPackageInfo.size()];
            mvaluesPackageInfo.values().toArray(values);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Package, values);
        }
        if(mvaluesPackage.size()>0) {
            ContentValues[] values = new ContentValues[mvaluesPackage.size()];
            mvaluesPackage.values().toArray(values);
            // updateUserAllPkgUnRent runs before the upsert, so the fresh rows are written after
            // it and are not overwritten by it.
            BookDBManager.getInst().updateUserAllPkgUnRent(userName);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_UserPKG, values);
        }
        // An empty ticket list deletes the user's stored tickets. Otherwise the delete-and-insert
        // URI replaces them.
        if(mvaluesTickets.size()>0) {
            ContentValues[] values = new ContentValues[mvaluesTickets.size()];
            mvaluesTickets.values().toArray(values);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Tickets, values);
        }else {
            BookDBManager.getInst().deleteTicketsByUser(userName);
        }
        // Bookshelf package-filter observers are notified even when nothing was written.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
        listRentPkg.clear();
        SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + (System.currentTimeMillis()-startInsert)+"ms");
    }

    //插入訂閱的書
    private void insertSubscription(List<ServerUserSeriesBook> list_subs, String user) {
        long startInsert = System.currentTimeMillis();
        // All subscriptions are deleted first, so an empty list clears them. Observers are
        // notified only when rows were inserted.
        BookDBManager.getInst().deleteAllSubscription(user);

        List<ContentValues> listValuesSubs = new ArrayList<ContentValues>();
        for(ServerUserSeriesBook seriesBook : list_subs) {
            ContentValues values = new ContentValues();
            values.put("userId", user);
            values.put("bookId", seriesBook.getBook_id());
            values.put("bookISBN", seriesBook.getISBN());
            values.put("type", seriesBook.getType());
            values.put("createDate", seriesBook.getCreateDate());
            values.put("article_id", seriesBook.getArticle_id());
            values.put("uniqueId", seriesBook.getUniqueId());
            values.put("originBookID", seriesBook.originBookID);

            listValuesSubs.add(values);
        }
        if(listValuesSubs.size() > 0) {
            ContentValues[] arrayValuesSubs = new ContentValues[listValuesSubs.size()];
            listValuesSubs.toArray(arrayValuesSubs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Subscription, arrayValuesSubs);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSubFilterCategories, null);
        }
        SystemManager.dbgLog(LOGTAG, "UserSeriesBooks execute time =" + (System.currentTimeMillis()-startInsert)+"ms");
    }
    //插入推薦購買的書
    private void insertBuyRecommend(ServerBuyRecommends buyRecommend, String user) {
        // A null response leaves stored recommendations untouched. Empty data deletes them and
        // only notifies, while inserted data is not notified here.
        if(null == buyRecommend) return;
        BookDBManager.getInst().deleteAllBuyRecommend(user);

        if(buyRecommend.getData()!=null && buyRecommend.getData().size()>0) {
            List<ContentValues> listBuyRecommend = new ArrayList<ContentValues>();
            for (ServerBuyRecommend recommend : buyRecommend.getData()) {
                ContentValues values = new ContentValues();
                values.put("userId", user);
                values.put("data_id", recommend.getId());
                values.put("book_id", recommend.getBook_id());
                values.put("book_name", recommend.getBook_name());
                values.put("book_author", recommend.getBook_author());
                values.put("pc_link", recommend.getPc_link());
                values.put("platform", recommend.getPlatform());
                values.put("start_time", recommend.getStart_time());
                values.put("end_time", recommend.getEnd_time());
                values.put("book_cover_larage", recommend.getBook_cover_large());
                values.put("device", recommend.getDevice());
                values.put("active", recommend.getActive());

                listBuyRecommend.add(values);
            }
            if(listBuyRecommend.size() > 0) {
                ContentValues[] arrayValuesSubs = new ContentValues[listBuyRecommend.size()];
                listBuyRecommend.toArray(arrayValuesSubs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BuyRecommendBook, arrayValuesSubs);
            }
        }else cxt.getContentResolver().notifyChange(BookDBProvider.URI_BuyRecommendBook, null);
    }

    public void parseHomeBanner(List<ServerHomeBanner> list, String user, String pkgId) {
        // A null or empty list returns before the delete, so the old banners for this user and
        // package stay.
        if(list==null || list.size()==0) return;

        BookDBManager.getInst().deleteAllHomeBanner(user, pkgId);
        List<ContentValues> listHomeBannerValues = new ArrayList<ContentValues>();
        for(ServerHomeBanner homeBanner : list) {
            ContentValues values = new ContentValues();
            values.put("userId", user);
            values.put("packageId", pkgId);
            values.put("dataId", homeBanner.id);
            values.put("title", homeBanner.title);
            values.put("pic", homeBanner.image);
            values.put("url", homeBanner.url);
            values.put("device", homeBanner.device);

            listHomeBannerValues.add(values);
        }
        if(listHomeBannerValues.size() > 0) {
            ContentValues[] arrayValuesSubs = new ContentValues[listHomeBannerValues.size()];
            listHomeBannerValues.toArray(arrayValuesSubs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_HomeBanner, arrayValuesSubs);
        }
    }

    //插入ＨＯＭＥ　BANNER
    private void insertBannerInfo(ServerBannerInfos bannerInfos, String user) {
        long startInsert = System.currentTimeMillis() / 1000;
        // Empty banner data keeps the existing rows. A non-empty list replaces all of the user's
        // banners.
        if(bannerInfos==null || bannerInfos.getData()==null || bannerInfos.getData().size()<=0) return;

        BookDBManager.getInst().deleteAllBannerInfo(user);
        List<ContentValues> listBannerInfoValues = new ArrayList<ContentValues>();
        for(ServerBannerInfo info : bannerInfos.getData()) {
            ContentValues infoValues = new ContentValues();
            infoValues.put("userId", user);
            infoValues.put("dataId", info.getId());
            infoValues.put("title", info.getTitle());
            infoValues.put("pic", info.getPic());
            infoValues.put("url", info.getUrl());
            infoValues.put("device", info.getDevice());
            infoValues.put("priority", info.getPriority());
            infoValues.put("startTime", info.getStart_time());
            infoValues.put("endTime", info.getEnd_time());
            infoValues.put("type", info.getType());
            infoValues.put("platform", info.getPlatform());

            listBannerInfoValues.add(infoValues);
        }
        if(listBannerInfoValues.size() > 0) {
            ContentValues[] arrayValuesSubs = new ContentValues[listBannerInfoValues.size()];
            listBannerInfoValues.toArray(arrayValuesSubs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BannerInfo, arrayValuesSubs);
        }
    }

    // insert server pushlist
    private void insertPushlist(ServerPushItems pushlist, String user) {
        long startInsert = System.currentTimeMillis();
        // With no push messages nothing is read or written.
        if(pushlist==null || pushlist.getPushMessage()==null || pushlist.getPushMessage().size()<=0) return;

        List<ContentValues> listValues = new ArrayList<ContentValues>();
        List<String> listPkgId = new ArrayList<String>();
        // These are the user's package ids, used by the type-based filter below.
        Cursor c = BookDBManager.getInst().getUserAllPackageOnId(user);
        if(c!=null) {
            if(c.moveToFirst()) {
                do {
                    int index = c.getColumnIndex("packageId");
                    if(index>-1)
                        listPkgId.add(c.getString(index));
                }while (c.moveToNext());
            }
            c.close();
        }
        boolean isTrial = PersonalLogic.getInstance().isTrialUser();//是否為體驗用戶
        for(ServerPushItem p : pushlist.getPushMessage()) {
            long pushTime = 0;
            try {
                // An unparsable push_time stays 0, which fails the time check below for any
                // non-negative first-start time.
                pushTime = Long.parseLong(p.push_time);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // push_time is compared in seconds, so the millisecond first-start time is divided by
            // 1000. For example, a first start of 1700000000000 ms gives 1700000000, and only
            // pushes sent after that are kept.
            if(pushTime > (UserPreferencesManager.getInstance().getFirstStartAppTime()/1000)) {
                ContentValues values = new ContentValues();
                values.put("pushId", p.id);
                values.put("title", p.title);
                values.put("push_time", p.push_time);
                values.put("data", p.data);
                values.put("content", p.content);
                values.put("userId", user);
                //筛选条件: (0 : 只能收到体验用户)  (1 ：只能收到普通用户)  (2 : 忽略rent status)
                if("0".equals(p.rent_status)) {
                    if(!isTrial) continue;//筛选条件为只有体验用户
                }else if("1".equals(p.rent_status)) {
                    if(isTrial) continue;
                }else if(!"2".equals(p.rent_status)) {
                    // 其他rent status依type筛选
                    if(p.type!=null && !"".equals(p.type)) {
                        String type = p.type;
                        if(p.type.toLowerCase().contains("pkg_10001_"))//老公版包
                            type = "PKG_10001";
                        // contains("PKG_10001") accepts every folded or unfolded public-package
                        // id, whether or not the user holds it.
                        if(listPkgId.contains(type) || type.contains("PKG_10001")) //包月用户
                            listValues.add(values);
                        else if("url".equals(type)) //通告
                            listValues.add(values);
                        else if("blog".equals(type)) //部落格
                            listValues.add(values);
                    }
                    continue;
                }
                // Each push_type maps to a stored type. A null or unknown push_type drops the
                // item.
                if(p.push_type!=null) {
                    if("2".equals(p.push_type)){//book
                        values.put("type", "book");//book
                        listValues.add(values);
                    }else if("1".equals(p.push_type)) { //url
                        values.put("type", "url");//url
                        listValues.add(values);
                    }else if("0".equals(p.push_type)) { //包月
                        values.put("type", p.pkg_id);//包id
                        listValues.add(values);
                    }else if("3".equals(p.push_type)) { //部落格
                        values.put("type", "blog");//blog
                        listValues.add(values);
                    }else if("4".equals(p.push_type)) { //omia
                        values.put("type", "omia");//omia
                        listValues.add(values);
                    }
                }
            }
        }
        if(listValues.size()>0) {
            ContentValues[] arrayValues = new ContentValues[listValues.size()];
            listValues.toArray(arrayValues);
            // Push items are upserted. Items no longer sent by the server stay stored.
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PushItem, arrayValues);
        }
        SystemManager.dbgLog(LOGTAG, "Pushlist execute time =" + (System.currentTimeMillis()-startInsert)+"ms");
    }
	
	/**
	 * 插入圖書目錄信息
	 * @param info 圖書信息
	 * @param userId 會員帳號
	 */
	private void insertBookInfo(IBookInfo info, String userId) {
		String bookId = info.getBook_id();
		// 描述信息
		String desc = info.getDesc();
		String hasArImages = info.getHas_ar_images();
		String modifiedTime = info.getModified_date_t();
		
		// Stays -1 when the format is null or empty, and -1 matches none of the single-chapter
		// formats, so such books take the chapter-list branch; a non-numeric format throws
		// NumberFormatException.
		int format = -1;
		if (info.getFormat() != null && !"".equals(info.getFormat())) {
			format = Integer.valueOf(info.getFormat());
		}
		
		List<ServerChapterMask> serverChapterMasklist = info
				.getChapter_mask();
		if (serverChapterMasklist != null && serverChapterMasklist.size() > 0) {
			// Keyed by chapter order, so duplicate orders keep only the last mask and each chapter
			// gets one row.
			HashMap<String, ContentValues> chapterMaskMap = new HashMap<String, ContentValues>();
			for (ServerChapterMask serverChapterMask : serverChapterMasklist) {
				ContentValues cv = new ContentValues();
				cv.put("bookId", bookId);
				cv.put("chapter", serverChapterMask.getChapter_order());
				cv.put("availableTime", serverChapterMask.getAvailable_time_t());
				chapterMaskMap.put(serverChapterMask.getChapter_order(), cv);
			}
			// The whole mask set for the book is sent in one bulkInsert through the
			// delete-and-insert URI.
			if (chapterMaskMap.size() > 0) {
				ContentValues[] cvsBookMask = new ContentValues[chapterMaskMap
						.size()];
				chapterMaskMap.values().toArray(cvsBookMask);
				// 更新書籍遮罩資料
				cxt.getContentResolver().bulkInsert(
						CloudUpdateProvider.URI_DeleteAndInsert_BookMask,
						cvsBookMask);
			}
		}
		
		String dbModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
		if (dbModifiedTime != null && !"".equals(dbModifiedTime) && modifiedTime != null) {
			"".equals(modifiedTime);
		}
		// 更新書籍描述资料表
		BookDBManager.getInst().updateBookDetailDescription(bookId, desc,
				modifiedTime);
		// Stored as "0" when the value is null, empty or the literal text "null".
		String haveAromeImage = "0";
		if (hasArImages != null && !hasArImages.equalsIgnoreCase("null")
				&& hasArImages.length() != 0) {
			haveAromeImage = hasArImages;
		}
		BookDBManager.getInst().updateBookDetailHasArImages(bookId,
				haveAromeImage);
		// 书籍章节对象
		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();
		//判斷該圖書目錄是否已存在
		int hasChapterCover = BookDBManager.getInst().checkPDFHasChapterCover(userId, bookId);
		// The chapter structure is built only when none exists yet for this user and book, or when
		// checkPDFHasChapterCover returns 2; otherwise chapters, details and items are left
		// untouched.
		if (!BookDBManager.getInst().isHaveBookStructure(userId, bookId) || hasChapterCover == 2) {
			// 格式為1、2、3時只建立單一章節與頁面
			if (format == 2 || format == 3
					|| format == 1) {
				// Formats 1, 2 and 3 get one chapter and one item whose ids all equal bookId, with
				// chapter, pageNo and rank set to -1.
				String chapterId = bookId;
				ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
				chapterDownloaded.userId = userId;
				chapterDownloaded.bookId = bookId;					// 圖書ID
				chapterDownloaded.chapterId = bookId;				// 章節ID
				chapterDownloaded.chapter = -1;						// 章節序號
				// BDId is userId_bookId, e.g. "u1_b9", and is the same for every chapter row of
				// the book.
				chapterDownloaded.BDId = userId + "_" + bookId;		// 唯一主鍵
				chapterDownloadedList.add(chapterDownloaded);
				
				ChapterDetail chapterDetail = new ChapterDetail();
				chapterDetail.bookId = bookId;						// 圖書ID
				chapterDetail.chapterId = bookId; 					// 章節ID
				chapterDetail.chapter = -1; 						//章節序號
				chapterDetail.name = "";
				chapterDetailList.add(chapterDetail);
				
				ItemDetail itemDetail = new ItemDetail();
				itemDetail.chapterId = chapterId;					// 章節ID
				itemDetail.bookId = bookId;							// 圖書ID
				itemDetail.itemId = bookId;							// 頁碼ID
				itemDetail.fileName = bookId;
				itemDetail.urlFileName = "";
				itemDetail.pageNo = -1;
				itemDetail.chapter = -1;
				itemDetail.rank = -1;
				itemDetailList.add(itemDetail);
			} else {
				// 書籍章節信息
				List<ServerBookChapter> chapterList = info.getBook_chapter();
				if (chapterList != null && chapterList.size() > 0) {
					for (ServerBookChapter chapter : chapterList) {
						// Chapter ids are bookId_serialNo, e.g. book "b9" with serial 3 gives
						// "b9_3"; item ids below extend this with the page number.
						String chapterId = bookId + "_"
								+ chapter.getSerial_no();

						ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
						chapterDownloaded.userId = userId;
						chapterDownloaded.chapterId = chapterId;
						chapterDownloaded.bookId = bookId;
						// Integer.valueOf throws NumberFormatException on a non-numeric serial_no,
						// which ends the method before any chapter, detail or item row is
						// inserted.
						chapterDownloaded.chapter = Integer.valueOf(chapter.getSerial_no());
						chapterDownloaded.BDId = userId + "_" + bookId;
						chapterDownloaded.isDownloaded = false;
						chapterDownloadedList.add(chapterDownloaded);

						ChapterDetail chapterDetail = new ChapterDetail();
						chapterDetail.bookId = bookId;
						chapterDetail.chapterId = chapterId;
						chapterDetail.chapter = Integer.valueOf(chapter
								.getSerial_no());
						chapterDetail.name = chapter.getChapter_name();
						chapterDetail.pdfImg = chapter.getPdfImg();
						chapterDetailList.add(chapterDetail);
						// One item is made per comma-separated entry, e.g. pages "1,2,5" in
						// chapter "b9_3" give items b9_3_1, b9_3_2 and b9_3_5; an empty page
						// string still yields one entry.
						String pageList[] = chapter.getChapter_page_in_chapter().split(",");
						for (int i = 0; i < pageList.length; i++) {
							ItemDetail itemDetail = new ItemDetail();
							itemDetail.bookId = bookId;
							itemDetail.chapterId = chapterId;
							// 格式0、6、7時第一頁之後標為已下載
							if ((0 == format || 6 == format || 7 == format)
									&& i > 0) {
								itemDetail.isDownloaded = true;
							}
							itemDetail.fileName = "";
							itemDetail.urlFileName = chapter.getSerial_no();
							if (pageList[i] != "") {
								try {
									// Integer.valueOf drops leading zeros, so page "05" becomes
									// itemId "b9_3_5" and pageNo 5; a non-numeric page falls back
									// to itemId chapterId_1 with pageNo -1.
									itemDetail.itemId = chapterId + "_"
											+ Integer.valueOf(pageList[i]);
									itemDetail.pageNo = Integer.valueOf(pageList[i]);
								} catch (Exception e) {
									itemDetail.itemId = chapterId + "_" + 1;
									itemDetail.pageNo = -1;
								}
							} else {
								itemDetail.itemId = chapterId + "_" + 1;
								itemDetail.pageNo = -1;
							}
							// rank comes from the chapter order while chapter comes from the
							// serial number, so the two can differ for the same chapter.
							itemDetail.rank = Integer.valueOf(chapter.getChapter_order());
							itemDetail.chapter = Integer.valueOf(chapter.getSerial_no());
							itemDetailList.add(itemDetail);
						}
					}
				}
			}
			//插入章節目錄下載表
			BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
			//插入章節詳細內容表
			BookDBManager.getInst().insertChapterDetail(chapterDetailList);
			//插入章節頁碼資料表
			BookDBManager.getInst().insertItemDetail(itemDetailList);
			cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null);
			
		}
	}


	/**
	 * 插入書籍目錄Logic
	 * @param serverbook
	 * @param userId
	 */
	private void insertBookInfos(ServerBookInfos serverbook, String userId) {
		// Only the first book of the list is processed, and the list must be non-empty.
		if (serverbook != null) {
			if (serverbook.getBooks() != null) {
				List<ServerBookInfo> bookList = serverbook.getBooks();
				insertBookInfo(bookList.get(0), userId);
			}
		}
	}


	// .Insert雲端書列表資訊
	private void insertCloudBookList(ServerBookList cloudBooklist, String userId) {
		long startTime = System.currentTimeMillis();

		// All maps are keyed by book_id or a book_id suffix, so a book in both the default and
		// package sections has its detail and cloud-book rows replaced by the package version.
		HashMap<String, ContentValues> booksMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudBookMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudOrderMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> categoryMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> subCategoryMap = new HashMap<String, ContentValues>();
		// 基本個人圖書庫資料
		ServerDefault serverBase = cloudBooklist.getDefault();
		if (serverBase != null) {
			// Seconds since epoch as text, e.g. 1700000000123 ms gives "1700000000"; one value is
			// shared by every order row in this section.
			String serverTime = String.valueOf(System.currentTimeMillis()/1000);
			List<ServerBook> serverBook = cloudBooklist.getDefault().getBook();
			if (serverBook != null && serverBook.size() > 0) {
				for (ServerBook serverBookInfo : serverBook) {
					ContentValues cvBooks = new ContentValues();
					cvBooks.put("allformat", serverBookInfo.allformat);
					cvBooks.put("bookAuthor", serverBookInfo.book_author);
					cvBooks.put("bookCoverGiantURL", serverBookInfo.book_cover_giant);
					cvBooks.put("bookCoverHugeURL", serverBookInfo.book_cover_huge);
					cvBooks.put("bookCoverLargeURL", serverBookInfo.book_cover_large);
					cvBooks.put("bookCoverURL", serverBookInfo.book_cover);
					cvBooks.put("bookCP", serverBookInfo.book_cp);
					cvBooks.put("bookId", serverBookInfo.book_id);
					cvBooks.put("categoryId", serverBookInfo.getBook_category());
					cvBooks.put("bookMd5", serverBookInfo.book_md5);
					cvBooks.put("ISBNId", serverBookInfo.book_ISBN);
					cvBooks.put("ISBNName", serverBookInfo.book_isbn_name);
					cvBooks.put("bookName", serverBookInfo.book_name);
					cvBooks.put("format", serverBookInfo.format);
					cvBooks.put("fileSize", serverBookInfo.filesize);
					// Missing ttsflag defaults to "2" and missing special_reader to "0"; the
					// package section sets no special_reader.
					cvBooks.put("ttsflag", serverBookInfo.ttsflag == null ? "2" : serverBookInfo.ttsflag);
					cvBooks.put("special_reader", serverBookInfo.special_reader == null ? "0" : serverBookInfo.special_reader);
					cvBooks.put("bookNamePinyin", serverBookInfo.book_product_name_pinyin); // 書籍發行名稱-拼音
					cvBooks.put("bookAuthorPinyin", serverBookInfo.book_author_pinyin); // 書籍作者-拼音
					cvBooks.put("bookCPPinyin", serverBookInfo.book_cp_pinyin); // 書籍製作者-拼音
					
					// bookVersion is ISBN followed by book_id when the version is null, empty or
					// "null", otherwise ISBN followed by the version, e.g. ISBN "A1" with version
					// "2" gives "A12".
					if (serverBookInfo.book_version == null || "".equals(serverBookInfo.book_version)|| "null".equals(serverBookInfo.book_version)) {
						cvBooks.put("bookVersion", serverBookInfo.book_ISBN + serverBookInfo.book_id);
					} else {
						cvBooks.put("bookVersion",serverBookInfo.book_ISBN + serverBookInfo.book_version);
					}

					if (serverBookInfo.book_subcategory != null) {
						cvBooks.put("subCategoryId", serverBookInfo.book_subcategory);
					}
					
					// 判斷圖書是否多媒體
					int multiMedia = 0;
					// Only the exact text "1" marks a book as multimedia; any other value,
					// including null, stores 0.
					if (serverBookInfo.multimedia != null) {
						if (serverBookInfo.multimedia.equals("1")) {
							multiMedia = 1;
						}
					}
					cvBooks.put("multiMedia", multiMedia);
					
					booksMap.put(serverBookInfo.book_id, cvBooks);
					// 书籍Server资料
					ContentValues cvCloudBook = new ContentValues();
					// CBLId is userId_bookId and links this row to the matching order rows.
					cvCloudBook.put("CBLId", userId + "_" + serverBookInfo.book_id);
					cvCloudBook.put("userId", userId);
					cvCloudBook.put("bookId", serverBookInfo.book_id);
					cvCloudBook.put("bookIsTrial", serverBookInfo.book_isTrial);
					cvCloudBook.put("rank", 0);
					cloudBookMap.put(serverBookInfo.book_id, cvCloudBook);
					
					// Server訂單资料
					ContentValues cvOrderData = new ContentValues();
					cvOrderData.put("CBLId", userId + "_" + serverBookInfo.book_id);
					cvOrderData.put("userId", userId);
					cvOrderData.put("bookId", serverBookInfo.book_id);
					cvOrderData.put("available", 1);
					cvOrderData.put("publishTime", serverBookInfo.getBook_orderTime_t());
					cvOrderData.put("unAvailableTime", serverBookInfo.getBook_end_time());
					cvOrderData.put("orderId", serverBookInfo.orderId);
					
					// CPPublishTime is written only for a 10-character value, the same length as
					// the seconds strings built above.
					if (serverBookInfo.getBook_releaseTime_t() != null && serverBookInfo.getBook_releaseTime_t().length() == 10) {
						cvOrderData.put("CPPublishTime", serverBookInfo.getBook_releaseTime_t());
					}
					// JSONObject.NULL.equals is true for both Java null and JSONObject.NULL, so
					// either stores "-1".
					if(JSONObject.NULL.equals(serverBookInfo.getBook_orderTime_t())){
						cvOrderData.put("orderTime", "-1");
					} else {
						cvOrderData.put("orderTime", serverBookInfo.getBook_orderTime_t());
					}
					cvOrderData.put("orderType", 0); // 0 单卖商品
					cvOrderData.put("serverOrderTime", serverBookInfo.getBook_orderTime_t());
					cvOrderData.put("modifiedTime", serverTime);
					// The "_general" suffix keeps the single-sale order separate from the package
					// orders of the same book.
					cloudOrderMap.put(serverBookInfo.book_id + "_general", cvOrderData);
				}
			}
		}

		// 打包圖書類別資料
		if (cloudBooklist.getPkg() != null) {
			String serverTime = String.valueOf(System.currentTimeMillis()/1000);
			List<ServerBook> pkgServerBook = cloudBooklist.getPkg().getBook();
			if (pkgServerBook != null && pkgServerBook.size() > 0) {
				for (ServerBook serverBookInfo : pkgServerBook) {
					// 書籍Server資料
					ContentValues cvBooks = new ContentValues();
					cvBooks.put("allformat", serverBookInfo.allformat);
					cvBooks.put("bookAuthor", serverBookInfo.book_author);
					cvBooks.put("bookCoverGiantURL",serverBookInfo.book_cover_giant);
					cvBooks.put("bookCoverHugeURL",serverBookInfo.book_cover_huge);
					cvBooks.put("bookCoverLargeURL",serverBookInfo.book_cover_large);
					cvBooks.put("bookCoverURL",serverBookInfo.book_cover);
					cvBooks.put("bookCP", serverBookInfo.book_cp);
					cvBooks.put("bookId", serverBookInfo.book_id);
					cvBooks.put("categoryId", serverBookInfo.getBook_category());
					cvBooks.put("bookMd5", serverBookInfo.book_md5);
					cvBooks.put("ISBNId", serverBookInfo.book_ISBN);
					cvBooks.put("ISBNName", serverBookInfo.book_isbn_name);
					cvBooks.put("bookName", serverBookInfo.book_name);
					cvBooks.put("format", serverBookInfo.format);
					cvBooks.put("fileSize", serverBookInfo.filesize);
					cvBooks.put("ttsflag",serverBookInfo.ttsflag == null ? "2" : serverBookInfo.ttsflag);
					cvBooks.put("bookNamePinyin", serverBookInfo.book_product_name_pinyin); // 書籍發行名稱-拼音
					cvBooks.put("bookAuthorPinyin", serverBookInfo.book_author_pinyin); // 書籍作者-拼音
					cvBooks.put("bookCPPinyin", serverBookInfo.book_cp_pinyin); // 書籍製作者-拼音
					
					if (serverBookInfo.book_version == null|| "".equals(serverBookInfo.book_version)|| "null".equals(serverBookInfo.book_version)) {
						cvBooks.put("bookVersion", serverBookInfo.book_ISBN+ serverBookInfo.book_id);
					} else {
						
						cvBooks.put("bookVersion",serverBookInfo.book_ISBN+ serverBookInfo.book_version);
					}

					if (serverBookInfo.book_subcategory != null) {
						cvBooks.put("subCategoryId",serverBookInfo.book_subcategory);
					}
					
					// 判斷圖書是否多媒體
					int multiMedia = 0;
					if (serverBookInfo.multimedia != null) {
						if (serverBookInfo.multimedia.equals("1")) {
							multiMedia = 1;
						}
					}
					cvBooks.put("multiMedia", multiMedia);

					booksMap.put(serverBookInfo.book_id, cvBooks);
					
					// 書籍Server資料
					ContentValues cvCloudBook = new ContentValues();
					cvCloudBook.put("CBLId", userId + "_"+ serverBookInfo.book_id);
					cvCloudBook.put("userId", userId);
					cvCloudBook.put("bookId", serverBookInfo.book_id);
					cvCloudBook.put("bookIsTrial",serverBookInfo.book_isTrial);
					cvCloudBook.put("rank", 0);
					cloudBookMap.put(serverBookInfo.book_id, cvCloudBook);

					List<ServerBook.PkgEx> pkgEx = serverBookInfo.getBook_pkg_ex();
					if (pkgEx != null) {
					for (int i = 0; i < pkgEx.size(); i++) {
								ServerBook.PkgEx pkgEx2 = pkgEx.get(i);
								String id = pkgEx2.id;
									
									// Any id containing "pkg_10001_", in any case, is stored as
									// "PKG_10001".
									if (id.toLowerCase().contains("pkg_10001_")) {
										id = "PKG_10001";
									}
									
									// With pkg_ex present, each package row takes its own start
									// and end time instead of the book-level times used below.
									String start_time = pkgEx2.start_time;
									String end_time = pkgEx2.end_time;
									// 套包和圖書的關聯訂單資料
									ContentValues cvOrder = new ContentValues();
									cvOrder.put("CBLId", userId + "_"+ serverBookInfo.book_id);
									cvOrder.put("userId", userId);
									cvOrder.put("bookId", serverBookInfo.book_id);
									cvOrder.put("available", 1);
									cvOrder.put("packageId", id);
									cvOrder.put("publishTime", start_time);
									cvOrder.put("unAvailableTime", end_time);
									cvOrder.put("orderId", serverBookInfo.orderId);
									cvOrder.put("orderTime",serverBookInfo.book_orderTime_t);
									cvOrder.put("orderType", 1); // 1 套包商品
									if (serverBookInfo.getBook_releaseTime_t() != null && serverBookInfo.getBook_releaseTime_t().length() == 10) {
										cvOrder.put("CPPublishTime",serverBookInfo.getBook_releaseTime_t());
									}
									cvOrder.put("serverOrderTime", serverBookInfo.getBook_orderTime_t());
									cvOrder.put("modifiedTime", serverTime);
									cloudOrderMap.put(serverBookInfo.book_id + "_"+ pkgEx2, cvOrder);
								
					}

					
					} else {
							// Without pkg_ex, one order row is written per package id, all sharing
							// the book-level start and end times.
							for (String pkgId : serverBookInfo.getBook_pkg_id()) {
								if (pkgId.toLowerCase().contains("pkg_10001_")) {
									pkgId = "PKG_10001";
								}
								// 套包和圖書的關聯訂單資料
								ContentValues cvOrder = new ContentValues();
								cvOrder.put("CBLId", userId + "_"+ serverBookInfo.book_id);
								cvOrder.put("userId", userId);
								cvOrder.put("bookId", serverBookInfo.book_id);
								cvOrder.put("available", 1);
								cvOrder.put("packageId", pkgId);
								cvOrder.put("publishTime",
										serverBookInfo.getBook_start_time());
								cvOrder.put("unAvailableTime",
										serverBookInfo.getBook_end_time());
								cvOrder.put("orderId", serverBookInfo.orderId);
								cvOrder.put("orderTime",serverBookInfo.book_orderTime_t);
								cvOrder.put("orderType", 1); // 1 套包商品
								if (serverBookInfo.getBook_releaseTime_t() != null && serverBookInfo.getBook_releaseTime_t().length() == 10) {
									cvOrder.put("CPPublishTime",serverBookInfo.getBook_releaseTime_t());
								}
								cvOrder.put("serverOrderTime",serverBookInfo.getBook_orderTime_t());
								cvOrder.put("modifiedTime", serverTime);
								// Ids collapsed to "PKG_10001" share one key, so only the last of
								// them is kept, e.g. "pkg_10001_a" and "PKG_10001_b" leave a
								// single row keyed B7_PKG_10001.
								cloudOrderMap.put(serverBookInfo.book_id + "_"+ pkgId, cvOrder);
							}
					}
				}
			}
		}
		// 儲存個人圖書庫資料到本地
		if (booksMap.size() > 0) {
			saveBookList(booksMap, cloudBookMap, cloudOrderMap, categoryMap, subCategoryMap);
		}
		booksMap.clear();
		cloudBookMap.clear();
		cloudOrderMap.clear();
		
		// These notifications are sent whether or not anything was saved.
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		
		long endTime = System.currentTimeMillis();
		long useTime = endTime - startTime;
		SystemManager.dbgLog(LOGTAG, "CloudBookList execute time ="+ useTime + "ms");
	}
	
	/**
	 * 儲存雲端書列表到資料庫
	 * @param bookDetailMap   書籍清單
	 * @param cloudBookMap    雲端書對象
	 * @param cloudOrderMap   雲端購買控制對象
	 * @param categoryMap    分類清單
	 * @param subCategoryMap 子分類清單
	 */
	private void saveBookList(HashMap<String, ContentValues> bookDetailMap,
			HashMap<String, ContentValues> cloudBookMap,
			HashMap<String, ContentValues> cloudOrderMap,
			HashMap<String, ContentValues> categoryMap,
			HashMap<String, ContentValues> subCategoryMap) {
		// Each table is written only when its map has entries; rows within a table follow HashMap
		// order, which is unspecified.
		if (bookDetailMap.size() > 0) {
			ContentValues[] cvsBookDetail = new ContentValues[bookDetailMap.size()];
			bookDetailMap.values().toArray(cvsBookDetail);
			// 保存書籍資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, cvsBookDetail);
		}
		if (categoryMap.size() > 0) {
			ContentValues[] cvsCategory = new ContentValues[categoryMap.size()];
			categoryMap.values().toArray(cvsCategory);
			// 保存分類資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, cvsCategory);
		}
		if (cloudBookMap.size() > 0) {
			ContentValues[] cvsCloudBook = new ContentValues[cloudBookMap.size()];
			cloudBookMap.values().toArray(cvsCloudBook);
			// 保存雲端書列表資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, cvsCloudBook);
		}
		if (cloudOrderMap.size() > 0) {
			ContentValues[] cvsCloudOrder = new ContentValues[cloudOrderMap.size()];
			cloudOrderMap.values().toArray(cvsCloudOrder);
			// 添加書籍購買資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, cvsCloudOrder);
		}
		
		if (subCategoryMap.size() > 0) {
			ContentValues[] cvsSubCategory = new ContentValues[subCategoryMap.size()];
			subCategoryMap.values().toArray(cvsSubCategory);
			// 保存子分類資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_SubCategory, cvsSubCategory);
		}
	}
	
	/**
	 * 插入試閱書籍到本地資料庫
	 * @param serverBook 書籍清單
	 * @param userId 會員帳號
	 */
	private void insertTrialBook(ServerBookInfo serverBook, String userId) {
		
		long startTime = System.currentTimeMillis();
		// A null book returns before any write, notification or listener call.
		if(null == serverBook){
			return;
		}
		// The current time in seconds is used for order, publish and unavailable time alike, so
		// all three are equal for a trial book.
		String availableTime = String.valueOf(System.currentTimeMillis()/1000);
		String bookId = serverBook.getBook_id();
		// 訂閱書籍中關於圖書詳細訊息
		ContentValues cvTrialBookDetails = new ContentValues();
		cvTrialBookDetails.put("allformat", "0");
		cvTrialBookDetails.put("bookCoverGiantURL", serverBook.getBook_cover_giant());
		cvTrialBookDetails.put("bookCoverHugeURL", serverBook.getBook_cover_huge());
		cvTrialBookDetails.put("bookCoverLargeURL", serverBook.getBook_cover_large());
		cvTrialBookDetails.put("bookCoverURL", serverBook.getBook_cover());
		cvTrialBookDetails.put("ISBNName", serverBook.getBook_isbn_name());
		cvTrialBookDetails.put("format", serverBook.getFormat());
		cvTrialBookDetails.put("ISBNId", serverBook.getISBN());
		cvTrialBookDetails.put("bookId", serverBook.getBook_id());
		cvTrialBookDetails.put("bookName", serverBook.getBook_name());
		cvTrialBookDetails.put("bookCPPinyin", serverBook.getBook_cp_pinyin());
		cvTrialBookDetails.put("bookAuthorPinyin", serverBook.getBook_author_pinyin());
		cvTrialBookDetails.put("bookNamePinyin", serverBook.getBook_product_name_pinyin());
		// Trial books are stored with allformat "0", fileSize -1 and the category "trial".
		cvTrialBookDetails.put("fileSize", -1);
		cvTrialBookDetails.put("categoryId", "trial");
		// 判斷書籍對應版本屬性
		if (serverBook.getBook_version() == null || "".equals(serverBook.getBook_version())) {
			// 無版本時以book_id組成bookVersion
			cvTrialBookDetails.put("bookVersion", serverBook.getISBN()+ serverBook.getBook_id());
		} else {
			// 圖書版本訊息存取在bookVersion欄位上
			cvTrialBookDetails.put("bookVersion", serverBook.getISBN()+ serverBook.getBook_version());
		}

		// Gives the "trial" categoryId set on the book detail a matching category row.
		ContentValues cvCategory = new ContentValues();
		cvCategory.put("categoryId", "trial");
		cvCategory.put("categoryName", "試閱書籍");

		ContentValues cvCloudBookList = new ContentValues();
		cvCloudBookList.put("CBLId", userId + "_"+ serverBook.getBook_id());
		cvCloudBookList.put("userId", userId);
		cvCloudBookList.put("bookId", serverBook.getBook_id());
		cvCloudBookList.put("bookIsTrial", 1);

		// 訂閱書籍中關於圖書購買控制
		ContentValues cvOrderDetail = new ContentValues();
		cvOrderDetail.put("CBLId", userId + "_"+ serverBook.getBook_id());
		cvOrderDetail.put("userId", userId);
		cvOrderDetail.put("bookId", serverBook.getBook_id());
		cvOrderDetail.put("available", 1);
		cvOrderDetail.put("orderType", 0); // 0 單賣商品
		cvOrderDetail.put("orderTime", availableTime);
		cvOrderDetail.put("publishTime", availableTime);
		cvOrderDetail.put("unAvailableTime", availableTime);

		// 儲存訂閱書籍詳細資訊
		ContentValues[] cvDetailValues = { cvTrialBookDetails };
		// 儲存訂閱書籍詳細資訊
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, cvDetailValues);
		// 儲存訂閱書籍對應的類別資訊
		ContentValues[] cvCategoryValues = { cvCategory };
		// 儲存訂閱書籍類別資料
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, cvCategoryValues);

		// 儲存訂閱書籍訂單列表資訊
		ContentValues[] cvCloudBookListValues = { cvCloudBookList };
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList,cvCloudBookListValues);

		// 儲存訂閱書籍購買控制資訊
		ContentValues[] cvOrderDetailValues = { cvOrderDetail };
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail,cvOrderDetailValues);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent,null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
		
		long endTime = System.currentTimeMillis();
		long useTime = endTime - startTime;
		SystemManager.dbgLog(LOGTAG, "TrialBook execute time ="+ useTime + "ms");
		
		// The listener is told only after every insert and notification above, and is skipped when
		// unset.
		if (syncTrialBookListener != null) {
			syncTrialBookListener.onSyncBookInfoFinish(bookId);
			
		}
	}

    /**
     * Builds one recommended article row per chapter and package id of the banner package and
     * stores them in one bulk insert. Null or empty input writes nothing and logs nothing.
     */
    private void insertBannerArticlePackage(ServerBannerArticlePackage bannerArticlePackage, String userId){
        long start = System.currentTimeMillis();
        if(bannerArticlePackage != null && bannerArticlePackage.getChapters() != null
                && bannerArticlePackage.getChapters().size() > 0)
        {
            List<ContentValues> chapterList = new ArrayList<ContentValues>();
            for(ServerBannerArticles chapter : bannerArticlePackage.getChapters())
            {
                // Chapters without package ids produce no rows.
                if(chapter.getPkgId() != null && chapter.getPkgId().length > 0)
                {
                    for(String pkg_id : chapter.getPkgId())
                    {

                        ContentValues values = new ContentValues();
                        values.put("userId", userId);
                        values.put("bookId", chapter.getProduct_id());
                        values.put("available", 1);
                        values.put("packageId", pkg_id);
                        values.put("name", chapter.getBookName());

                        values.put("title", chapter.getTitle());
                        // The chapter key joins the product id and the chapter id, for example
                        // "12" and "3" give "12_3". The recommend id falls back to the same value
                        // when the server sends no id.
                        values.put("chapterId", chapter.getProduct_id() + "_" + chapter.getChapter_id());

                        values.put("banner_id", chapter.getBanner_id());
                        values.put("trial_pages", chapter.getTrial_pages());
                        values.put("order_url", chapter.getOrder_url());
                        values.put("ISBN", chapter.getISBN());
                        values.put("button_name", chapter.getButton_name());
                        values.put("theme_description", chapter.getDescription());

                        String str_chapter = chapter.getChapter_id();

                        // entries without a chapter are not stored
                        if(str_chapter == null || "".equals(str_chapter)) break;
                        if(chapter.getId() == null || "".equals(chapter.getId())) {
                            values.put("recommendId", chapter.getProduct_id() + "_" +
                                    chapter.getChapter_id() );
                        } else {
                            values.put("recommendId", chapter.getId());
                        }

                        values.put("chapter", str_chapter);

                        values.put("picURL", chapter.getPic());
                        values.put("picWidth", chapter.getPicWidth());
                        values.put("picHeight", chapter.getPicHeight());

                        values.put("logo", chapter.getLogoPic());
                        values.put("startTime", chapter.getStart_time());
                        values.put("endTime", chapter.getEnd_time());

                        values.put("description", chapter.getContent());

                        values.put("priority", chapter.getPriority());

                        values.put("categoryId", chapter.getCat_id());

                        chapterList.add(values);

                    }
                }
            }
            // The provider is called only when at least one row was built.
            if(chapterList.size() > 0)
            {
                ContentValues[] cvChapters = new ContentValues[chapterList.size()];
                chapterList.toArray(cvChapters);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle,
                        cvChapters);
            }
            // Timing is logged only when the package had chapters.
            SystemManager.dbgLog(LOGTAG, "insert BannerArticlePackage execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Builds one recommended article row per chapter and package id and stores them in one bulk
     * insert. Null or empty input writes nothing and logs nothing.
     */
    private void insertRecommendArticle(ServerRecommendArticles serverRecommendArticles, String userId)
    {
        long start = System.currentTimeMillis();
        if(serverRecommendArticles != null && serverRecommendArticles.getChapters() != null
                && serverRecommendArticles.getChapters().size() > 0)
        {
            List<ContentValues> chapterList = new ArrayList<ContentValues>();
            for(ServerChapter chapter : serverRecommendArticles.getChapters())
            {
                // Chapters without package ids produce no rows.
                if(chapter.getPkgId() != null && chapter.getPkgId().length > 0)
                    for(String pkg_id : chapter.getPkgId())
                    {
                        // Any package id containing "pkg_10001_" in any letter case is collapsed
                        // to the single id "PKG_10001". For example, "PKG_10001_7" becomes
                        // "PKG_10001".
                        if(pkg_id.toLowerCase().contains("pkg_10001_")){
                            pkg_id = "PKG_10001";
                        }
                        ContentValues values = new ContentValues();
                        values.put("userId", userId);
                        values.put("bookId", chapter.getBookId());
                        values.put("available", 1);
                        values.put("packageId", pkg_id);
                        values.put("name", chapter.getBookName());

                        values.put("title", chapter.getTitle());
                        // The chapter key joins the book id and the chapter order, for example
                        // "12" and "3" give "12_3".
                        values.put("chapterId", chapter.getBookId() + "_" + chapter.getChapterOrder());

                        String str_chapter = chapter.getChapterOrder();
                        // The row's values are already filled in at this point, but skipping here
                        // means it is never added to the list. Only chapters with a non-empty
                        // chapter order are stored.
                        if(str_chapter == null || "".equals(str_chapter)) continue;

                        if(chapter.getId() == null || "".equals(chapter.getId())) {
                            values.put("recommendId", chapter.getBookId() + "_" +
                                    chapter.getChapterOrder() );
                        } else {
                            values.put("recommendId", chapter.getId());
                        }

                        values.put("chapter", str_chapter);

                        values.put("picURL", chapter.getPic());
                        values.put("picWidth", chapter.getPicWidth());
                        values.put("picHeight", chapter.getPicHeight());

                        values.put("logo", chapter.getLogoPic());
                        values.put("startTime", chapter.getStartTime());
                        values.put("endTime", chapter.getEndTime());

                        values.put("description", chapter.getContent());

                        values.put("bgColor", chapter.getColor());

                        // pinned chapters go to the top
                        if("0".equals(chapter.getTop()))
                            values.put("priority", chapter.getPriority());
                        else
                            values.put("priority", String.valueOf(Integer.MAX_VALUE));
                        values.put("likeCount", Integer.valueOf(chapter.getLikeCount()));
                        values.put("collectCount", Integer.valueOf(chapter.getReadLaterCount()));
                        values.put("readCount", Integer.valueOf(chapter.getReadCount()));
                        values.put("pdfBookId", chapter.getPpdf_id());
                        values.put("categoryId", chapter.getCategory());

                        chapterList.add(values);
                    }
            }
            if(chapterList.size() > 0)
            {
                ContentValues[] cvChapters = new ContentValues[chapterList.size()];
                chapterList.toArray(cvChapters);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle,
                        cvChapters);
            }
            SystemManager.dbgLog(LOGTAG, "RecommendArticle execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Stores the recommended books, one row per package id, together with their page limits. For
     * every recommended book that carries book info, it also saves the book, category,
     * subcategory, cloud list and package rows through saveBookList.
     */
    private void insertRecommendBook(ServerRecommendBooks serverRecommendBooks, String userId)
    {
        long start = System.currentTimeMillis();
        if(serverRecommendBooks != null && serverRecommendBooks.getBooks() != null
                && serverRecommendBooks.getBooks().size() > 0)
        {
            List<ContentValues> bookList = new ArrayList<ContentValues>();
            List<ContentValues> chapterLimitList = new ArrayList<ContentValues>();
            for(ServerRecommendBook book : serverRecommendBooks.getBooks())
            {
                // getPkgId() must not be null here. Unlike the article methods, there is no guard
                // before the loop.
                for(String pkg_id : book.getPkgId())
                {
                    if(pkg_id.toLowerCase().contains("pkg_10001_")){
                        pkg_id = "PKG_10001";
                    }
                    ContentValues values = new ContentValues();
                    values.put("userId", userId);
                    values.put("available", 1);

                    values.put("bookId", book.getBookId());
                    values.put("packageId", pkg_id);
                    values.put("name", book.getBookName());
                    values.put("title", book.getBookName());

                    values.put("picURL", book.getPic());
                    values.put("startTime", book.getStartTime());
                    values.put("endTime", book.getEndTime());
                    values.put("picWidth", book.getPicWidth());
                    values.put("picHeight", book.getPicHeight());

                    values.put("bgColor", book.getColor());
                    values.put("bookAuthor", book.getAuthor());

                    bookList.add(values);
                }
                // One limit row is written per page, all sharing the book's single chapter value.
                if(book.getPage() != null)
                    for(String page : book.getPage())
                    {
                        ContentValues values = new ContentValues();

                        values.put("chapter", book.getChapter());
                        values.put("page", page);
                        values.put("bookId", book.getBookId());

                        chapterLimitList.add(values);
                    }

                // These maps are created again for each recommended book. Each book's info is
                // saved in its own saveBookList call, and the provider notifications below fire
                // once per book.
                HashMap<String, ContentValues> basicInfoList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> bookCBLList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> bookCloudList = new HashMap<String, ContentValues>();

                HashMap<String, ContentValues> allCategoryList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> allSubCategoryList = new HashMap<String, ContentValues>();
                // Seconds since the epoch as a string, for example 1234567 ms gives "1234". The
                // value is taken once, so every package row of this recommended book shares it.
                String modifiedTime = String.valueOf((System.currentTimeMillis() / 1000));
                List<ServerBook> serverBookList = book.getBookInfo();
                if(serverBookList != null && serverBookList.size() > 0)
                {
                    for(ServerBook serverBook : serverBookList)
                    {
                        ContentValues bookInfo = new ContentValues();
                        bookInfo.put("allformat", serverBook.allformat);
                        bookInfo.put("bookAuthor", serverBook.book_author);
                        bookInfo.put("bookCoverGiantURL", serverBook.book_cover_giant);
                        bookInfo.put("bookCoverHugeURL", serverBook.book_cover_huge);
                        bookInfo.put("bookCoverLargeURL", serverBook.book_cover_large);
                        bookInfo.put("bookCoverURL", serverBook.book_cover);
                        bookInfo.put("bookCP", serverBook.book_cp);
                        bookInfo.put("bookId", serverBook.book_id);
                        bookInfo.put("categoryId", serverBook.getBook_category());
                        bookInfo.put("bookMd5", serverBook.book_md5);
                        bookInfo.put("ISBNId", serverBook.book_ISBN);
                        bookInfo.put("ISBNName", serverBook.book_isbn_name);
                        bookInfo.put("bookName", serverBook.book_name);
                        bookInfo.put("format", serverBook.format);
                        bookInfo.put("fileSize", serverBook.filesize);
                        // A missing TTS flag is stored as "2".
                        bookInfo.put("ttsflag",serverBook.ttsflag != null ? serverBook.ttsflag : "2");
                        bookInfo.put("bookNamePinyin",
                                serverBook.book_product_name_pinyin);
                        bookInfo.put("bookAuthorPinyin",
                                serverBook.book_author_pinyin);
                        bookInfo.put("bookCPPinyin",
                                serverBook.book_cp_pinyin);
                        // The version key is the ISBN followed by the server version, for example
                        // "abc" and "3" give "abc3". When the version is null, empty or the
                        // literal text "null", the book id is appended instead.
                        if(serverBook.book_version != null && !"".equals(serverBook.book_version) &&
                                !"null".equals(serverBook.book_version))
                            bookInfo.put("bookVersion", serverBook.book_ISBN + serverBook.book_version);
                        else
                            bookInfo.put("bookVersion", serverBook.book_ISBN + serverBook.book_id);

                        if(serverBook.book_subcategory != null)
                            bookInfo.put("subCategoryId",
                                    serverBook.book_subcategory);
                        // Only the exact string "1" marks a book as multimedia. Null or any other
                        // value stores 0.
                        bookInfo.put("multiMedia",
                                (serverBook.multimedia != null && serverBook.multimedia.equals("1")) ? 1 : 0);

                        // Maps are keyed by id, so a repeated book, category or subcategory id
                        // within one recommended book keeps only the last entry.
                        basicInfoList.put(serverBook.book_id, bookInfo);

                        ContentValues bookCategoryInfo = new ContentValues();
                        bookCategoryInfo.put("categoryId", serverBook.book_category);
                        bookCategoryInfo.put("categoryName", serverBook.book_category_name);
                        // book_category must be non-null and at least two characters long. A '2'
                        // in the second position always gives category type 2.
                        if(serverBook.book_category.charAt(1) == '2') {
                            bookCategoryInfo.put("categoryType", Integer.valueOf(2));
                        }
                        else
                        {
                            // Neither "150000" nor "130000" has a '2' in the second position, so
                            // both reach this check. "150000" ends up as type 1, the same as every
                            // other unmatched code, while "130000" is forced to type 2.
                            if("150000".equals(serverBook.book_category))
                            {
                                bookCategoryInfo.put("categoryType", Integer.valueOf(1));
                            }
                            else if("130000".equals(serverBook.book_category))
                            {
                                bookCategoryInfo.put("categoryType", Integer.valueOf(2));
                            }
                            else
                                bookCategoryInfo.put("categoryType", Integer.valueOf(1));
                        }

                        allCategoryList.put(serverBook.book_category, bookCategoryInfo);

                        // Subcategory rows are kept only for a non-empty subcategory id. A null id
                        // also leaves subCategoryId out of the book row.
                        if(serverBook.book_subcategory != null && !"".equals(serverBook.book_subcategory))
                        {
                            ContentValues subCategoryInfo = new ContentValues();
                            subCategoryInfo.put("categoryId",
                                    serverBook.book_category);
                            subCategoryInfo.put("subCategoryId",
                                    serverBook.book_subcategory);
                            subCategoryInfo.put("subCategoryName",
                                    serverBook.book_subcategory_name);

                            allSubCategoryList.put(serverBook.book_subcategory, subCategoryInfo);
                        }

                        ContentValues localBookList = new ContentValues();
                        // The cloud book list id joins user and book, for example user "guest" and
                        // book "42" give "guest_42". Package rows below use the same id.
                        localBookList.put("CBLId", userId + "_" + serverBook.book_id);
                        localBookList.put("userId", userId);
                        localBookList.put("bookId", serverBook.book_id);
                        localBookList.put("bookIsTrial", serverBook.book_isTrial);

                        localBookList.put("rank", 0);

                        bookCBLList.put(serverBook.book_id, localBookList);

                        List<ServerBook.PkgEx> pkgEx_list = serverBook.getBook_pkg_ex();
                        if(pkgEx_list != null){
                            for (int i = 0; i < pkgEx_list.size(); i++) {
                                ServerBook.PkgEx pkgEx = pkgEx_list.get(i);

                                String p_id = pkgEx.id;
                                if(p_id.toLowerCase().contains("pkg_10001_")){
                                    p_id = "PKG_10001";
                                }
                                String p_publish = pkgEx.start_time;
                                String p_unavailable = pkgEx.end_time;

                                ContentValues localBookPackageList = new ContentValues();
                                localBookPackageList.put("CBLId", userId + "_" +
                                        serverBook.book_id);
                                localBookPackageList.put("userId", userId);
                                localBookPackageList.put("bookId", serverBook.book_id);
                                localBookPackageList.put("available", 1);
                                localBookPackageList.put("packageId", p_id);
                                localBookPackageList.put("publishTime", p_publish);
                                localBookPackageList.put("unAvailableTime", p_unavailable);
                                localBookPackageList.put("orderId", serverBook.orderId);
                                localBookPackageList.put("orderTime", serverBook.book_orderTime_t);
                                localBookPackageList.put("orderType", 1);
                                // The CP publish time is kept only when it is exactly 10
                                // characters long. Otherwise the column is left out of the row.
                                if(serverBook.getBook_releaseTime_t() != null &&
                                        serverBook.getBook_releaseTime_t().length() == 10)
                                    localBookPackageList.put("CPPublishTime",
                                            serverBook.getBook_releaseTime_t());
                                localBookPackageList.put("serverOrderTime", serverBook.getBook_orderTime_t());
                                localBookPackageList.put("modifiedTime", modifiedTime);

                                // Each package entry writes a row whose start and end times come
                                // from that package, not from the book as a whole.
                                bookCloudList.put(serverBook.book_id + "_" + pkgEx, localBookPackageList);
                            }
                        }

                        else{
                            // This branch is used only when there is no extended package list.
                            // Start and end times here are the book-level values, shared by every
                            // package id.
                            for(String pkgId : serverBook.getBook_pkg_id())
                            {
                                String p_id = pkgId;
                                if(pkgId.toLowerCase().contains("pkg_10001_")){
                                    p_id = "PKG_10001";
                                }

                                ContentValues localBookPackageList = new ContentValues();
                                localBookPackageList.put("CBLId", userId + "_" +
                                        serverBook.book_id);
                                localBookPackageList.put("userId", userId);
                                localBookPackageList.put("bookId", serverBook.book_id);
                                localBookPackageList.put("available", 1);
                                localBookPackageList.put("packageId", p_id);
                                localBookPackageList.put("publishTime", serverBook.getBook_start_time());
                                localBookPackageList.put("unAvailableTime", serverBook.getBook_end_time());
                                localBookPackageList.put("orderId", serverBook.orderId);
                                localBookPackageList.put("orderTime", serverBook.book_orderTime_t);
                                localBookPackageList.put("orderType", 1);
                                if(serverBook.getBook_releaseTime_t() != null &&
                                        serverBook.getBook_releaseTime_t().length() == 10)
                                    localBookPackageList.put("CPPublishTime",
                                            serverBook.getBook_releaseTime_t());
                                localBookPackageList.put("serverOrderTime", serverBook.getBook_orderTime_t());
                                localBookPackageList.put("modifiedTime", modifiedTime);

                                // The key is the book id plus the normalised package id. Two ids
                                // that both collapse to "PKG_10001" produce one row, and the later
                                // one replaces the earlier.
                                bookCloudList.put(serverBook.book_id + "_" + p_id, localBookPackageList);
                            }
                        }

                    }
                }

                // saveBookList is called only when this recommended book carried at least one
                // book.
                if(basicInfoList.size() > 0)
                {
                    saveBookList(basicInfoList, bookCBLList, bookCloudList, allCategoryList, allSubCategoryList);
                }

                basicInfoList.clear();
                bookCBLList.clear();
                bookCloudList.clear();
                allCategoryList.clear();
                allSubCategoryList.clear();

                // These notifications fire for every recommended book, even when that book carried
                // no book info and nothing was saved.
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
            }
            // Recommended book rows from all books are written together, after every book's info
            // has been saved.
            if(bookList.size() > 0 )
            {
                ContentValues[] cvBookList = new ContentValues[bookList.size()];
                bookList.toArray(cvBookList);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_RecommendBook, cvBookList);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendBook, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendBookCount, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
                // The filter category and filter package views are refreshed here only for the
                // guest user.
                if("guest".equals(userId)){
                    cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
                    cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                }
            }
            if(chapterLimitList.size() > 0)
            {
                ContentValues[] cvChapterLimitList = new ContentValues[chapterLimitList.size()];
                chapterLimitList.toArray(cvChapterLimitList);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookLimit,
                        cvChapterLimitList);
            }
            SystemManager.dbgLog(LOGTAG, "RecommendBook execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Builds one row per web article and stores them in one bulk insert. Null or empty input
     * writes nothing and logs nothing.
     */
    private void insertWebArticles(ServerWebArticles webArticles, String userId)
    {
        long start = System.currentTimeMillis();
        if(webArticles != null && webArticles.getArticles() != null &&
                webArticles.getArticles().size() > 0)
        {
            List<ContentValues> chapterList = new ArrayList<ContentValues>();
            for(ServerArticle article: webArticles.getArticles())
            {
                ContentValues values = new ContentValues();
                values.put("userId", userId);
                values.put("articleId", article.getId());
                values.put("title", article.getTitle());
                values.put("subTitle", article.getSubtitle());
                values.put("pic", article.getPic());
                values.put("picWidth", Integer.valueOf(article.getPicWidth()));
                values.put("picHeight", Integer.valueOf(article.getPicHeight()));
                values.put("sourceName", article.getSource_user());
                values.put("link", article.getLink());
                values.put("likeCount", Integer.valueOf(article.getLikeCount()));
                values.put("readCount", Integer.valueOf(article.getReadCount()));
                values.put("collectCount", Integer.valueOf(article.getReadLaterCount()));
                values.put("lastModiftedTime", article.getModified_date_t());
                values.put("likeCount", Integer.valueOf(article.getLikeCount()));
                // Priority is the current time in milliseconds as a string. Articles from one
                // batch get close, non-decreasing values in list order.
                values.put("priority", System.currentTimeMillis() + "");
                values.put("isLike", Boolean.valueOf(article.isLike()));
                values.put("isRead", Boolean.valueOf(article.isRead()));
                values.put("isCollected", Boolean.valueOf(article.isLater()));
                values.put("logo", article.getSourceLogo());
                values.put("categoryId", article.getCategory());
                chapterList.add(values);
            }

            if(chapterList.size() > 0)
            {
                ContentValues[] cvChapters = new ContentValues[chapterList.size()];
                chapterList.toArray(cvChapters);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_WebArticles, cvChapters);
            }
            SystemManager.dbgLog(LOGTAG, "WebArticles (" + chapterList.size() +") execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Replaces the web article categories. The leading "all" entry is added only when the server
     * sent at least one type.
     */
    private void insertWebArticlesCategories(ServerWebArticleTypes articleTypes)
    {
        long start = System.currentTimeMillis();
        List<ContentValues> chapterList = new ArrayList<ContentValues>();

        // articleTypes itself must be non-null. Only the list it returns is checked.
        List<ServerArticleType> types = articleTypes.getArticlesTypeList();

        if (types != null && types.size() > 0){
            // leading "all" entry
            ContentValues allType = new ContentValues();
            // A synthetic "all" category with id -1 and the highest possible priority is stored
            // ahead of the server categories, so it sorts first.
            allType.put("categoryId", Integer.valueOf(-1));
            allType.put("categoryName", cxt.getString(R.string.category_all));
            allType.put("priority", Integer.valueOf(Integer.MAX_VALUE));
            // Category type 3 marks web article categories. The recommended article categories use
            // 4 on the same provider URI.
            allType.put("categoryType", Integer.valueOf(3));
            chapterList.add(allType);

            for(ServerArticleType type : types){
                ContentValues values = new ContentValues();
                values.put("categoryId", type.getId());
                values.put("categoryName", type.getName());
                values.put("priority", type.getPriority());
                values.put("categoryType", Integer.valueOf(3));
                chapterList.add(values);
            }
        }
        else {
            // A null or empty type list clears the stored web article categories instead of
            // inserting anything.
            BookDBManager.getInst().deleteWebArticleCategories();
        }

        if(chapterList.size() > 0)
        {
            ContentValues[] cvChapters = new ContentValues[chapterList.size()];
            chapterList.toArray(cvChapters);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, cvChapters);
        }
        SystemManager.dbgLog(LOGTAG, "WebArticlesCategories (" + chapterList.size() +") execute time =" +
                (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Replaces the recommended article categories. The leading "all" entry is added only when the
     * server sent at least one type.
     */
    private void insertRecommendArticlesCategories(ServerRecommendArticleTypes articleTypes)
    {
        long start = System.currentTimeMillis();
        List<ContentValues> chapterList = new ArrayList<ContentValues>();

        List<ServerRecommendArticleType> types = articleTypes.getArticlesTypeList();

        if (types != null && types.size() > 0){
            // leading "all" entry
            ContentValues allType = new ContentValues();
            allType.put("categoryId", Integer.valueOf(-1));
            allType.put("categoryName", cxt.getString(R.string.category_all));
            allType.put("priority", Integer.valueOf(Integer.MAX_VALUE));
            // Category type 4 keeps these rows apart from the web article categories, which are
            // written through the same URI with type 3.
            allType.put("categoryType", Integer.valueOf(4));
            chapterList.add(allType);

            for(ServerRecommendArticleType type : types){
                ContentValues values = new ContentValues();
                values.put("categoryId", type.getId());
                values.put("categoryName", type.getName());
                values.put("priority", type.getPriority());
                values.put("categoryType", Integer.valueOf(4));
                chapterList.add(values);
            }
        }
        else {
            // A null or empty type list clears the stored VIP article categories instead of
            // inserting anything.
            BookDBManager.getInst().deleteVIPArticleCategories();
        }

        if(chapterList.size() > 0)
        {
            ContentValues[] cvChapters = new ContentValues[chapterList.size()];
            chapterList.toArray(cvChapters);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, cvChapters);
        }
        SystemManager.dbgLog(LOGTAG, "RecommendArticlesCategories (" + chapterList.size() +") execute time =" +
                (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Returns "gpad" on a pad and "gphone" otherwise.
     */
    public String getLoginDeviceParam() {
        String result;

        if (SystemManager.getInstance().isPad()) {
            result = "gpad";
        } else {
            result = "gphone";
        }

        return result;
    }

    /**
     * Shows one notification for push items the current user has not yet received, then marks each
     * of them received so the next call counts only newer items. The cursor is read in full and
     * closed before any row is updated.
     */
    private void pushReceivedSucceed(Class toClass) {
        String user = SystemManager.getInstance().getCurrentUser();
        List<PushItem> pushItemsList = new ArrayList<PushItem>();
        Cursor cursor = BookDBManager.getInst().getPushItemNotReceive(user);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PushItem pushItem = new PushItem();
                    pushItem.setId(cursor.getInt(cursor.getColumnIndexOrThrow(PushItemTable._id)));
                    pushItemsList.add(pushItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // With BuildFlag.OPEN_SYNC_PUSH_LIST_MSG set, the notification is shown even when the list
        // is empty, and the count text then reads 0 unless a push text is found.
        if (pushItemsList.size() > 0 || BuildFlag.OPEN_SYNC_PUSH_LIST_MSG) {
            // Show push notification
            sendPushtoUser(pushItemsList.size(), toClass);

            // Clears the stored message only after the notification has used it.
            // sendPushtoUser(int, Class) may already have copied that message into mPushText, and
            // clearing the stored copy does not reset the field.
            UserPreferencesManager.getInstance().setGCMMessage("");
            for ( int i = 0 ; i < pushItemsList.size() ; i++ ) {
                PushItem item = pushItemsList.get(i);
                BookDBManager.getInst().updatePushItemReceivedById(item.getId());
            }
        }

        pushItemsList.clear();
        pushItemsList = null;
    }

    /**
     * Keeps the text both in memory and in preferences, so the count notification can still read
     * it through getGCMMessage when mPushText is empty.
     */
    public void setPushData(String mPushText, int mPushId) {
        this.mPushText = mPushText;
        this.mPushId = mPushId;
        UserPreferencesManager.getInstance().setGCMMessage(this.mPushText);
    }

    public void sendNormalPushtoUser(String id, String title, String body, String url, Class toClass) {

        long when = System.currentTimeMillis();
        if (id != null) {
            id.length();
        }
        String msgTitle = title == null || title.length() <= 0 ? mAppName + "訊息通知" : title;
        String msgBody = body != null && body.length() > 0 ? body : "";
        final String msg = body;

        // Math.random() is in [0, 1), so this yields 1..Integer.MAX_VALUE. Each push gets its own
        // notification ID and PendingIntent request code, so pushes stack instead of replacing
        // each other, and FLAG_CANCEL_CURRENT only cancels an intent with the same code.
        int notifyID = (int) (Math.random() * Integer.MAX_VALUE + 1);
        Intent intent = new Intent();
        intent.setClass(cxt, toClass);

        PendingIntent contentIntent = PendingIntent.getActivity(cxt, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.net.Uri _soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify. Calling createNotificationChannel again with the
        // same ID does not reset the user's settings for that channel.
        NotificationChannel mChannel = new NotificationChannel("push_notification_fcm", "push notification control for fcm", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(cxt, "push_notification_fcm")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.push_icon)
                        .setColor(Color.BLUE)
                        .setContentTitle(msgTitle)
                        .setContentText(msgBody)
                        .setContentIntent(contentIntent);
        // Without a URL the notification is posted at once. With a URL it is posted only from the
        // image callback.
        if (url == null || url.length() == 0) {
            Notification mNotification = mBuilder.build();
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            // ID allows you to update the notification later on.
            mNotificationManager.notify(notifyID, mNotification);

        }
        // On the image path nothing is posted when getMainActivity returns null or when the image
        // fails to load, because onBitmapFailed does nothing.
        if (url != null && url.length() > 0) {
            HBApplication hbApplication = HBApplication.getInstance();
            MainActivityV5 mainActivity = hbApplication.getMainActivity();
            if (mainActivity != null)
                mainActivity.runOnUiThread(() -> {
                    Picasso.with(cxt.getApplicationContext()).load(url).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            try {
                                NotificationCompat.BigPictureStyle bitp = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                                // The expanded picture summary uses the raw body, while the
                                // collapsed text uses msgBody.
                                bitp.setSummaryText(msg);
                                mBuilder.setStyle(bitp);
                                Notification mNotification = mBuilder.build();
                                mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                // ID allows you to update the notification later on.
                                mNotificationManager.notify(notifyID, mNotification);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                });
        }



    }


    /**
     * Posts a notification carrying action extras that toClass reads. actionParam must be
     * non-null. actionId and extraId are added only when non-empty, so the receiver must treat a
     * missing extra as absent. A non-empty mPushText replaces title as the body.
     */
    public void sendPushtoUser(String title, Class toClass, int actionType,
                               Pair<String, String> actionParam, String actionTime) {
        String id;
        long when = System.currentTimeMillis();
        String msgBody = "";
        id = mAppName + "訊息通知";
        msgBody = title;
        if (mPushText != null && mPushText.length() > 0) {
            msgBody = mPushText;
        }


        int notifyID = (int) (Math.random() * Integer.MAX_VALUE + 1);
        Intent intent = new Intent();
        intent.setClass(cxt, toClass);
        intent.putExtra("push", "notify_fcm_action");
        intent.putExtra("actionType", actionType);
        if (actionParam.first != null && actionParam.first.length() > 0) {
            intent.putExtra("actionId", actionParam.first);
        }
        if (actionParam.second != null && actionParam.second.length() > 0) {
            intent.putExtra("extraId", actionParam.second);
        }
        intent.putExtra("actionTime", actionTime);

        PendingIntent contentIntent = PendingIntent.getActivity(cxt, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.net.Uri _soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("push_notification_fcm", "push notification control for fcm", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);
        Notification mNotification = new NotificationCompat.Builder(cxt, "push_notification_fcm")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(id)
                .setContentText(msgBody)
                .setContentIntent(contentIntent)
                .build();
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;

        // ID allows you to update the notification later on.
        mNotificationManager.notify(notifyID, mNotification);

    }

    /**
     * Notify new book.
     *
     * @param num     New push message count.
     * @param toClass Activity that will go to when user tap the notification.
     */
    private void sendPushtoUser(int num, Class<Activity> toClass) {
        long when = System.currentTimeMillis();
        String id= mAppName + "訊息通知";

        // Set initial default GCM message
        if (mPushText == null || mPushText.length() == 0) {
            // The stored message is cached in mPushText and stays there for later calls.
            // sendPushtoUser(String, ...) also prefers mPushText over its title.
            mPushText = UserPreferencesManager.getInstance().getGCMMessage();
        }

        // Use the push text, or fall back to the message count text
        String msgBody;
        if (mPushText != null && mPushText.length() > 0) {
            msgBody = mPushText;
        } else {
            // For example, num = 3 gives "您有3個訊息通知".
            msgBody = "您有" + num + "個訊息通知";
        }


        Intent intent = new Intent();
        intent.setClass(cxt, toClass);
        intent.putExtra("push", "notify_new_book");

        int notifyID = 5678;
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.net.Uri _soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("push_notification_new_book", "push notification control for new book", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(cxt, "push_notification_new_book")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.push_icon)
                        .setColor(Color.BLUE)
                        .setContentTitle(id)
                        .setContentText(msgBody)
                        .setContentIntent(contentIntent);
        Notification mNotification = mBuilder.build();
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // ID allows you to update the notification later on.
        mNotificationManager.notify(notifyID, mNotification);

    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) HBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public Notification getNotification(Context context, PendingIntent pi, String title, String text) {
        return new NotificationCompat.Builder(context, title)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.GREEN)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .build();

    }

    /**
     * Get OS name.
     */
    private String getOS() {
        return "Android";
    }


    /**
     * Notify books sync finished.
     */
    public void updateBookListFinished(String userAccount, long currentTimeMillis) {
        UserPreferencesManager.getInstance().saveBookListVersion(userAccount, CommunicationsManager.getInstance().getBookListVersion());
        Iterator<SyncBookListListener> it = syncBookListListeners.iterator();
        while (it.hasNext()) {
            SyncBookListListener listener = it.next();
            listener.onSyncBookListFinish(userAccount, currentTimeMillis);
        }
    }

    /**
     * Updates the map before broadcasting, so a receiver that calls getAPPUpdateStatus gets the
     * state just sent.
     */
    public void setAPPUpdateStatus(String userId, AppUpdateState status){
        APPUpdateStatus.put(userId, status);
        Intent intent = new Intent( "APP_UPDATE_STATUS" );
        intent.putExtra( "appUpdateState", status.toString() );
        SystemManager.dbgLog("LocalBoardCast", "broadcast appUpdate status: "+status.toString() );
        mLocalBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Reads the logs on a one-off background thread. shutdown still lets the submitted task
     * finish, and the thread then ends. Logs are marked waiting and sent only when at least one
     * row was read.
     */
    public void syncLog( ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(() -> {
            String userId = SystemManager.getInstance().getCurrentUser();
            JSONArray jsonObject = getJsonObject(userId);
            if(!jsonObject.toString().equals("[]")) {
                BookDBManager.getInst().updatePISLogWaiting(userId);
                HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER, jsonObject, userId, false);
            }
        });

        executor.shutdown();
    }

    /**
     * Runs on the caller's thread and, unlike syncLog, marks and sends even an empty array. It
     * passes true where syncLog passes false.
     */
    public void syncLogAndGetReadReport( ) {
        String userId = SystemManager.getInstance().getCurrentUser();
        JSONArray jsonObject = getJsonObject(userId);
        BookDBManager.getInst().updatePISLogWaiting(userId);
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER, jsonObject, userId, true);
    }

    /**
     * Syncs at most once per calendar day per user, as judged by TimeUtil.isSameDay. The sync time
     * is saved right after the sync call returns, not when the report arrives.
     */
    public void checkPISReadReportByDate() {
        String user_id = SystemManager.getInstance().getCurrentUser();
        long currentTime = System.currentTimeMillis();
        long syncTime = UserPreferencesManager.getInstance().getPisReadingRepoetSyncTime(user_id);
        if ( !TimeUtil.isSameDay(currentTime, syncTime)) {
            SyncDataLogic.getInstance().syncPisReadingReport();
            UserPreferencesManager.getInstance().setPisReadingRepoetSyncTime(user_id);
        }
    }

    /**
     * Returns an empty array when the query throws or returns null. An exception partway through
     * stops the loop but keeps the rows already added. A row whose JSON conversion fails is
     * skipped.
     */
    private JSONArray getJsonObject(String user) {
        Cursor cursor = null;
        JSONArray array = new JSONArray();

        try {
             cursor = BookDBManager.getInst().gePISLogs(user);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        if ( cursor == null)
            return array;

        if (cursor != null) {
            SystemManager.dbgLog("Push", "Receive push message count: "+cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        BookLogData logBook = new BookLogData();
                        SystemManager.dbgLog("Push", "userId="+cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                        logBook.user = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                        logBook.startSec = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"));
                        logBook.endSec = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
                        logBook.type = cursor.getInt(cursor.getColumnIndexOrThrow("logType"));
                        logBook.bookID = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                        logBook.chapterID = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                        logBook.pageHit = cursor.getString(cursor.getColumnIndexOrThrow("pageHit"));
                        logBook.pkgID = cursor.getString(cursor.getColumnIndexOrThrow("packageId"));
                        logBook.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                        logBook.isStreaming = cursor.getInt(cursor.getColumnIndexOrThrow("isStreaming"));
                        logBook.bookshelftype = cursor.getInt(cursor.getColumnIndexOrThrow("bookShelfType"));
                        logBook.device = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                        logBook.sessionKey = cursor.getString(cursor.getColumnIndexOrThrow("sessionKey"));
                        logBook.orderId = cursor.getString(cursor.getColumnIndexOrThrow("orderId"));
                        logBook.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                        logBook.pushId = cursor.getString(cursor.getColumnIndexOrThrow("pushId"));
                        logBook.rent = cursor.getString(cursor.getColumnIndexOrThrow("rent"));
                        // The rent list is the user's, not the row's, and is looked up again for
                        // every row.
                        logBook.rentlist = BookShelfLogic.getInstance().getUserRentPackageList(user);
                        logBook.isHot = cursor.getInt(cursor.getColumnIndexOrThrow("isHot"));
                        logBook.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
                        logBook.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                        logBook.articleType = cursor.getString(cursor.getColumnIndexOrThrow("articleType"));
                        logBook.articleId = cursor.getString(cursor.getColumnIndexOrThrow("articleId"));
                        logBook.articleAuthor = cursor.getString(cursor.getColumnIndexOrThrow("articleAuthor"));
                        logBook.articleSource = cursor.getString(cursor.getColumnIndexOrThrow("articleSource"));
                        logBook.articleLink = cursor.getString(cursor.getColumnIndexOrThrow("articleLink"));
                        // These flags are read as strings. Only "1" maps to 1; any other value,
                        // including null, gives 0.
                        logBook.isLater = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isLater"))) ? 1 : 0;
                        logBook.isSource = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isSource"))) ? 1 : 0;
                        logBook.isImport = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isImport"))) ? 1 : 0;
                        logBook.mainItem = cursor.getString(cursor.getColumnIndexOrThrow("mainItem"));
                        logBook.subItem = cursor.getString(cursor.getColumnIndexOrThrow("subItem"));

                        JSONObject json = null;
                        try {
                            json = BookLogManager.getJSONObject(logBook);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (json != null) {
                            array.put(json);
                        }
                    } while (cursor.moveToNext());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        return array;
    }

    public AppUpdateState getAPPUpdateStatus(String userId){
        return APPUpdateStatus.get(userId);
    }
    /**
     * Clears the state of every user, not just the current one.
     */
    public void clearAPPUpdateStatus( ){
        APPUpdateStatus.clear();
    }

    @Deprecated
    public long syncWelecome() {
        SystemManager.dbgLog(LOGTAG, "syncWelecome");
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WELECOME_LIST, getLoginDeviceParam());
    }

    public long syncPrefererence() {
        SystemManager.dbgLog(LOGTAG, "syncPrefererence");
        UserPreferencesManager sm = UserPreferencesManager.getInstance();
        String account;
        // 上傳解碼過的帳號
        if (sm.getAccount() != null && !sm.getAccount().equals("")) {
            account = UserPreferencesManager.getInstance().getAccount();
            try {
                account = URLDecoder.decode(UserPreferencesManager.getInstance().getAccount(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            account = "guest";
        }
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PREFERENCE, account, SystemManager.getInstance().getManufacturer(), SystemManager.getInstance().getDevice() + " " + SystemManager.getInstance().getModel());
    }

    public void unRegisterSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.remove(syncBookListListener);
    }

    public void registerSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.add(syncBookListListener);
    }

	/**
	 * A null result is ignored. responseSyncTime bounds which local log rows are deleted after the
	 * report is stored.
	 */
	public void parsePisReadingReport(ServerPisReading result, String account) {
		if (result != null) {
			String responseSyncTime = result.updateTime;
			try {
				// Favorite
				ArrayList list = new ArrayList<>();
				// Tags month rows with type 1, week with 2 and total with -1, and drops "UNKNOWN"
				// ids from the server lists in place before copying them. The combined list is
				// always ordered month, week, total. A null id throws and is caught below.
				for (int i = 0; i < result.month.favorites.size(); i++) {
					result.month.favorites.get(i).type = 1;
					if (result.month.favorites.get(i).id.equals("UNKNOWN")) {
						result.month.favorites.remove(i);
						// remove(i) shifts every later element down by one, so the index steps
						// back to look at the new occupant of slot i; without it, two adjacent
						// "UNKNOWN" entries would leave the second one in place.
						i--;
					}
				}
				list.addAll(result.month.favorites);

				for (int i = 0; i < result.week.favorites.size(); i++) {
					result.week.favorites.get(i).type = 2;
					if (result.week.favorites.get(i).id.equals("UNKNOWN")) {
						result.week.favorites.remove(i);
						i--;
					}
				}
				list.addAll(result.week.favorites);

				for (int i = 0; i < result.total.favorites.size(); i++) {
					result.total.favorites.get(i).type = -1;
					if (result.total.favorites.get(i).id.equals("UNKNOWN")) {
						result.total.favorites.remove(i);
						i--;
					}
				}
				list.addAll(result.total.favorites);

				SystemManager.dbgLog("SyncDataLogic", "favorites size " + list.size());
				BookDBManager.getInst().insertPisReadingFavorites(list, account);

				// Category
				ArrayList list2 = new ArrayList<>();
				for (int i = 0; i < result.month.categories.size(); i++) {
					result.month.categories.get(i).type = 1;
					if (result.month.categories.get(i).id.equals("UNKNOWN")) {
						result.month.categories.remove(i);
						i--;
					}
				}
				list2.addAll(result.month.categories);

				for (int i = 0; i < result.week.categories.size(); i++) {
					result.week.categories.get(i).type = 2;
					if (result.week.categories.get(i).id.equals("UNKNOWN")) {
						result.week.categories.remove(i);
						i--;
					}
				}
				list2.addAll(result.week.categories);

				for (int i = 0; i < result.total.categories.size(); i++) {
					result.total.categories.get(i).type = -1;
					if (result.total.categories.get(i).id.equals("UNKNOWN")) {
						result.total.categories.remove(i);
						i--;
					}
				}
				list2.addAll(result.total.categories);

				SystemManager.dbgLog("SyncDataLogic", "categories size " + list2.size());
				BookDBManager.getInst().insertPisReadingCategories(list2, account);

				// Stats
				ArrayList<ServerPisReading.Stats> list3 = new ArrayList<ServerPisReading.Stats>();
				// Stats use the same type tags as favorites and categories: month 1, week 2, total
				// -1.
				result.month.stats.type = 1;
				result.week.stats.type = 2;
				result.total.stats.type = -1;

				list3.add(result.month.stats);
				list3.add(result.week.stats);
				list3.add(result.total.stats);
				BookDBManager.getInst().insertPisReadingStats(list3, account);

				// deleteLogBySynTime runs inside this log message's string, so it deletes whenever
				// this line runs; removing or trimming the debug log would also stop the deletion
				// of local log rows up to responseSyncTime.
				SystemManager.dbgLog("SyncDataLogic", "responseSyncTime " + responseSyncTime + ", " + "deleteCount="
						+ BookDBManager.getInst().deleteLogBySynTime(account, responseSyncTime));

				// Observers of these URIs are told to reload only after all inserts and the log
				// deletion have run.
				cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetFavoriteBook, null);
				cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetFavoriteType, null);
				cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetOtherRecord, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies an OK preference response to the stored user preferences, PersonalLogic and
	 * BookShelfLogic.
	 */
	public void parsePreference(ServerPisPreference preference) {
		if (PisResultCode.OK.equals(PisResultCode.fromInt(preference.getReturnCode()))) {
			float latestVersion = preference.getPreference().getLatest();
			float minimalVersion = preference.getPreference().getMin();
			boolean tts = preference.getPreference().isTts();
			LogUtil.v(LOGTAG, "latestVersion:" + latestVersion + " ,minimalVersion:" + minimalVersion + ", tts=" + tts);

			String introvid = preference.getPreference().getIntrovid();
			String universalMiMa = preference.getPreference().getPassword();

			// for new notification
			String notificationVersion = preference.getPreference().getNotificationVersion();
			// Runs only when the server's notification version differs from the stored one. The
			// new version is stored together with its day, link and texts, and null texts are
			// stored as "".
			if (notificationVersion != null && !notificationVersion.equals(UserPreferencesManager.getInstance().getNotificationVersion())) {
				String notificationDay = preference.getPreference().getNotificationDay();
				String notificationLink = preference.getPreference().getNotificationLink();
				String prefNotificationWord = preference.getPreference().getNotificationWord();
				String prefNotificationPushword = preference.getPreference().getNotificationPushword();

				if (prefNotificationWord == null) {
					prefNotificationWord = "";
				}

				if (prefNotificationPushword == null) {
					prefNotificationPushword = "";
				}

				if (notificationLink == null) {
					notificationLink = "";
				}

				UserPreferencesManager.getInstance().setNotificationVersion(notificationVersion);

				// Truncates toward zero, so "7.9" becomes 7. A null or non-numeric day throws here
				// and is not caught in this method.
				UserPreferencesManager.getInstance().setNotificationDay(Float.valueOf(notificationDay).intValue());

				UserPreferencesManager.getInstance().setNotificationLink(notificationLink);

				UserPreferencesManager.getInstance().setPrefNotificationWord(prefNotificationWord);
				UserPreferencesManager.getInstance().setPrefNotificationPushword(prefNotificationPushword);
			}

			// notification dialog
			String noti_dia_version = preference.getPreference().getNoti_dia_version();
			if (noti_dia_version != null && noti_dia_version.length() > 0) {
				String oldNoti_dia_version = UserPreferencesManager.getInstance().getNotificationDiaVersion();
				// Display flags are reset only when an earlier non-empty version was stored and
				// differs ignoring case; the first version ever received leaves them as they are.
				if (oldNoti_dia_version != null && oldNoti_dia_version.length() > 0) {
					if (!noti_dia_version.equalsIgnoreCase(oldNoti_dia_version)) {
						UserPreferencesManager.getInstance().setNotificationDiaIsShowDialog(false);
						UserPreferencesManager.getInstance().setNotificationDiaIsNotified(false);
					}
				}

				long noti_dia_starttime = preference.getPreference().getNoti_dia_starttime();
				long noti_dia_endtime = preference.getPreference().getNoti_dia_endtime();
				String noti_dia_pushtitle = preference.getPreference().getNoti_dia_pushtitle();
				String noti_dia_pushnote = preference.getPreference().getNoti_dia_pushnote();
				int noti_dia_pushclick = preference.getPreference().getNoti_dia_pushclick();
				String noti_dia_dialog_note_user = preference.getPreference().getNoti_dia_dialog_note_user();
				String noti_dia_dialog_note_guest = preference.getPreference().getNoti_dia_dialog_note_guest();
				int noti_dia_dialog_click = preference.getPreference().getNoti_dia_dialog_click();
				int noti_dia_mission_click = preference.getPreference().getNoti_dia_mission_click();
				String noti_dia_dialog_note_login = preference.getPreference().getNoti_dia_dialog_note_login();
				String noti_dia_dialog_url = preference.getPreference().getNoti_dia_dialog_url();
				int dlHistorySize = preference.getPreference().getDlHistorySize();

				if (noti_dia_pushtitle == null) {
					noti_dia_pushtitle = "";
				}
				if (noti_dia_pushnote == null) {
					noti_dia_pushnote = "";
				}
				if (noti_dia_dialog_note_user == null) {
					noti_dia_dialog_note_user = "";
				}
				if (noti_dia_dialog_note_guest == null) {
					noti_dia_dialog_note_guest = "";
				}
				// A missing or non-positive size falls back to 6000. It is saved only when
				// noti_dia_version is non-empty, so otherwise the stored size is kept.
				if (dlHistorySize <= 0) {
					dlHistorySize = 6000;
				}

				UserPreferencesManager.getInstance().setNotificationDiaVersion(noti_dia_version);
				// Times and click codes are stored as their decimal strings, for example 1500
				// becomes "1500".
				UserPreferencesManager.getInstance().setNotificationDiaStartTime(noti_dia_starttime + "");
				UserPreferencesManager.getInstance().setNotificationDiaEndTime(noti_dia_endtime + "");
				UserPreferencesManager.getInstance().setNotificationDiaPushTitle(noti_dia_pushtitle);
				UserPreferencesManager.getInstance().setNotificationDiaPushNote(noti_dia_pushnote);
				UserPreferencesManager.getInstance().setNotificationDiaPushClick(noti_dia_pushclick + "");
				UserPreferencesManager.getInstance().setNotificationDiaDialogNoteForUser(noti_dia_dialog_note_user);
				UserPreferencesManager.getInstance().setNotificationDiaDialogNoteForGuest(noti_dia_dialog_note_guest);
				UserPreferencesManager.getInstance().setNotificationDiaDialogClick(noti_dia_dialog_click + "");
				UserPreferencesManager.getInstance().setNotificationDiaMissionClick(noti_dia_mission_click + "");
				UserPreferencesManager.getInstance().setNotificationDiaDialogNoteLogin(noti_dia_dialog_note_login);
				UserPreferencesManager.getInstance().setNotificationDiaDialogUrl(noti_dia_dialog_url);
				UserPreferencesManager.getInstance().setDlHistorySize(dlHistorySize);
			}
			// demoVideoURL
			UserPreferencesManager.getInstance().saveDemoVideoUrl(introvid);

			String preStoreEntryURL = preference.getPreference().getStoreurl();
			if (preStoreEntryURL != null) {
				preStoreEntryURL = preStoreEntryURL.trim();
				if (preStoreEntryURL.length() > 0 && preStoreEntryURL.startsWith("http")) {
					UserPreferencesManager.getInstance().setStoreEntryUrl(preStoreEntryURL);
				} else {
					UserPreferencesManager.getInstance().setStoreEntryUrl("");
				}
			}

			// save saleurl
			String saleurl = preference.getPreference().getSaleurl();
			if (saleurl != null) {
				saleurl = saleurl.trim();
				if (saleurl.length() > 0 && saleurl.startsWith("http")) {
					UserPreferencesManager.getInstance().setSaleEntryUrl(saleurl);
				} else {
					UserPreferencesManager.getInstance().setSaleEntryUrl("");
				}
			}

			// save devicelimiturl
			String devicelimiturl = preference.getPreference().getDevicelimiturl();
			if (devicelimiturl != null) {
				devicelimiturl = devicelimiturl.trim();
				if (devicelimiturl.length() > 0 && devicelimiturl.startsWith("http")) {
					UserPreferencesManager.getInstance().setDeviceLimitUrl(devicelimiturl);
				} else {
					UserPreferencesManager.getInstance().setDeviceLimitUrl("");
				}
			}

			String faqUrl = preference.getPreference().getFaqUrl();
			if (faqUrl != null) {
				faqUrl = faqUrl.trim();
				if (faqUrl.length() > 0 && faqUrl.startsWith("http")) {
					UserPreferencesManager.getInstance().setFaqUrl(faqUrl);
				} else {
					UserPreferencesManager.getInstance().setFaqUrl("");
				}
			}

			// save searchurl
			String searchurl = preference.getPreference().getSearchurl();
			if (searchurl != null) {
				searchurl = searchurl.trim();
				if (searchurl.length() > 0 && searchurl.startsWith("http")) {
					UserPreferencesManager.getInstance().setSearchUrl(searchurl);
				} else {
					UserPreferencesManager.getInstance().setSearchUrl("");
				}
			}

			// save termsurl
			String termsurl = preference.getPreference().getTermsurl();
			if (termsurl != null) {
				termsurl = termsurl.trim();
				if (termsurl.length() > 0 && termsurl.startsWith("http")) {
					UserPreferencesManager.getInstance().setTermsUrl(termsurl);
				} else {
					UserPreferencesManager.getInstance().setTermsUrl("");
				}
			}
			PersonalLogic.getInstance().setMinimalVersion(minimalVersion);
			PersonalLogic.getInstance().setLatestVersion(latestVersion);
			PersonalLogic.getInstance().setUniversalMiMa(universalMiMa);
			BookShelfLogic.getInstance().setTTSFunction(tts);
			

			// guide book
			String arBookList = preference.getPreference().getArBookList();
			// The new list is stored before the fetch, and the fetch runs only when the list
			// changed, so an unchanged list is never refetched. "ar_book_list" goes in the account
			// position in place of a user email.
			if (arBookList != null && !arBookList.equals(UserPreferencesManager.getInstance().getPrefArBookList())) {
				UserPreferencesManager.getInstance().setPrefArBookList(arBookList);
				String userEmail = "ar_book_list";
				getInstance().getSingleBookV5(userEmail, arBookList);
			}

			int privacyDeclarant = preference.getPreference().getPrivacyDeclarant();
			UserPreferencesManager.getInstance().setPrivacyDeclarant(privacyDeclarant);
			
			String settingCompanyName = preference.getPreference().getSettingCompanyName();
			UserPreferencesManager.getInstance().setSettingCompanyName(settingCompanyName);
		} else {
			LogUtil.v(LOGTAG, "ReturnCode:" + preference.getReturnCode());
		}
	}

	public void syncPisReadingReport() {
		// call server
		String userEmail = SystemManager.getInstance().getCurrentUser();
		Object[] values = { userEmail };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PIS_READING, values);

	}

	public void couponTicket(int type, String code) {
		// call server
		String userEmail = SystemManager.getInstance().getCurrentUser();
		String sessionId = UserPreferencesManager.getInstance().getSessionId();
		// type goes into the values array as an Integer, after the email and session id.
		Object[] values = { userEmail, sessionId, type, code };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_COUPON_TICKET, values);

	}

	public void uploadGCMToken() {
		String token = UserPreferencesManager.getInstance().getGCMToken();
		String tpa = SystemManager.getInstance().getCurrentUserTPA() + UserPreferencesManager.getInstance().getEmail();
		String sessionId = UserPreferencesManager.getInstance().getSessionId();
		String register_id = getLoginDeviceParam();
		// A null token throws here instead of logging. The request is built on the calling thread,
		// so token, tpa, session and device values are fixed at call time.
		if (!token.isEmpty()) {
			long seq = Request.generateRequestId(UploadGCMTokenRequest.class, true);
			// send the token to the server on a background thread
			final UploadGCMTokenRequest request = new UploadGCMTokenRequest(seq, sessionId, token, tpa, register_id);
			// Sent on a new thread so the HTTP call does not block the caller. A failure is only
			// printed, and nothing is retried.
			new Thread(() -> {
				try {
					request.executeHttp();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		} else {
			LogUtil.w(LOGTAG, "GCM Token is empty !");
		}
	}

	public void syncSelectionRecommendArticle(
			int pageNumber, int pageSize,
			boolean firstTime, String recommendTypeName) {
		// call server
		String userEmail = SystemManager.getInstance().getCurrentUser();
		String token = UserPreferencesManager.getInstance().getSessionId();
		Object[] values =
				{ token, getInstance().getLoginDeviceParam(),
						userEmail,
						pageNumber, pageSize,
						firstTime, recommendTypeName};
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE, values);

	}

	/** 快速連結 Banner 區 **/
	 public void syncBannerArticlePackage(String packageId) {
		 Object[] values = { SystemManager.getInstance().getCurrentUser(), packageId };
		 HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BANNER_ARTICLE_PACKAGE_V5, values);
	 }

	public void syncSelectionSingleArticle(String articleId) {
		// call server
		String userEmail = SystemManager.getInstance().getCurrentUser();
		String token = UserPreferencesManager.getInstance().getSessionId();
		Object[] values = { token, articleId, userEmail, getInstance().getLoginDeviceParam() };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_SINGLE_ARTICLE, values);

	}

	public void syncSelectionSingleArticleRecommend(String articleId) {
		// call server
		String userEmail = SystemManager.getInstance().getCurrentUser();
		String token = UserPreferencesManager.getInstance().getSessionId();
		Object[] values = { token, articleId, userEmail, getInstance().getLoginDeviceParam() };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_SINGLE_ARTICLE_RECOMMEND, values);

	}

	public void syncSelectionLastest(String channelId, String article_id) {
		// call server
		String userEmail = SystemManager.getInstance().getCurrentUser();
		String token = UserPreferencesManager.getInstance().getSessionId();
		// Here the email comes before the session token, the reverse of most requests in this
		// class.
		Object[] values = { userEmail, token, channelId, article_id };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SELECTION_LASTEST, values);

	}
	
	public long syncSelectionRecommendArticleTypes(){
		String token = UserPreferencesManager.getInstance().getSessionId();
		Object[] values = { token };
		// Returns the id given by addRequestTask so the caller can match the response.
		long id = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_ARTICLE_TYPE, values);
		return id;
	}
	
	public void sendVisitWebSite(String url) {
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_VISIT_WEB_SITE, url);
	}

	public void syncWebArticles(String channelId) {
        // Starts from endIndex 0.
        syncWebArticles(0, channelId);
    }
	
	public void syncWebArticles(int endIndex, String channelId) {
		String email = SystemManager.getInstance().getCurrentUser();
		String token = UserPreferencesManager.getInstance().getSessionId();
		Object[] values = { token, email, endIndex, channelId };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE, values);
	}

	public void syncArticleInterAction(String source, String articleId, int start, int limit) {
		String email = SystemManager.getInstance().getCurrentUser();
		// start and limit are sent as strings.
		Object[] values = { email, source, articleId, "" + start, "" + limit };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_INTERACTION, values);
	}

	public void syncWebArticleTypes() {
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_TYPES);
	}

	public void getWebArticleInteraction(String articleId) {
		// 0 and 0 are passed as start and limit.
		syncArticleInterAction("rss", articleId, 0, 0);
	}
	public void getVipArticleInteraction(String articleId) {
		syncArticleInterAction("vip", articleId, 0, 0);
	}

	public void postArticleInterAction(String source, String articleId, String actionId) {
		String email = SystemManager.getInstance().getCurrentUser();
		Object[] values = { email, source, articleId, actionId };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.POST_WEB_ARTICLE_INTERACTION, values);
	}

	public void likeWebArticle(String articleId) {
		postArticleInterAction("rss", articleId, "like");
	}

	public void laterWebArticle(String articleId) {
		postArticleInterAction("rss", articleId, "later");
	}

	public void readedWebArticle(String articleId) {
		postArticleInterAction("rss", articleId, "read");
	}
	
	public void likeVipArticle(String articleId) {
		postArticleInterAction("vip", articleId, "like");
	}

	public void laterVipArticle(String articleId) {
		postArticleInterAction("vip", articleId, "later");
	}

	public void readedVipArticle(String articleId) {
		postArticleInterAction("vip", articleId, "read");
	}

	public void deleteArticleInterAction(String source, String articleId, String actionId) {
		String email = SystemManager.getInstance().getCurrentUser();
		Object[] values = { email, source, articleId, actionId };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_WEB_ARTICLE_INTERACTION, values);
	}

	public void unLikeWebArticle(String articleId) {
		deleteArticleInterAction("rss", articleId, "like");
	}

	public void unLaterWebArticle(String articleId) {
		deleteArticleInterAction("rss", articleId, "later");
	}
	
	public void unLikeVipArticle(String articleId) {
		deleteArticleInterAction("vip", articleId, "like");
	}

	public void unLaterVipArticle(String articleId) {
		deleteArticleInterAction("vip", articleId, "later");
	}
	
	public void syncWebArticleContent(String articleId) {
		String email = SystemManager.getInstance().getCurrentUser();
		String token = UserPreferencesManager.getInstance().getSessionId();
		Object[] values = { token, email, articleId };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WEB_ARTICLE_CONTENT, values);
	}
	
	public void syncSendErrorBackToServer(String file, String functionName, int Line, int err_status, String err_remark) {
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_ERROR_BACK_TO_SERVER, file, functionName, Line, err_status, err_remark);
	}
	
	public void unCollectArticles(String userEmail, String articleId) {
		Object[] values = { SystemManager.getInstance().getCurrentUser(), userEmail, articleId };
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.UNCOLLECT_ARTICLES, values);
	}
	public void parseArticleInterAction(ServerArticleInteractionList result, String source, String articleId) {
		insertArticleInterAction(result, source, articleId);
	}

	private void insertArticleInterAction(ServerArticleInteractionList result, String source, String articleId) {
		if (result != null) {
			result.getList();
		}
	}

	public void parseDeleteCollectArticles(String remark, String dirtyungradeBookList, String dirtyBookList, boolean isUnCollectError) {
		ArrayList<String> books = new ArrayList<String>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		String dirtyBookListArray[];
		
		// Each list must be non-null. Empty entries are skipped, so "a,,b" yields a and b. books
		// and types stay parallel: ungrade entries get type 1 and dirty entries type 2, and
		// ungrade entries come first.
		if (!"".equals(dirtyungradeBookList)) {
			dirtyBookListArray = dirtyungradeBookList.split(",");
			for (int i=0; i<dirtyBookListArray.length; i++) {
				if (!"".equals(dirtyBookListArray[i])) {
					books.add(dirtyBookListArray[i]);
					types.add(1);
				}
			}
		}
		
		if (!"".equals(dirtyBookList)) {
			dirtyBookListArray = dirtyBookList.split(",");
			for (int i=0; i<dirtyBookListArray.length; i++) {
				if (!"".equals(dirtyBookListArray[i])) {
					books.add(dirtyBookListArray[i]);
					types.add(2);
				}
			}
		}

		
		
		// Picks the success or error cleanup path for the same book and type lists.
		if (!isUnCollectError) {
			CollectArticleLogic.getInstance().deleteCollerctArticleFileForResponse(remark, books, types);
		} else {
			CollectArticleLogic.getInstance().deleteCollerctArticleFileErrorForResponse(remark, books, types);
		}
	}

	public void parseArticleInterActionCount(ServerArticleInteractionList.ServerArticleInteractionCount result, String source, String articleId, String actionId, String callBackKey, Object callBackValue) {
		insertArticleInterActionCount(result, source, articleId, actionId, callBackKey, callBackValue);
	}

	public void getUserRentHistory(String type) {
		//加入 request 開始逐一執行
		String userName = SystemManager.getInstance().getCurrentUser();
		String otp = UserPreferencesManager.getInstance().getSessionId();
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_RENT_HISTOY, new Object[]{otp, userName, type});
	}

	public long sessionKey2OTP() {
		Object[] args = new Object[1];
		args[0] = UserPreferencesManager.getInstance().getSessionId();
		return  HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SESSION_KEY_2_OTP, args);
	}

	public long OTP2sessionKey(String OTP) {
		// The device type is "gpad" on tablets and "gphone" otherwise.
		String device = SystemManager.getInstance().isPad() ? "gpad" : "gphone";
		String IMEI = SystemManager.getInstance().getIMEI();
		String brand = SystemManager.getInstance().getBrand();
		String model = SystemManager.getInstance().getModel();
		String osver = SystemManager.getInstance().getOSVersion();
		// Spaces become underscores in these values, so a model "Galaxy S4" is sent as
		// "Galaxy_S4".
		brand = brand.replace(" ", "_");
		model = model.replace(" ", "_");
		osver = osver.replace(" ", "_");
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.OTP_2_SESSION_KEY, new Object[]{OTP, device, IMEI, brand, model, osver});
	}
	
	public long pisPostUserUpgrade(String licenseNumber) {
		Object[] args = new Object[2];
		args[0] = SystemManager.getInstance().getCurrentUser();
		args[1] = licenseNumber;
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.PIS_POST_USER_UPGRADE, args);		
	}

	public void deleteAllSeriesCount(String userName) {
		BookDBManager.getInst().deleteAllSeriesCount(userName);
	}
	public void insertOrUpdateSeriesCount() {
		ArrayList<SeriesCount> seriesCountList = new ArrayList<SeriesCount>();
		String userName = SystemManager.getInstance().getCurrentUser();
		Cursor seriesCountCursor = BookDBManager.getInst().getSeriesCountFromCloud(userName);
		// A null cursor still leads to an update with an empty list.
		if (seriesCountCursor != null) {
			if(seriesCountCursor.moveToFirst()) {
				do {
					SeriesCount seriesCount = new SeriesCount();
                    seriesCount.setUserId(userName);
                    // getColumnIndexOrThrow throws if the cloud query lacks "seriesNumber" or
                    // "bookVersion".
                    seriesCount.setSeriesCount(seriesCountCursor.getInt(seriesCountCursor
                            .getColumnIndexOrThrow("seriesNumber")));
                    seriesCount.setBookVersion(seriesCountCursor.getString(seriesCountCursor
                            .getColumnIndexOrThrow("bookVersion")));
                    seriesCountList.add(seriesCount);
				} while(seriesCountCursor.moveToNext());
			}
			seriesCountCursor.close();
		}
		
		BookDBManager.getInst().insertOrUpdateSeriesCount(seriesCountList);
	}	
	
	/**
	 * Synchronized so two syncs cannot interleave their insert and delete passes, each with its
	 * own start timestamp, and prune each other's rows. Only result code "0" is written; any other
	 * code only logs.
	 */
	public synchronized void parsePkgCategory(ServerPkgCategory serverPkgCategory, String userId) {
		if (serverPkgCategory.getResultCode().equals("0")) {
			insertPkgCategory(serverPkgCategory, userId);
		} else {
			SystemManager.dbgLog(LOGTAG, "parsePkgCategory result code error:" + serverPkgCategory.getResultCode());
		}
	}
	private void insertPkgCategory(ServerPkgCategory serverPkgCategory, String userId) {
		if (serverPkgCategory == null) {
			return;
		}
		
		// One timestamp is stamped on every row written in this pass and later used in the delete
		// filter, so it must be taken once and reused rather than re-read.
		long start = System.currentTimeMillis();
		ArrayList<String> pkgIds = new ArrayList<String>();
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		
		boolean hasRecentBuy = false;
		
		//fill in packages
		if (serverPkgCategory.getPkg() != null && serverPkgCategory.getPkg().size() > 0) {
			for (Map.Entry<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkgEntry : serverPkgCategory.getPkg().entrySet()) {
				String packageId = pkgEntry.getKey();
				
				//個人分類批次新增時，只寫進 PKG_10001
				if (packageId.toLowerCase().contains("pkg_10001_")) {
					packageId = "PKG_10001";
				}
				
				if (!pkgIds.contains(packageId)) {
					pkgIds.add(packageId);
				}
				
				Map<String, ServerPkgCategory.ServerPkgCategoryObj> categoryMap = pkgEntry.getValue();
				for (Map.Entry<String, ServerPkgCategory.ServerPkgCategoryObj> entry : categoryMap.entrySet()) {
					String categoryId = entry.getKey();
					ServerPkgCategory.ServerPkgCategoryObj category = entry.getValue();
					
					ContentValues value = new ContentValues();
					value.put("customCategoryId", categoryId);
					value.put("name", category.name);
					value.put("rank", category.id);
					value.put("userId", userId);
					value.put("packageId", packageId);
					value.put("categorySourceType", "1");//1:方案 2:自訂
					value.put("lastModifiedTime", start);
					
					//非客製且無法辨別(還未出現的情況)，一律假設是一般分類
					if (categoryId.charAt(1) == '0') {//一般
						value.put("categoryType", 0);
					} else if (categoryId.charAt(1) == '2') {//嗨選
						value.put("categoryType", 2);
					} else if ("150000".equals(categoryId)) {
						value.put("categoryType", 1);
					} else if ("130000".equals(categoryId)) {
						value.put("categoryType", 2);
					} else {//(自訂版)沒有特殊分類時
						value.put("categoryType", 1);
					}
					
					
					contentValues.add(value);
				}
			}
		}
		
		//fill in user book
		if (serverPkgCategory.getUserBook() != null && serverPkgCategory.getUserBook().size() > 0) {
			for (Map.Entry<String, ServerPkgCategory.ServerPkgCategoryObj> entry : serverPkgCategory.getUserBook().entrySet()) {
				String categoryId = entry.getKey();
				
				ServerPkgCategory.ServerPkgCategoryObj category = entry.getValue();
				// "999999" in the user books marks the recent-buy category. The flag is still
				// stored as false when user books are null or empty.
				if (categoryId.equalsIgnoreCase("999999")) {
					hasRecentBuy = true;
				}
				
				ContentValues value = new ContentValues();
				value.put("customCategoryId", categoryId);
				value.put("name", category.name);
				value.put("rank", category.id);
				value.put("userId", userId);
				value.put("packageId", "-1");//自訂分類揀為-1
				value.put("categorySourceType", "2");//1:方案  2:自訂
				value.put("lastModifiedTime", start);
				
				// Unlike package categories, a custom id with '0' in the second place is not
				// mapped to type 0 and falls through to type 1.
				if (categoryId.charAt(1) == '2') {//嗨選
					value.put("categoryType", 2);
				} else if ("150000".equals(categoryId)) {
					value.put("categoryType", 1);
				} else if ("130000".equals(categoryId)) {
					value.put("categoryType", 2);
				} else {
					value.put("categoryType", 1);
				}
				contentValues.add(value);
			}
		}
		UserPreferencesManager.getInstance().setCategoryRecentBuyAvailable(userId, hasRecentBuy);
		
	
		//add item "unknow" to delete package which is not included in server
		pkgIds.add("-1");
		//update pkg_category table
		ContentValues[] valuesArray = new ContentValues[contentValues.size()];
		// Inserting must happen before the delete loop: the delete keeps only rows whose
		// lastModifiedTime equals start, so reversing them would remove the fresh rows too.
		if (contentValues.size() > 0) {
			contentValues.toArray(valuesArray);
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PkgCategory, valuesArray);
		}
		//delete old items in package table
		for (final String pid : pkgIds) {
			String[] selectionArgs = new String[] {
					pid,
					userId,
					start + ""
			};
			cxt.getContentResolver().delete(BookDBProvider.URI_CustomCategories,
					"packageId = ? AND userId = ? AND lastModifiedTime <> ? ",
					selectionArgs);
		}
		//同步Bookshelf（user篩選的包括方案、自訂用戶的包）
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
		
		SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + (System.currentTimeMillis() - start) + "ms");
	}
	
	
	public void getBookListByISBNV5(String userOtp, String isbn, String nType) {
		getBookListV5(userOtp, "", isbn, nType, false);
	}
	
	public void getBookListV5(String userOtp, String cIdEx, String nType) {
		getBookListV5(userOtp, cIdEx, "", nType, false);
	}
	
	public void getBookListV5(String userOtp, String cIdEx, String isbn, String nType, boolean pullFromCloudEx) {
		String usr = SystemManager.getInstance().getCurrentUser();
		String otp = UserPreferencesManager.getInstance().getSessionId();
		// Extra category ids skip the last-update lookup but are still requested below.
		if (!BookLogic.isExtraCategoryId(cIdEx)) {
			PersonalLogic.getInstance().getBookListLastUpdate(usr, userOtp, cIdEx);
		}
		
		//加入 request 開始逐一執行
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_LIST_V5, new Object[]{usr, otp, userOtp, cIdEx, isbn, pullFromCloudEx ? "-1" : "0", nType});
	}
	
	//個人化服務 - 取得使用者最近購買的 API
	public void getBuyRecommendV5() {
		//加入 request 開始逐一執行
		String otp = UserPreferencesManager.getInstance().getSessionId();
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_USER_BUY_RECOMMEND_V5, new Object[]{otp});
	}
	
	//書籍內容服務 - 相關推薦書籍的 API
	public void getSuggestBooks(String bookISBN, String action) {
		String usr = SystemManager.getInstance().getCurrentUser();
		String otp = UserPreferencesManager.getInstance().getSessionId();	
		
		//加入 request 開始逐一執行
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SUGGEST_BOOKS_V5, new Object[]{otp, usr, bookISBN, action});
	}
	
	//取得推薦書籍
	public void getRecommendBookV5() {
		String otp = UserPreferencesManager.getInstance().getSessionId();
		String clientId = SystemManager.getInstance().getCurrentUser();	
		String deviceType = getInstance().getLoginDeviceParam();
		
		//加入 request 開始逐一執行
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMEND_BOOK, new Object[]{otp, clientId, deviceType});
	}
	
	//同步取得「單一書籍」資訊（get_single）
	public boolean getSingleBookNow(final String bookID, List<String> needUpdates) {
		String userId = SystemManager.getInstance().getCurrentUser();
		String otp = UserPreferencesManager.getInstance().getSessionId();
		boolean periodType = "0".equalsIgnoreCase("0");
		String needUpdatesStr = "";// 1,2,3
		// Joins the list with commas, so ["1","2","3"] gives "1,2,3" and an empty list gives "". A
		// null list throws.
		for (String tmp: needUpdates) {
			needUpdatesStr += tmp + ",";
		}
		if (needUpdatesStr.endsWith(",")) {
			needUpdatesStr = needUpdatesStr.substring(0, needUpdatesStr.length() - 1);
		}
		long queryID = Request.generateRequestId(GetSingleBookRequestV5.class, true);
		GetSingleBookRequestV5 request = new GetSingleBookRequestV5(queryID, userId, otp, bookID, needUpdatesStr, periodType);
		boolean doNext = false;
		// The request runs on the calling thread. Any exception is printed and reported as false,
		// the same result as an unsuccessful request.
		try {
			doNext = request.executeHttp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doNext;
	}
	
	//加入取得單一書籍的 request
	public long getSingleBookV5(final String cIdEx, List<String> needUpdates) {
		String usr = SystemManager.getInstance().getCurrentUser();
		String otp = UserPreferencesManager.getInstance().getSessionId();
		String orderType = "0";

		String book_id_list = "";
		for (String tmp: needUpdates) {
			book_id_list +=  tmp + ",";
		}

		if (book_id_list.endsWith(",")) {
			book_id_list = book_id_list.substring(0, book_id_list.length() - 1);
		}

		//加入 request 開始逐一執行
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SINGLE_BOOK_V5, new Object[]{usr, otp, cIdEx, book_id_list, orderType});
	}
	
	//加入取得單一書籍的 request
	public long getSingleBookV5(String cIdEx, String needUpdates) {
		String usr = SystemManager.getInstance().getCurrentUser();
		String otp = UserPreferencesManager.getInstance().getSessionId();
		String bookISBN = cIdEx;
		String book_id_list = needUpdates;
		String orderType = "0";

		//加入 request 開始逐一執行
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SINGLE_BOOK_V5, new Object[]{usr, otp, bookISBN, book_id_list, orderType});
	}
	public void parseBookListV5(String userOtp, List<ServerBook> result) throws Exception {
		// Only null is rejected. An empty list is passed on to insertion.
		if (result == null) {
			throw new Exception("parseBookListV5 result code error");
		}
		insertBookListV5(result, userOtp);
	}

	private void insertArticleInterActionCount(ServerArticleInteractionList.ServerArticleInteractionCount inter,
			String articleOwnerType, String articleId, String feedSource, String interActionType, Object request) {
		if (inter == null) {
			return;
		}
		
		// Feed sources other than "vip" and "rss" change nothing.
		if ("vip".equals(feedSource)) {
			//update entry values
			BookDBManager.getInst().updateVIPArticlesCountState(articleOwnerType, articleId, inter.likeCount, inter.readCount, inter.laterCount);
			
			// A read mark is only ever set, on a post request. There is no delete path for it.
			if ("read".equals(interActionType)) {
				if (request instanceof PostArticlesInteractionRequest) {
					//update vip article table
					BookDBManager.getInst().updateVIPArticleReadState(articleOwnerType, articleId);
				}
			} else if ("like".equals(interActionType)) {
				if (request instanceof PostArticlesInteractionRequest) {
					//update vip article table
					BookDBManager.getInst().updateVIPArticleLikeState(articleOwnerType, articleId);
				} else if (request instanceof DeleteArticlesInteractionRequest) {
					//update vip article table
					BookDBManager.getInst().removeVIPArticleLikeState(articleOwnerType, articleId);
				}
			} else if ("later".equals(interActionType)) {
				if (request instanceof PostArticlesInteractionRequest) {
					//update vip article table
					BookDBManager.getInst().updateVIPArticleCollectState(articleOwnerType, articleId);
				} else if (request instanceof DeleteArticlesInteractionRequest) {
				}
			}
		} else if ("rss".equals(feedSource)) {
			//update entry values
			BookDBManager.getInst().updateWebArticlesCountState(articleOwnerType, articleId, inter.likeCount, inter.readCount, inter.laterCount);
			if ("read".equals(interActionType)) {
				if (request instanceof PostArticlesInteractionRequest) {
					//update web article table
					BookDBManager.getInst().updateWebArticleReadState(articleOwnerType, articleId);
				}
			} else if ("like".equals(interActionType)) {
				if (request instanceof PostArticlesInteractionRequest) {
					//update web article table
					BookDBManager.getInst().updateWebArticleLikeState(articleOwnerType, articleId);
				} else if (request instanceof DeleteArticlesInteractionRequest) {
					//update web article table
					BookDBManager.getInst().removeWebArticleLikeState(articleOwnerType, articleId);
				}
			} else if ("later".equals(interActionType)) {
				if (request instanceof PostArticlesInteractionRequest) {
					//update web article table
					BookDBManager.getInst().updateWebArticleCollectState(articleOwnerType, articleId);
				} else if (request instanceof DeleteArticlesInteractionRequest) {
				}
			}
		}
	}

    /**
     * Turns a server book list into three row sets (book, user-book link, user-book detail),
     * writes them in one call and then notifies observers. It is synchronized, so two syncs on the
     * same instance never interleave their writes.
     */
    private synchronized void insertBookListV5(List<ServerBook> books, String userId) {
        System.currentTimeMillis();
        HashMap<String, ContentValues> bookHashMap = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> userBooksHashMap = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> userBookDetailHashMap = new HashMap<String, ContentValues>();

        // Modification time in seconds
        String modifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        if (books != null && books.size() > 0) {

            if (books != null && books.size() > 0) {
                for (ServerBook book : books) {

                    // A book with both package ids and package extras gets one detail row per
                    // package. Any other book gets a single detail row keyed with "general" (see
                    // the else branch).
                    if ( book.book_pkg_id!=null && book.book_pkg_ex!=null ) {
                        ContentValues values = new ContentValues();

                        values.put("allformat", book.allformat);
                        values.put("bookAuthor", book.book_author);
                        values.put("bookCoverGiantURL", book.book_cover_giant);
                        values.put("bookCoverHugeURL", book.book_cover_huge);
                        values.put("bookCoverLargeURL", book.book_cover_large);
                        values.put("bookCoverURL", book.book_cover);
                        values.put("bookCP", book.book_cp);
                        values.put("bookId", book.book_id);
                        values.put("categoryId", book.getBook_category());
                        values.put("bookMd5", book.book_md5);

                        values.put("ISBNId", book.book_ISBN);
                        values.put("ISBNName", book.book_isbn_name);

                        values.put("bookName", book.book_name);
                        values.put("format", book.format);
                        values.put("fileSize", book.filesize);
                        // A missing TTS flag is stored as "2" and a missing special_reader as "0",
                        // so these columns always get a value.
                        String tmp = (book.ttsflag != null) ? book.ttsflag : "2";
                        values.put("ttsflag", tmp);
                        tmp = (book.special_reader != null) ? book.special_reader : "0";
                        values.put("special_reader", tmp);
                        values.put("bookNamePinyin",book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin",book.book_author_pinyin);
                        values.put("bookCPPinyin",book.book_cp_pinyin);

                        // A missing, empty or literal "null" version falls back to the book id, so
                        // the value is never ISBN plus "null". For example, ISBN "X1" with id "42"
                        // gives "X142".
                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }

                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        // Only the exact string "1" marks a book as multimedia. Null or any other
                        // value stores 0.
                        values.put("multiMedia", (book.multimedia==null || !book.multimedia.equals("1")) ? 0 : 1);

                        // Extra category is left empty
                        values.put("extraCategoryId", "");

                       // Rows are keyed by book id, so a book id repeated in the list keeps only
                       // its last entry.
                       bookHashMap.put(book.book_id, values);

                        values = new ContentValues();
                        // The link key joins user and book with "_", e.g. user "u1" and book "42"
                        // give "u1_42". Detail rows reuse the same key.
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        userBooksHashMap.put(book.book_id, values);

                        List<ServerBook.PkgEx> bookPkgExs = book.getBook_pkg_ex();

                        // When package extras exist, each detail row takes its start and end time
                        // from its own extra. Otherwise every package id shares the book-level
                        // start and end times.
                        if (bookPkgExs != null) {
                            for (int i=0; i<bookPkgExs.size(); i++) {
                                ServerBook.PkgEx pkgEx = bookPkgExs.get(i);
                                String packageId = pkgEx.id;
                                // Any id containing "pkg_10001_" in any letter case collapses to
                                // "PKG_10001", e.g. "Pkg_10001_A" becomes "PKG_10001".
                                if( packageId.toLowerCase().contains("pkg_10001_") ){
                                    packageId = "PKG_10001";
                                }
                                String orderTime = pkgEx.start_time;
                                String serverOrderTime = pkgEx.end_time;
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id );
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", orderTime);
                                values.put("unAvailableTime", serverOrderTime);

                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                // Package-backed rows use order type 1, while rows without
                                // packages use 0.
                                values.put("orderType", 1);

                                // The release time is stored only when it is exactly 10 characters
                                // long. Otherwise CPPublishTime is left out of the row.
                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());

                                values.put("modifiedTime", modifiedTime);
                                userBookDetailHashMap.put(book.book_id+"_"+pkgEx, values);
                            }
                        } else {
                            List<String> packages = book.getBook_pkg_id();
                            for (String packageId : packages) {
                                if( packageId.toLowerCase().contains("pkg_10001_") ){
                                    packageId = "PKG_10001";
                                }
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id );
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", book.getBook_start_time());
                                values.put("unAvailableTime", book.getBook_end_time());

                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                values.put("orderType", 1);

                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());

                                values.put("modifiedTime", modifiedTime);
                                // Ids that collapse to "PKG_10001" produce the same key here, so
                                // only the last of them is kept for this book.
                                userBookDetailHashMap.put(book.book_id+"_"+packageId, values);
                            }
                        }


                    } else{
                        ContentValues values = new ContentValues();

                        values.put("allformat", book.allformat);
                        values.put("bookAuthor", book.book_author);
                        values.put("bookCoverGiantURL", book.book_cover_giant);
                        values.put("bookCoverHugeURL", book.book_cover_huge);
                        values.put("bookCoverLargeURL", book.book_cover_large);
                        values.put("bookCoverURL", book.book_cover);
                        values.put("bookCP", book.book_cp);
                        values.put("bookId", book.book_id);
                        values.put("categoryId", book.getBook_category());
                        values.put("bookMd5", book.book_md5);

                        values.put("ISBNId", book.book_ISBN);
                        values.put("ISBNName", book.book_isbn_name);

                        values.put("bookName", book.book_name);
                        values.put("format", book.format);
                        values.put("fileSize", book.filesize);
                        String tmp = (book.ttsflag != null) ? book.ttsflag : "2";
                        values.put("ttsflag", tmp);
                        tmp = (book.special_reader != null) ? book.special_reader : "0";
                        values.put("special_reader", tmp);
                        values.put("bookNamePinyin",book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin",book.book_author_pinyin);
                        values.put("bookCPPinyin",book.book_cp_pinyin);

                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }

                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        values.put("multiMedia", (book.multimedia==null || !book.multimedia.equals("1")) ? 0 : 1);

                        // Extra category is left empty
                        values.put("extraCategoryId", "");

                        bookHashMap.put(book.book_id, values);

                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        userBooksHashMap.put(book.book_id, values);

                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id );
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("available", 1);
                        // In the row without packages, the publish time comes from the order time,
                        // not from a start time.
                        values.put("publishTime", book.getBook_orderTime_t());
                        values.put("unAvailableTime", book.getBook_end_time());

                        values.put("orderId", book.orderId);

                        // A null order time is stored as "-1"
                        if( JSONObject.NULL.equals(book.getBook_orderTime_t())){
                            values.put("orderTime", "-1");
                        } else {
                            values.put("orderTime", book.getBook_orderTime_t());
                        }
                        values.put("orderType", 0);

                        if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                            values.put("CPPublishTime", book.getBook_releaseTime_t());
                        }
                        // The raw order time is kept here even when orderTime above was replaced
                        // by "-1".
                        values.put("serverOrderTime", book.getBook_orderTime_t());

                        values.put("modifiedTime", modifiedTime);
                        // Books without packages are keyed with "general"
                        userBookDetailHashMap.put(book.book_id+"_"+"general", values);
                    }
                }
            }
        }

        // An empty or null list writes nothing, but the change notifications below still fire.
        if(bookHashMap.size() > 0) {
            insertBookListV5(bookHashMap, userBooksHashMap, userBookDetailHashMap);
        }
        // The maps are emptied once the write has been handed off.
        bookHashMap.clear();
        userBooksHashMap.clear();
        userBookDetailHashMap.clear();

        // Observers of these provider URIs are told to requery after every call, whether or not
        // rows were written.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
    }

    /**
     * Delegates a non-null list to the five-argument overload with null as its second argument. A
     * null list always ends in an exception.
     */
    public void parseBookListV5(String userId, ServerBookListV5 bookListV5, String seriesId, boolean updateAll)
            throws Exception {
        if (bookListV5 != null) {
            insertBookListV5(bookListV5, null, userId, seriesId, updateAll);
        } else {
            if (bookListV5 != null) {
                SystemManager.dbgLog(LOGTAG, "parseBookListV5 result code error:" + bookListV5.getResultCode());
            }

            // Reached only when bookListV5 is null, so the result-code log above never runs.
            throw new Exception("parseBookListV5 result code error");
        }
    }


    /**
     * Replaces the stored mission activities and awards of one user with the main and ending lists
     * from the server. One activity row is written per mission and one award row per award.
     */
    public void parseMissionActivity(final String userId, ServerMissionActivities missionActivities) {
        ActivityData activityData;

        ArrayList<ContentValues> missionActivityList = new ArrayList<ContentValues>();
        ArrayList<ContentValues> missionActivityAwardsList = new ArrayList<ContentValues>();
        ContentValues missionActivityValue;
        ContentValues awardValue;

        List<ActivityData> missionList = null;
        List<AwardData> awardList = null;

        long lastEndPriority = 0;
        // The read mission ids must be fetched before the deletes below, because those deletes
        // remove the only stored copy of each mission's read state. Without this order every
        // mission would come back unread.
        ArrayList<Integer> readList = BookDBManager.getInst().getMissionActivityReadMissionIds(userId);

        String[] selectionArgs = new String[] { userId };
        // Every existing mission and award row for this user is deleted, even when the server
        // returns no missions. An empty response therefore leaves the user with no rows.
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivity, "userId = ? ", selectionArgs);
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAwards, "userId = ? ", selectionArgs);

        // find main missions and ending missions
        for (int k = 0; k < 2; k++) {
            missionList = null;

            if (k == 0) { // main
                missionList = missionActivities.getData().getMain();
            }

            if (k == 1) { // ending
                missionList = missionActivities.getData().getCalculating();
            }

            // sort mission
            if (missionList != null) {
                Collections.sort(missionList, new Comparator<ActivityData>() {
                    public int compare(ActivityData o1, ActivityData o2) {
                        // This orders missions by descending priority. The end flag and the
                        // priority offset below both depend on this order.
                        return (int) (o2.getPriority() - o1.getPriority());
                    }
                });

                int listSize = missionList.size();
                if (listSize > 0) {

                    if (k == 1) {
                        // Both lists are sorted by descending priority, so the last element holds
                        // the lowest priority of the ending missions.
                        lastEndPriority = missionList.get(listSize - 1).getPriority();
                    }

                    for (int i = 0; i < listSize; i++) {
                        activityData = missionList.get(i);
                        missionActivityValue = new ContentValues();

                        missionActivityValue.put("userId", userId);
                        int missionID = activityData.getMission_id();
                        missionActivityValue.put("dataId", missionID);
                        missionActivityValue.put("name", activityData.getName());
                        missionActivityValue.put("title", activityData.getTitle());
                        missionActivityValue.put("type", activityData.getType());
                        missionActivityValue.put("start_time", activityData.getStart_time());
                        missionActivityValue.put("end_time", activityData.getEnd_time());
                        // Index 0 of the ending list is its highest-priority entry, because the
                        // list was just sorted descending. Only that entry gets 2; the other
                        // ending missions get 1.
                        missionActivityValue.put("end", k == 0 ? 0 : i == 0 ? 2 : 1); // main
                                                                                      // mission=0
                                                                                      // none
                                                                                      // end=1
                                                                                      // end=2
                        missionActivityValue.put("image_type", activityData.getImage_type());
                        missionActivityValue.put("image_pointer", activityData.getImage_pointer());

                        boolean isRead = false;
                        for (int q = 0; q < readList.size(); q++) {
                            int missionAPKID = readList.get(q);
                            if (missionID == missionAPKID) {
                                isRead = true;
                                // A matched id is removed so that it marks only one row as read.
                                // Main missions are processed before ending ones, so if a mission
                                // id appears in both lists, only its main row gets read = 1.
                                readList.remove(q);
                                break;
                            }
                        }
                        if (isRead == true) {
                            missionActivityValue.put("read", 1);
                        } else {
                            missionActivityValue.put("read", 0);
                        }

                        long priority = activityData.getPriority();
                        if (k == 0) {
                            missionActivityValue.put("priority", priority);
                        } else {
                            // Ending-mission priorities are stored relative to the lowest one, so
                            // the lowest becomes 0. For example, priorities 30, 20 and 12 are
                            // stored as 18, 8 and 0. Main missions keep their raw priority.
                            missionActivityValue.put("priority", priority - lastEndPriority);
                        }

                        String awardText = "";
                        awardList = activityData.getAwards();
                        int awardSize = awardList.size();
                        if (awardSize > 0) {

                            for (int j = 0; j < awardSize; j++) {
                                AwardData awardData = awardList.get(j);

                                awardValue = new ContentValues();
                                awardValue.put("userId", userId);
                                awardValue.put("dataId", activityData.getMission_id());
                                awardValue.put("type", awardData.getType());
                                awardValue.put("limitation", awardData.getLimitation());
                                awardValue.put("type_name", awardData.getType_name());
                                awardValue.put("points", awardData.getPoints());
                                missionActivityAwardsList.add(awardValue);  // save awards

                                String typeName;
                                // Type 1 is always labelled "Points", whatever its type_name
                                // holds. Other types use type_name when it is non-empty, or an
                                // empty label otherwise.
                                if (awardData.getType() == 1) {
                                    typeName = "Points";
                                } else if (awardData.getType_name() != null && awardData.getType_name().length() > 0) {
                                    typeName = awardData.getType_name();
                                } else {
                                    typeName = "";
                                }

                                awardText += StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2, awardData.getType() + "",
                                        awardData.getLimitation() + "", typeName, awardData.getPoints());
                            }

                            // A mission with no awards never has this column put, so its row is
                            // inserted without an awards value.
                            missionActivityValue.put("awards", awardText);
                        }

                        missionActivityList.add(missionActivityValue);
                    }
                }

            }
        }

        // bulk insert mission activities
        if (missionActivityList.size() > 0) {
            ContentValues[] array = new ContentValues[missionActivityList.size()];
            missionActivityList.toArray(array);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivity, array);
        }

        // bulk insert mission activities awards
        if (missionActivityAwardsList.size() > 0) {
            ContentValues[] array = new ContentValues[missionActivityAwardsList.size()];
            missionActivityAwardsList.toArray(array);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAwards, array);
        }

        missionActivityList.clear();
        missionActivityAwardsList.clear();
    }
    
    /**
     * Queues a banner request for the current user and returns the value from addRequestTask.
     */
    public long syncBannerInfoV5() {
        Object[] params = { SystemManager.getInstance().getCurrentUser(), getLoginDeviceParam(), };
        return HamiBookTaskLogic.getInstance().addRequestTask(
                RequestType.GET_BANNER_INFO, params);
    }
    
    public long syncUserDownloadRecordV5(String from, String to, String client) {
        // While the flag is true, no request is queued and -1 is returned. This method only sets
        // the flag and never clears it.
        if (!StaticResource.isDownloadHistoryUpdating.get()) {
            StaticResource.isDownloadHistoryUpdating.set(true);
            Object[] params = { UserPreferencesManager.getInstance().getSessionId(), from, to, client };
            return HamiBookTaskLogic.getInstance().addRequestTask(
                    RequestType.GET_USER_DOWNLOAD_RECORD_V5, params);
        }
        
        // -1 means no request was queued. Otherwise the caller gets the value returned by
        // addRequestTask.
        return -1;
    }

    // ///////////////////////////////////////////////////////////
    // Data Methods
    // ///////////////////////////////////////////////////////////


	private synchronized void insertBookListV5(ServerBookListV5 bookList, ServerSuggestBooks suggestBooks, String userId, final String catId, boolean isInsertBookInfo) {

        // Fills book detail, cloud book list and order rows from a server book list. The
        // suggested-books list is read only when the server book list or its list of books is
        // missing. The method is synchronized, so two calls on one instance cannot interleave
        // their extra-category clear and insert.
        String extraCategoryId = "";
        if(BookLogic.isExtraCategoryId(catId))
            extraCategoryId = catId;

        ContentValues bookDetailValue;
        ContentValues cloudBookListValue;
        ContentValues cloudOrderDetailValue;
		
		long startTime = System.currentTimeMillis();
        List<ServerBook> books;
        List<SuggestBook> suggestBookList;
		// Rows are keyed by book id, so a book id that appears twice keeps only its last entry.
		// Order rows are keyed by book id plus "_general" or plus a package id.
		HashMap<String, ContentValues> bookDetailMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudBookMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudOrderMap = new HashMap<String, ContentValues>();
        // Seconds since the epoch, computed once, so every order row written by this call shares
        // the same modifiedTime.
        String modifiedtime = System.currentTimeMillis()/1000+"";
        // book
        ServerBook book;
        PkgEx pkgex;
        // A book list whose list of books is non-null but empty still takes this branch. In that
        // case the suggested books are ignored and nothing is inserted.
        if (bookList != null && bookList.getBook_lists() != null) {
        	
        	books = bookList.getBook_lists();
            if (books != null && books.size() > 0) {

            for (int i = 0; i < books.size(); i++) {
                book = books.get(i);
                // Only books that carry both package fields get package-based order rows. All
                // other books fall to the else branch and get a single general order with
                // orderType 0.
                if (book.book_pkg_id != null && book.book_pkg_ex != null) {
                    bookDetailValue = new ContentValues();
                    bookDetailValue.put("allformat", book.allformat);
                    bookDetailValue.put("bookAuthor", book.book_author);
                    bookDetailValue.put("bookCoverGiantURL", book.book_cover_giant);
                    bookDetailValue.put("bookCoverHugeURL", book.book_cover_huge);
                    bookDetailValue.put("bookCoverLargeURL", book.book_cover_large);
                    bookDetailValue.put("bookCoverURL", book.book_cover);
                    bookDetailValue.put("bookCP", book.book_cp);
                    bookDetailValue.put("bookId", book.book_id);
                    bookDetailValue.put("categoryId", book.getBook_category());
                    bookDetailValue.put("bookMd5", book.book_md5);
                    bookDetailValue.put("ISBNId", book.book_ISBN);
                    bookDetailValue.put("ISBNName", book.book_isbn_name);
                    bookDetailValue.put("bookName", book.book_name);
                    bookDetailValue.put("format", book.format);
                    bookDetailValue.put("fileSize", book.filesize);
                    // A missing ttsflag defaults to "2" and a missing special_reader defaults to
                    // "0".
                    bookDetailValue.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
                    bookDetailValue.put("special_reader", book.special_reader != null ? book.special_reader : "0");
                    bookDetailValue.put("bookNamePinyin", book.book_product_name_pinyin);
                    bookDetailValue.put("bookAuthorPinyin", book.book_author_pinyin);
                    bookDetailValue.put("bookCPPinyin", book.book_cp_pinyin);
                    // An empty string or the literal text "null" counts as no version. For
                    // example, ISBN "X1" with version "3" gives "X13"; with no version and book id
                    // "77" it gives "X177".
                    if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_version);
                    } else {
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_id);
                    }

                    if(book.book_subcategory != null)
                        bookDetailValue.put("subCategoryId", book.book_subcategory);

                    // Only the exact string "1" counts as multimedia; null and every other value
                    // store 0.
                    bookDetailValue.put("multiMedia", book.multimedia != null && book.multimedia.equals("1") ? 1 : 0);
                    bookDetailValue.put("extraCategoryId", extraCategoryId);

                    bookDetailMap.put(book.book_id, bookDetailValue);

                    cloudBookListValue = new ContentValues();
                    cloudBookListValue.put("CBLId", userId + "_" + book.book_id);
	                cloudBookListValue.put("userId", userId);
	                cloudBookListValue.put("bookId", book.book_id);
                    cloudBookListValue.put("bookIsTrial", book.book_isTrial);
	                cloudBookListValue.put("rank", 0);
					cloudBookMap.put(book.book_id, cloudBookListValue);
					
					// A "books" package still yields one general order (orderType 0). Any other
					// package value yields one order per package (orderType 1).
					if(bookList.getPkg() != null && bookList.getPkg().equals("books")) {
	                		cloudOrderDetailValue = new ContentValues();
			                cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
			                cloudOrderDetailValue.put("userId", userId);
			                cloudOrderDetailValue.put("bookId", book.book_id);
			                cloudOrderDetailValue.put("available", 1);
	                        cloudOrderDetailValue.put("publishTime", book.getBook_orderTime_t());
	                        cloudOrderDetailValue.put("unAvailableTime", book.getBook_end_time());
                            cloudOrderDetailValue.put("orderId", book.orderId);

                            // Only a release time exactly 10 characters long is stored. Any other
                            // value leaves CPPublishTime unset, rather than writing an empty or
                            // partial value.
                            if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                            }
	                        
                        // JSONObject.NULL.equals is true for both null and JSONObject.NULL, so a
                        // missing order time is stored as "-1". Package order rows do not apply
                        // this substitution.
                        if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
                            cloudOrderDetailValue.put("orderTime", "-1");
                        } else {
                            cloudOrderDetailValue.put("orderTime", book.getBook_orderTime_t());
                        }
	                        
			                cloudOrderDetailValue.put("orderType", 0);
                            cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());    // save the data return from server
                            cloudOrderDetailValue.put("modifiedTime", modifiedtime);

							cloudOrderMap.put(book.book_id + "_"+ "general", cloudOrderDetailValue);
					} else {// other package types
						List<PkgEx> pkgexList = book.getBook_pkg_ex();
						
						if(pkgexList != null) {
							for(int j=0; j<pkgexList.size(); j++) {
								pkgex = pkgexList.get(j);
								
								String pkg_id = pkgex.id;
								// Any id containing "pkg_10001_" in any case collapses to
								// "PKG_10001". For example, "pkg_10001_a" and "PKG_10001_B" are
								// both stored as "PKG_10001".
								if(pkg_id.toLowerCase().contains("pkg_10001_")) {
									pkg_id = "PKG_10001";
								}
								
								String start_time = pkgex.start_time;
								String end_time = pkgex.end_time;
								
								cloudOrderDetailValue = new ContentValues();
								cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
								cloudOrderDetailValue.put("userId", userId);
								cloudOrderDetailValue.put("bookId", book.book_id);
								cloudOrderDetailValue.put("available", 1);
								cloudOrderDetailValue.put("packageId", pkg_id);
								cloudOrderDetailValue.put("publishTime", start_time);
								cloudOrderDetailValue.put("unAvailableTime", end_time);
								cloudOrderDetailValue.put("orderId", book.orderId);
								cloudOrderDetailValue.put("orderTime", book.book_orderTime_t);
								cloudOrderDetailValue.put("orderType", 1);

                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                                }

								cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());	// save the data return from server
                                cloudOrderDetailValue.put("modifiedTime", modifiedtime);
								
                                cloudOrderMap.put(book.book_id + "_" + pkgex, cloudOrderDetailValue);
							}
						} else {
	                        // This path is used only when getBook_pkg_ex() returns null. Because
	                        // the key is book id plus the normalized package id, two ids that
	                        // collapse to "PKG_10001" leave just one order row for that book.
	                        for (String pkg_id : book.getBook_pkg_id()) {
		                		if(pkg_id.toLowerCase().contains("pkg_10001_")) {
		                			pkg_id = "PKG_10001";
		                		}
		                		
		                		cloudOrderDetailValue = new ContentValues();
				                cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
				                cloudOrderDetailValue.put("userId", userId);
				                cloudOrderDetailValue.put("bookId", book.book_id);
				                cloudOrderDetailValue.put("available", 1);
		                		cloudOrderDetailValue.put("packageId", pkg_id);
		                		cloudOrderDetailValue.put("publishTime", book.getBook_start_time());
		                		cloudOrderDetailValue.put("unAvailableTime", book.getBook_end_time());
                                cloudOrderDetailValue.put("orderId", book.orderId);
				                cloudOrderDetailValue.put("orderTime", book.book_orderTime_t);
		                		cloudOrderDetailValue.put("orderType", 1);

                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                                }

								cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());	// save the data return from server
                                cloudOrderDetailValue.put("modifiedTime", modifiedtime);

                                cloudOrderMap.put(book.book_id + "_" + pkg_id, cloudOrderDetailValue);
	                        }
						}
					}
                } else {
                    // bookdetail
                    bookDetailValue = new ContentValues();
                    bookDetailValue.put("allformat", book.allformat);
                    bookDetailValue.put("bookAuthor", book.book_author);
                    bookDetailValue.put("bookCoverGiantURL", book.book_cover_giant);
                    bookDetailValue.put("bookCoverHugeURL", book.book_cover_huge);
                    bookDetailValue.put("bookCoverLargeURL", book.book_cover_large);
                    bookDetailValue.put("bookCoverURL", book.book_cover);
                    bookDetailValue.put("bookCP", book.book_cp);
                    bookDetailValue.put("bookId", book.book_id);
                    bookDetailValue.put("categoryId", book.getBook_category());
                    bookDetailValue.put("bookMd5", book.book_md5);
                    bookDetailValue.put("ISBNId", book.book_ISBN);
                    bookDetailValue.put("ISBNName", book.book_isbn_name);
                    bookDetailValue.put("bookName", book.book_name);
                    bookDetailValue.put("format", book.format);
                    bookDetailValue.put("fileSize", book.filesize);
                    bookDetailValue.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
                    bookDetailValue.put("special_reader", book.special_reader != null ? book.special_reader : "0");
                    bookDetailValue.put("bookNamePinyin", book.book_product_name_pinyin);
                    bookDetailValue.put("bookAuthorPinyin", book.book_author_pinyin);
                    bookDetailValue.put("bookCPPinyin", book.book_cp_pinyin);
                    if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_version);
                    } else {
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_id);
                    }

                    if(book.book_subcategory != null)
                        bookDetailValue.put("subCategoryId", book.book_subcategory);

                    bookDetailValue.put("multiMedia", book.multimedia != null && book.multimedia.equals("1") ? 1 : 0);
                    bookDetailValue.put("extraCategoryId", extraCategoryId);

                    bookDetailMap.put(book.book_id, bookDetailValue);


                    // cloudbooklist
                    cloudBookListValue = new ContentValues();
                    cloudBookListValue.put("CBLId", userId + "_" + book.book_id);
                    cloudBookListValue.put("userId", userId);
	                cloudBookListValue.put("bookId", book.book_id);
                    cloudBookListValue.put("bookIsTrial", book.book_isTrial);
	                cloudBookListValue.put("rank", 0);

					cloudBookMap.put(book.book_id, cloudBookListValue);
					
	                // orderDetail
	                cloudOrderDetailValue = new ContentValues();
	                cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
	                cloudOrderDetailValue.put("userId", userId);
	                cloudOrderDetailValue.put("bookId", book.book_id);
	                cloudOrderDetailValue.put("available", 1);
                    cloudOrderDetailValue.put("publishTime", book.getBook_orderTime_t());
                    cloudOrderDetailValue.put("unAvailableTime", book.getBook_end_time());
                    cloudOrderDetailValue.put("orderId", book.orderId);
                    if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                        cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                    }

                    if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
                        cloudOrderDetailValue.put("orderTime", "-1");
                    } else {
                        cloudOrderDetailValue.put("orderTime", book.getBook_orderTime_t());
                    }

	                cloudOrderDetailValue.put("orderType", 0);
                    cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());	// save the data return from server
                    cloudOrderDetailValue.put("modifiedTime", modifiedtime);

					cloudOrderMap.put(book.book_id + "_"+ "general", cloudOrderDetailValue);

				}
				
				// This runs for each book in the server list, whichever branch built its rows. It
				// never runs for suggested books.
				if(isInsertBookInfo)
					insertBookInfo(book, userId);

            }
            }
        } else if (suggestBooks != null && suggestBooks.getData() != null) {
            // Suggested books always produce a package order (orderType 1), built from
            // getBook_pkg().
            suggestBookList = suggestBooks.getData().getBooks();

            if (suggestBookList != null && suggestBookList.size() > 0) {
                for (int i = 0; i < suggestBookList.size(); i++) {
                    SuggestBook sbook = suggestBookList.get(i);

                    // bookdetail
                    bookDetailValue = new ContentValues();
                    bookDetailValue.put("bookAuthor", sbook.getBook_author());
                    bookDetailValue.put("bookCoverHugeURL", sbook.getBook_cover_huge());
                    bookDetailValue.put("bookCoverLargeURL", sbook.getBook_cover_large());
                    bookDetailValue.put("bookCP", sbook.getBook_cp());
                    bookDetailValue.put("bookId", sbook.getBook_id());
                    bookDetailValue.put("categoryId", sbook.getBook_category());
                    bookDetailValue.put("bookMd5", sbook.getBook_md5());
                    bookDetailValue.put("ISBNId", sbook.getBook_ISBN());
                    bookDetailValue.put("ISBNName", sbook.getBook_isbn_name());
                    bookDetailValue.put("bookName", sbook.getBook_name());
                    bookDetailValue.put("format", sbook.getFormat());
                    bookDetailValue.put("fileSize", sbook.getFilesize());
                    bookDetailValue.put("ttsflag", sbook.getTtsflag() != null ? sbook.getTtsflag() : "2");
                    bookDetailValue.put("bookNamePinyin", sbook.getBook_product_name_pinyin());
                    bookDetailValue.put("bookAuthorPinyin", sbook.getBook_author_pinyin());
                    bookDetailValue.put("bookCPPinyin", sbook.getBook_cp_pinyin());
                    if(sbook.getBook_version()!=null && !"".equals(sbook.getBook_version()) && !"null".equals(sbook.getBook_version())){
                        bookDetailValue.put("bookVersion", sbook.getBook_ISBN() + sbook.getBook_version());
                    } else {
                        bookDetailValue.put("bookVersion", sbook.getBook_ISBN() + sbook.getBook_id());
                    }

                    if(sbook.getBook_subcategory() != null)
                        bookDetailValue.put("subCategoryId", sbook.getBook_subcategory());

                    bookDetailValue.put("multiMedia", sbook.getMultimedia() != null && sbook.getMultimedia().equals("1") ? 1 : 0);
                    bookDetailValue.put("extraCategoryId", extraCategoryId);

					bookDetailMap.put(sbook.getBook_id(), bookDetailValue);

                    // cloudbooklist
                    cloudBookListValue = new ContentValues();
                    cloudBookListValue.put("CBLId", userId + "_" + sbook.getBook_id());
                    cloudBookListValue.put("userId", userId);
	                cloudBookListValue.put("bookId", sbook.getBook_id());
                    cloudBookListValue.put("bookIsTrial", sbook.getBook_isTrial());
	                cloudBookListValue.put("rank", 0);
					cloudBookMap.put(sbook.getBook_id(), cloudBookListValue);
					
	                // orderdetail
                    cloudOrderDetailValue = new ContentValues();
	                cloudOrderDetailValue.put("CBLId", userId + "_" + sbook.getBook_id());
	                cloudOrderDetailValue.put("userId", userId);
	                cloudOrderDetailValue.put("bookId", sbook.getBook_id());
	                cloudOrderDetailValue.put("available", 1);
		            cloudOrderDetailValue.put("packageId", sbook.getBook_pkg().getId());
                    cloudOrderDetailValue.put("publishTime", sbook.getBook_pkg().getStart_time());
                    cloudOrderDetailValue.put("unAvailableTime", sbook.getBook_pkg().getEnd_time());
	                cloudOrderDetailValue.put("orderTime", sbook.getBook_start_time());
	                cloudOrderDetailValue.put("orderType", 1);

                    if(sbook.getBook_releaseTime() != null && sbook.getBook_releaseTime().length() == 10){
                        cloudOrderDetailValue.put("CPPublishTime", sbook.getBook_releaseTime());
                    }

					cloudOrderDetailValue.put("serverOrderTime", sbook.getBook_start_time());	// save the data return from server
                    cloudOrderDetailValue.put("modifiedTime", modifiedtime);

					cloudOrderMap.put(sbook.getBook_id() + "_" + sbook.getBook_pkg() + "", cloudOrderDetailValue);
				}
            }
        }
		
		// The extra-category tag is cleared before the new rows are written, so books no longer in
		// this category lose it. If the order were reversed, the tags just written would be wiped
		// as well. When there are no rows, nothing is cleared and old tags remain.
		if(bookDetailMap.size() > 0){
            if(BookLogic.isExtraCategoryId(catId))
                clearBookDetailExtraCategoryId(catId);
			insertBookListV5(bookDetailMap,cloudBookMap,cloudOrderMap);
		}
		bookDetailMap.clear();
		cloudBookMap.clear();
		cloudOrderMap.clear();
		
        // These notifications fire even when nothing was inserted.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);

        SystemManager.dbgLog(LOGTAG, "CloudBookList execute time =" + (System.currentTimeMillis() - startTime) + "ms");
	}
	
	/**
	 * Writes book details first, then cloud book list rows, then order rows. Within each table,
	 * rows follow the HashMap's iteration order, which is unspecified.
	 */
	private void insertBookListV5(HashMap<String, ContentValues> bookDetailMap
			, HashMap<String, ContentValues> cloudBookMap
			, HashMap<String, ContentValues> cloudOrderMap) {
		if(bookDetailMap.size() > 0){
			ContentValues[] arrays = new ContentValues[bookDetailMap.size()];
	        bookDetailMap.values().toArray(arrays);
	        Uri uri = CloudUpdateProvider.URI_InsertOrUpdate_BookDetail;
	        cxt.getContentResolver().bulkInsert(uri, arrays);
		}
		if(cloudBookMap.size() > 0){
			ContentValues[] arrays = new ContentValues[cloudBookMap.size()];
	        cloudBookMap.values().toArray(arrays);
	        Uri uri = CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList;
	        cxt.getContentResolver().bulkInsert(uri, arrays);
		}
        if(cloudOrderMap.size() > 0){
            ContentValues[] arrays = new ContentValues[cloudOrderMap.size()];
            cloudOrderMap.values().toArray(arrays);
            Uri uri = CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail;
            cxt.getContentResolver().bulkInsert(uri, arrays);
        }
	} 
	
	/**
	 * Resets extraCategoryId on rows whose value matches, and returns the number of rows the
	 * provider reports as updated. The value is placed inside quotes in the where clause, so the
	 * selection arguments stay empty.
	 */
	public int clearBookDetailExtraCategoryId(String value) {
		String where = "extraCategoryId = '"+value+"'";
		String[] selectionArgs = new String[]{};
		ContentValues updateValues = new ContentValues();
		int count = this.cxt.getContentResolver().update(CloudUpdateProvider.URI_Clear_ExtraCategoryId, updateValues, where, selectionArgs);
		return count;
	}

	public void parseMissionActivityContent(String userId, String missionId, ServerMissionActivitityContent serverMissionActivitityContent) {
		// This is read before the deletes below, because those deletes erase the download-list
		// rows whose clicked state is carried into the new rows.
		ArrayList<String> previousDownloadList = BookDBManager.getInst().getMissionActivityDownloadListClicked(userId, missionId);
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		List<ContentValues> contentValuesListCondition = new ArrayList<ContentValues>();
		List<ContentValues> contentValuesListDownloadList = new ArrayList<ContentValues>();
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", userId);
		contentValues.put("dataId", serverMissionActivitityContent.getData().getMission_id());
		contentValues.put("name", serverMissionActivitityContent.getData().getName());
		contentValues.put("title", serverMissionActivitityContent.getData().getTitle());
		contentValues.put("type", serverMissionActivitityContent.getData().getType());
		contentValues.put("type_name", serverMissionActivitityContent.getData().getType_name());
		contentValues.put("start_time", serverMissionActivitityContent.getData().getStart_time());
		contentValues.put("end_time", serverMissionActivitityContent.getData().getEnd_time());
		contentValues.put("image_type", serverMissionActivitityContent.getData().getImage_type());
		contentValues.put("image_pointer", serverMissionActivitityContent.getData().getImage_pointer());
		contentValues.put("book_list_flag", serverMissionActivitityContent.getData().getBook_list_flag());
		
		contentValues.put("description", serverMissionActivitityContent.getData().getContent().getDescription());
		contentValues.put("activity_url", serverMissionActivitityContent.getData().getContent().getActivity_url());
		contentValues.put("button_label", serverMissionActivitityContent.getData().getContent().getButton_label());		
		contentValues.put("button_action", serverMissionActivitityContent.getData().getContent().getButton_action());
		contentValues.put("reply_status", serverMissionActivitityContent.getData().getContent().getReply_status());		

		List<ServerMissionActivitityContent.ContentData.Conditions> conditionList = serverMissionActivitityContent.getData().getConditions();
		// With no conditions, no condition rows are written and the content row gets no condition
		// string.
		int cLen = conditionList.size();
		if (cLen > 0) {
			String conditionStr = "";
			for (int j = 0; j < cLen; j++) {
				ServerMissionActivitityContent.ContentData.Conditions conditions = conditionList.get(j); 
				ContentValues contentValuesC = new ContentValues();
				contentValuesC.put("userId", userId);
				contentValuesC.put("dataId", serverMissionActivitityContent.getData().getMission_id());
				contentValuesC.put("name", conditions.getName());
				contentValuesC.put("type", conditions.getType());				
				if (conditions.getType() == 1) {
					contentValuesC.put("rent_status", conditions.getRent_status());
					// conditionStr gets one formatted entry per recognised condition type. A
					// condition of any other type still gets a row with name and type, but adds
					// nothing to the string.
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1, 
							StringUtil.DELIMITER2, 
							conditions.getName(),
							conditions.getType() + "",
							conditions.getRent_status());			
				} else if (conditions.getType() == 2) {
					contentValuesC.put("sign_in_times", conditions.getSign_in_times());
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1, 
							StringUtil.DELIMITER2, 
							conditions.getName(),
							conditions.getType() + "");
				} else if (conditions.getType() == 4){
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1, 
							StringUtil.DELIMITER2, 
							conditions.getName(),
							conditions.getType() + "",
							conditions.getCost());
				} else if (conditions.getType() == 5) {
					contentValuesC.put("cost", conditions.getCost());
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getCost());
				} else if (conditions.getType() == 6) {
					contentValuesC.put("book_type", conditions.getBook_type());		
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getBook_type());
					// Only book types other than "isbn" (any case) produce download-list rows.
					// getBook_type() must be non-null here.
					if (!conditions.getBook_type().equalsIgnoreCase("isbn")) {
						List<ServerMissionActivitityContent.ContentData.BookList> booklist = conditions.getBook_list();
						String bookListStr = "";
						for (int i = 0; i < booklist.size(); i++) {
							ServerMissionActivitityContent.ContentData.BookList bookListObj = booklist.get(i);
							ContentValues contentValuesListObj = new ContentValues();
							contentValuesListObj.put("userId", userId);
							contentValuesListObj.put("dataId", missionId);
							contentValuesListObj.put("productId", bookListObj.getProductId());
							contentValuesListObj.put("productName", bookListObj.getProductName());
							contentValuesListObj.put("coverImage", bookListObj.getCoverImage());
							contentValuesListObj.put("big_image", bookListObj.getBig_image());
							// keep the clicked state of books that were already stored
							int isClicked=0;
							// Each stored id that matches is removed from previousDownloadList
							// before the break. Every clicked id therefore restores the flag only
							// once. If a product id appears twice in the new list but was stored
							// once, only its first occurrence gets isClicked = 1. Breaking right
							// after the remove keeps the shifted indices from being read.
							for(int p = 0; p<previousDownloadList.size(); p++) {
								if(bookListObj.getProductId().equals(previousDownloadList.get(p))) {
									previousDownloadList.remove(p);
									isClicked =1;
									break;
								}
							}
							contentValuesListObj.put("isClicked", isClicked);
							contentValuesListDownloadList.add(contentValuesListObj);
							bookListStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
									StringUtil.DELIMITER2,
									bookListObj.getProductId(),
									bookListObj.getProductName(),
									bookListObj.getCoverImage(),
									bookListObj.getBig_image());
						}
						contentValuesC.put("book_list", bookListStr);
						// Each type 6 condition overwrites book_list on the content row, so with
						// several such conditions the last one's list is kept.
						contentValues.put("book_list", bookListStr);
					}	
				} else if (conditions.getType() == 7) {
					contentValuesC.put("book_type", conditions.getReading_time());	
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getReading_time());
				} else if (conditions.getType() == 8) {
					contentValuesC.put("book_type", conditions.getPkg_id());
					conditionStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							conditions.getName(),
							conditions.getType() + "",
							conditions.getPkg_id());
				}
				contentValuesListCondition.add(contentValuesC);
			}
			contentValues.put("conditions", conditionStr);
		}

		contentValuesList.add(contentValues);

		String [] whereArgs = new String[] {userId, missionId};
		// Old rows for this user and mission are cleared from all three tables before any insert,
		// so a refresh replaces rather than appends. The deletes run even when the new lists are
		// empty, which leaves those tables with no rows for the mission.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityContent, "userId = ? AND dataId = ? ", whereArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityCondition, "userId = ? AND dataId = ? ", whereArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityDownloadList, "userId = ? AND dataId = ? ", whereArgs);

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityContent, tmp);
		}
		if (contentValuesListCondition.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesListCondition.size()];
			contentValuesListCondition.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityCondition, tmp);
		}
		if (contentValuesListDownloadList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesListDownloadList.size()];
			contentValuesListDownloadList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityDownloadList, tmp);
		}

        previousDownloadList.clear();
		contentValuesList.clear();
		contentValuesListCondition.clear();
		contentValuesListDownloadList.clear();
	}

	/**
	 * Sign-in rows for the mission are replaced. An empty data list leaves none.
	 */
	public void parseMissionSignIn(String userId, String missionId, ServerSignInData serverSignInData) {
		String [] whereArgs = new String[] {userId, missionId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionSignIn, "userId = ? AND dataId = ? ", whereArgs);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		int len = serverSignInData.getData().size();
		for (int i = 0; i < len; i++) {
			ContentValues contentValuesSignIn = new ContentValues();
			contentValuesSignIn.put("userId", userId);
			contentValuesSignIn.put("dataId", missionId);
			contentValuesSignIn.put("created_at", serverSignInData.getData().get(i).getCreated_at());						
			contentValuesList.add(contentValuesSignIn);
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionSignIn, tmp);
		}
		contentValuesList.clear();
	}

	/**
	 * All exchange rows for the user are replaced, keyed by the server's exchange id. It is
	 * synchronized, so the two fetches sendMissionRequestV2 starts store the rows once.
	 */
	public synchronized void parseMissionExchange(String userId, ServerMissionExchanges exchanges) {

		String [] whereArgs = new String[] {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchange, "userId = ? ", whereArgs);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		List<ServerMissionExchanges.ExchangeData> exchangeList = exchanges.getData();
		int len = exchangeList.size();
		for (int i = 0; i < len; i++) {
			ContentValues contentValues = new ContentValues();
			ServerMissionExchanges.ExchangeData exchangeData = exchangeList.get(i);
			contentValues.put("userId", userId);
			contentValues.put("dataId", exchangeData.getId());
			contentValues.put("main_title", exchangeData.getMain_title());
			contentValues.put("sub_title", exchangeData.getSub_title());
			contentValues.put("point_id", exchangeData.getPoint_id());
			contentValues.put("start_time", exchangeData.getStart_time());
			contentValues.put("end_time", exchangeData.getEnd_time());
			contentValues.put("icon_image", exchangeData.getIcon_image());
			contentValues.put("point", exchangeData.getPoint());

			contentValues.put("pkg_id", exchangeData.getPkg_id());
			contentValues.put("name", exchangeData.getName());
			contentValues.put("subname", exchangeData.getSubname());
			contentValues.put("days", exchangeData.getDays());

			contentValuesList.add(contentValues);
		}
		
		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchange, tmp);
		}
		contentValuesList.clear();
	}

	public void parseMissionExchangeRecord(String userId, ServerMissionExchangeRecord record, MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type) {
			
		// recordType stores the enum ordinal, so reordering the EXCHANGE_RECORD_TYPE constants
		// changes which stored rows each type matches.
		String [] whereArgs = new String[] {userId, "" + type.ordinal()};
		// The delete runs before the code check, so a non-200 response still clears the stored
		// records of this type.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchangeRecord, "userId = ? AND recordType = ? ", whereArgs);

		if (record.getCode() == 200) {
			List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

			List<ServerMissionExchangeRecord.RecordData> list = record.getData();
			int len = list.size();
			for (int i = 0; i < len; i++) {
				ContentValues contentValues = new ContentValues();
				ServerMissionExchangeRecord.RecordData recordData = list.get(i);
				contentValues.put("userId", userId);
				contentValues.put("recordType", type.ordinal() + "");
				try {
					// No time zone is set, so the pattern is read in the device's default zone.
					// dataId then holds epoch milliseconds.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dt = sdf.parse(recordData.getCreated_at());
					contentValues.put("dataId", dt.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
					// On a parse failure the current time is stored as text instead. Records that
					// fail within the same millisecond get the same dataId. A null created_at
					// throws NullPointerException, which is not caught here.
					contentValues.put("dataId", System.currentTimeMillis() + "");
				}
				contentValues.put("item_name", recordData.getItem_name());
				contentValues.put("created",recordData.getCreated_at());
				contentValues.put("point", recordData.getPoints() + "");
				contentValuesList.add(contentValues);
			}

			if (contentValuesList.size() > 0) {
				ContentValues[] tmp = new ContentValues[contentValuesList.size()];
				contentValuesList.toArray(tmp);
				cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchangeRecord, tmp);
			}
			contentValuesList.clear();
		} else {
			// The rows were already deleted above and nothing is inserted on this path, so
			// observers of the record URI are told explicitly to reload.
			cxt.getContentResolver().notifyChange(BookDBProvider.URI_MissionExchangeRecord,null);
		}
	}
	
	public synchronized void parseMissionAwards(String userId, List<ServerMissionAwards.AwardsData> awardsDataList) {
		if (awardsDataList == null) {
			return;
		}
		// Read award ids are fetched before the delete so the read flag survives the refresh.
		// Awards not seen before get "0".
		ArrayList<Integer> readAwardsList = BookDBManager.getInst().getMissionAwardsReadMissionIds(userId);
		
		String[] whereArgs = {userId};
		// Every award row for the user is removed, so awards missing from the new list disappear.
		// The method is synchronized, so the two fetches sendMissionRequestV2 starts store them once.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? ",	whereArgs);

		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		List<ContentValues> contentResourcesList = new ArrayList<ContentValues>();
		
		int len = awardsDataList.size();
		for (int i = 0; i < len; i++) {
			ServerMissionAwards.AwardsData awardsData = awardsDataList.get(i);
			int dataId = awardsData.getId();
			ContentValues contentValues = new ContentValues();

			contentValues.put("userId", userId);
			contentValues.put("dataId", dataId);
			contentValues.put("name", awardsData.getName());
			contentValues.put("title", awardsData.getTitle());
			contentValues.put("image_type", awardsData.getImage_type());
			contentValues.put("image_pointer", awardsData.getImage_pointer());
			contentValues.put("expiration", awardsData.getExpiration());

			// check and set read flag
			contentValues.put("read", readAwardsList.contains(dataId) ? "1" : "0");

			List<ServerMissionAwards.AwardsData.ResourcesData> resources = awardsData.getResources();
			int resourcesSize = resources.size();

			if (resourcesSize > 0) {
				String resourcesStr = "";
				for (int j = 0; j < resourcesSize; j++) {
					ServerMissionAwards.AwardsData.ResourcesData resData = resources.get(j); 
					ContentValues resourceValue = new ContentValues();

					resourceValue.put("userId", userId);
					resourceValue.put("dataId", dataId);
					resourceValue.put("type", resData.getType());
					resourceValue.put("limitation", resData.getLimitation());
					resourceValue.put("type_name", resData.getType_name());
					resourceValue.put("points", resData.getPoints());
					resourceValue.put("reply_status", resData.getReply_status());
					// data_reply is put only when present. The resource string below still appends
					// it with + "", so a null reply is written there as the text "null".
					if (resData.getData_reply() != null) {
						resourceValue.put("data_reply", resData.getData_reply());
					}

					contentResourcesList.add(resourceValue);
					resourcesStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
							StringUtil.DELIMITER2,
							resData.getType()+"",
							resData.getLimitation()+"",
							resData.getType_name()+"",
							resData.getPoints()+"",
							resData.getData_reply()+"",
							resData.getReply_status()+"");
				}

				contentValues.put("resources",resourcesStr);
			}
			contentValuesList.add(contentValues);
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, tmp);
		}
		if (contentResourcesList.size() > 0) {
			ContentValues[] resourceValues = new ContentValues[contentResourcesList.size()];
			contentResourcesList.toArray(resourceValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, resourceValues);
		}
		contentValuesList.clear();
		contentResourcesList.clear();
	}
	
	public void parseMissionAwardsContent(String userId, ServerMissionAwardsContent.AwardsData awardsDataContent) {
		if (awardsDataContent == null) {
			return;
		}
		String[] whereClause = {userId, String.valueOf(awardsDataContent.getId())};
		// Only this award's row is replaced. Its siblings from parseMissionAwards stay as they
		// are.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? AND dataId = ?", whereClause);

		int dataId = awardsDataContent.getId();
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		List<ContentValues> contentResourcesList = new ArrayList<ContentValues>();

		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", userId);
		contentValues.put("dataId", dataId);
		contentValues.put("name", awardsDataContent.getName());
		contentValues.put("title", awardsDataContent.getTitle());
		contentValues.put("image_type", awardsDataContent.getImage_type());
		contentValues.put("image_pointer", awardsDataContent.getImage_pointer());
		contentValues.put("expiration", awardsDataContent.getExpiration());

		// An award whose content has been loaded counts as clicked and read
		contentValues.put("read", "1");

		// Content
		ServerMissionAwardsContent.AwardsData.InfoData infoData = awardsDataContent.getInfo();
		contentValues.put("description", infoData.getDescription());
		contentValues.put("notice", infoData.getNotice());
		contentValues.put("action_type", infoData.getAction_type());
		contentValues.put("action_pointer", infoData.getAction_pointer());
		contentValues.put("button_label", infoData.getButton_label());
		contentValues.put("figure_label", infoData.getFigure_label());
		contentValues.put("slogan", infoData.getSlogan());
		contentValues.put("info_name", infoData.getName());

		List<ServerMissionAwardsContent.AwardsData.ResourcesData> resources = awardsDataContent.getResources();
		int resourcesSize = resources.size();

		if (resourcesSize > 0) {
			String resourcesStr = "";
			for (int j = 0; j < resourcesSize; j++) {
				ServerMissionAwardsContent.AwardsData.ResourcesData resData = resources.get(j); 
				ContentValues resourceValue = new ContentValues();

				resourceValue.put("userId", userId);
				resourceValue.put("dataId", dataId);
				resourceValue.put("type", resData.getType());
				resourceValue.put("limitation", resData.getLimitation());
				resourceValue.put("type_name", resData.getType_name());
				resourceValue.put("points", resData.getPoints());
				resourceValue.put("serial_no", resData.getSerial_no());
				resourceValue.put("reply_status", resData.getReply_status());
				if (resData.getData_reply() != null) {
					resourceValue.put("data_reply", resData.getData_reply());
				}

				contentResourcesList.add(resourceValue);
				resourcesStr += StringUtil.concatFormatString(StringUtil.DELIMITER1,
						StringUtil.DELIMITER2,
						resData.getType()+"",
						resData.getLimitation()+"",
						resData.getType_name()+"",
						resData.getPoints()+"",
						resData.getData_reply()+"",
						resData.getReply_status()+"");
			}

			contentValues.put("resources",resourcesStr);
		}

		contentValuesList.add(contentValues);

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, tmp);
		}
		if (contentResourcesList.size() > 0) {
			ContentValues[] resourceValues = new ContentValues[contentResourcesList.size()];
			contentResourcesList.toArray(resourceValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, resourceValues);
		}
		contentValuesList.clear();
		contentResourcesList.clear();
	}

	public void parseMissionActivitySearchList(ServerMissionActivitySearchList serverMissionActivitySearchList) {
		String userId = SystemManager.getInstance().getCurrentUser();

		String [] whereArgs = new String[] {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivitySearchList, "userId = ? ", whereArgs);
		// The id is in seconds, and the three rows get consecutive ids. For example, 5,000,999 ms
		// gives 5000, 5001, 5002. Ids from an earlier call may overlap these, but that call's rows
		// were deleted just above.
		long dataId = System.currentTimeMillis() / 1000L;
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		for(int i = 0; i < 3; i++) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("userId", userId);
			contentValues.put("dataId", dataId + "");
			dataId++;
			contentValuesList.add(contentValues);
		}

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivitySearchList, tmp);
		}
		contentValuesList.clear();
	}

	public void parseMissionActivityAnswerDownloadList(ServerMissionActivityAnswerDownloadList serverMissionActivityAnswerDownloadList) {
		String userId = SystemManager.getInstance().getCurrentUser();

		String [] whereArgs = new String[] {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAnswerDownloadList, "userId = ? ", whereArgs);
		// There is a single row per user, with an id in seconds since the epoch.
		long dataId = System.currentTimeMillis() / 1000L;
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		ContentValues contentValues = new ContentValues();
		contentValues.put("userId", userId);
		contentValues.put("dataId", dataId + "");
		contentValuesList.add(contentValues);

		if (contentValuesList.size() > 0) {
			ContentValues[] tmp = new ContentValues[contentValuesList.size()];
			contentValuesList.toArray(tmp);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAnswerDownloadList, tmp);
		}
		contentValuesList.clear();
	}

	/**
	 * Queues the request and returns its id at once. The result arrives later through the task
	 * logic, matched by this id.
	 */
	public long getMissionAuthTokenV5(MissionAuthTokenRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AUTH_TOKEN_v5, param);
		return requestId;
	}
	
	/**
	 * Unlike the queued V5 calls, this one returns only after executeHttp returns. The result is
	 * false for a null param or any exception, and the exception is only printed.
	 */
	public boolean clearMissionAuthTokenV5(MissionTokenLogoutRequestParam param) {
		if (param == null) {
			return false;
		}
		
		boolean result = false;
		long requestID = Request.generateRequestId(GetMissionTokenLogoutRequestV5.class, true);	
		GetMissionTokenLogoutRequestV5 request = new GetMissionTokenLogoutRequestV5(requestID, param);
		try {
			result = request.executeHttp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public long getMissionPointsV5(MissionPointsRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_POINTS_v5, param);
		return requestId;
	}
	
	/**
	 * Returns true once the points request is queued, not when points arrive. Returns false when
	 * no mission token is stored for the current user.
	 */
	public boolean syncMissionPointsV5() {
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if (token == null) {
			return false;
		}
		// Both token values from the stored MissionToken are passed with the user id.
		MissionPointsRequestParam param = new MissionPointsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
		getInstance().getMissionPointsV5(param);
		return true;
	}

	/**
	 * Queues the activity request and returns its id. The response is handled elsewhere.
	 */
	public long syncMissionActivityV5(MissionActivityRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_V5, param);
		return requestId;
	}

	/**
	 * Queues the activity-content request and returns its id. Storing the result is done by
	 * parseMissionActivityContent.
	 */
	public long syncMissionActivityContentV5(MissionActivityContentRequestParam param) {
		long requestId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_CONTENT_V5, param);
		return requestId;
	}
	
	/**
	 * Each sync method only queues a task and returns the id that addRequestTask gives back;
	 * results arrive later through the task logic.
	 */
	public long syncMissionSignInV5(MissionSignInRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_SIGNIN_V5, params);
	}
	
	public long syncMissionAwardsV5(MissionAwardsRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AWARDS_V5, params);
	}
	
	public long syncMissionAwardsContentV5(MissionAwardsRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AWARDS_CONTENT_V5, params);
	}
	
	public long syncMissionExchangeV5(MissionExchangeRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_EXCHANGE_V5, params);
	}
	
	public long syncMissionDoExchangeV5(MissionDoExchangeRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_DOEXCHANGE_V5, params);
	}
	
	public long syncMissionExchangeRecordV5(MissionExchangeRecordRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_EXCHANGE_RECORD_V5, params);
	}
	
	public long syncMissionActivitySearchListV5(MissionActivitySearchListRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_SEARCH_LIST_V5, params);
	}
	
	public long syncMissionActivityAnswerDownloadListV5(MissionActivityAnswerDownloadListRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5, params);
	}
	
	/**
	 * 根據預設任務列表分頁執行該分頁 API
	 * @param autoSelectPage
	 */
	public boolean sendMissionRequest(boolean autoSelectPage){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) {
			return false;
		}
		
		// "0", "1" and "2" pick which tab's request goes first. The other two are sent only when
		// autoSelectPage is set, and awards only while logged in. Any other stored value sends
		// nothing, yet the method still returns true.
		if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("0")){
			sendMissionActivityRequest();
			if(autoSelectPage){
				if(PersonalLogic.getInstance().isLogin())
					sendMissionAwardsRequest();
				sendMissionExchangeRequest();
			}
		}
		else if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("1")){
			if(PersonalLogic.getInstance().isLogin())
				sendMissionAwardsRequest();
			if(autoSelectPage){
				sendMissionActivityRequest();
				sendMissionExchangeRequest();
			}
		}
		else if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("2")){
			sendMissionExchangeRequest();
			if(autoSelectPage){
				sendMissionActivityRequest();
				if(PersonalLogic.getInstance().isLogin())
					sendMissionAwardsRequest();
			}
		}
		
		// True means a mission token existed, not that any request was sent or succeeded.
		return true;
	}
	
	public boolean sendMissionRequestV2(){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) {
			return false;
		}
		
		// Activity
		MissionActivityRequestParam actParam;
		
		// Awards
		MissionAwardsRequestParam awardsParam;
		
		// Exchange Request
		MissionExchangeRequestParam exParam;
		
		// Activity is executed directly here. Awards and exchange are both queued through their
		// send methods and executed directly. An exception skips the remaining requests in this
		// block, but the method still returns true.
		try {
			
			// Activity
			actParam = new MissionActivityRequestParam(
					token.getX_CSRF_TOKEN(),
					token.getX_AUTH_TOKEN(),
					userId);
			long requestId = Request.generateRequestId(GetMissionActivityRequestV5.class, true);
			GetMissionActivityRequestV5 req = new GetMissionActivityRequestV5(requestId, actParam);
			req.executeHttp();
				
			// Awards
			if(PersonalLogic.getInstance().isLogin()){
				sendMissionAwardsRequest();

				awardsParam = new MissionAwardsRequestParam(
						token.getX_CSRF_TOKEN(),
						token.getX_AUTH_TOKEN(),
						userId);
				requestId = Request.generateRequestId(GetMissionAwardsRequestV5.class, true);
				GetMissionAwardsRequestV5 reqAwards = new GetMissionAwardsRequestV5(requestId, awardsParam);
				reqAwards.executeHttp();
			}
			
			// Exchange Request
			sendMissionExchangeRequest();
			
			exParam = new MissionExchangeRequestParam(
					token.getX_CSRF_TOKEN(),
					token.getX_AUTH_TOKEN(),
					userId);
			requestId = Request.generateRequestId(GetMissionExchangeRequestV5.class, true);
			GetMissionExchangeRequestV5 reqEx = new GetMissionExchangeRequestV5(requestId, exParam);
			reqEx.executeHttp();
			
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Returns false without queueing anything when the current user has no mission token. The
	 * other send and get methods below follow the same rule.
	 */
	public boolean sendMissionActivityRequest(){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionActivityRequestParam param = new MissionActivityRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId);
		
		SyncDataLogic.getInstance().syncMissionActivityV5(param);
		
		return true;
	}
	
	/**
	 * Sort key and order are passed through as given; this method does not check them.
	 */
	public boolean getMissionActivityContent(MissionFragment.MissionActivityType type, String subtab_id, String orderKey, String orderType) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionActivityContentRequestParam param = new MissionActivityContentRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId,
				type,
				subtab_id, orderKey, orderType);
		
		SyncDataLogic.getInstance().syncMissionActivityContentV5(param);
		
		return true;
	}
	
	public boolean sendMissionAwardsRequest(){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionAwardsRequestParam param = new MissionAwardsRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId);
		
		
		SyncDataLogic.getInstance().syncMissionAwardsV5(param);
		
		return true;
	}
	
	public boolean getMissionAwardsContent(MissionFragment.MissionAwardsType type, String subtab_id, String claimStatus, String orderKey, String orderType) {
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionAwardsRequestParam param = new MissionAwardsRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId,
				type,
				subtab_id, claimStatus, orderKey, orderType);
		
		SyncDataLogic.getInstance().syncMissionAwardsContentV5(param);
		
		return true;
	}
	
	public boolean sendMissionExchangeRequest(){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionExchangeRequestParam param = new MissionExchangeRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId);
		
		SyncDataLogic.getInstance().syncMissionExchangeV5(param);
		
		return true;
	}
	
	public boolean sendMissionDoExchangeRequest(MissionExchangeAdapter.DoExchangeData data){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionDoExchangeRequestParam param = new MissionDoExchangeRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId,
				data.clone());
		
		SyncDataLogic.getInstance().syncMissionDoExchangeV5(param);
		
		return true;
	}
	
	public boolean sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
		
		MissionExchangeRecordRequestParam param = new MissionExchangeRecordRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId,
				type);
		
		SyncDataLogic.getInstance().syncMissionExchangeRecordV5(param);
		
		return true;
	}
	
	public void sendMissionAllTypeExchangeRecordRequest()
	{
		String userId = SystemManager.getInstance().getCurrentUser();
		
		// "0" selects points, "1" exchanges, and any other value coupons. A missing token makes
		// the called method return false, which is ignored here.
		if (UserPreferencesManager.getInstance().getMissionExchangeRecord(userId).equals("0")){
			this.sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.POINTS);
		}
		else if (UserPreferencesManager.getInstance().getMissionExchangeRecord(userId).equals("1")){
			this.sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.EXCHANGES);
		}
		else {
			this.sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.COUPONS);
		}
	}
		
	/**
	 * forceReSign is passed through to the request param unchanged.
	 */
	public boolean syncMissionSignInRecord(String calendarDate, boolean forceReSign){
		String userId = SystemManager.getInstance().getCurrentUser();
		
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		if(token == null) return false;
				
		MissionSignInRequestParam param = new MissionSignInRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN(),
				userId,
				calendarDate,
				forceReSign
				);
		
		SyncDataLogic.getInstance().syncMissionSignInV5(param);
		
		return true;
	}
	
	public long getMissionOTPRequest(){
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		// -1 marks "no token", so callers must not treat it as a task id.
		if(token == null) {
			return -1;
		}
		MissionOTPRequestParam requestParams = new MissionOTPRequestParam(
				token.getX_CSRF_TOKEN(),
				token.getX_AUTH_TOKEN());
		// Unlike the other sync methods, the param is wrapped in an Object[] before queueing.
		Object[] objs = new Object[]{requestParams};
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_OTP_V5, objs);
	}
	
	//任務點擊列表
	public int setMissionBookDownloadListClicked(String userId, String pakcageId, String bookId){
		return BookDBManager.getInst().setMissionBookDownloadListClicked(userId, pakcageId, bookId);
	}
	
	public String getMissionAuthCookies(String userId) {
		// Builds one cookie header value, e.g. "XSRF-TOKEN=a;hami_missions=b". A missing
		// preference value is formatted as the text "null".
		return String.format("XSRF-TOKEN=%s;hami_missions=%s", UserPreferencesManager.getInstance().getMissionXSRFTOKEN(userId), UserPreferencesManager.getInstance().getMissionHamiSessions(userId));
	}
	

	/**
	 * 取得分類列表
	 * @param params
	 */
	public long getBlogCategoriesV5(BlogCategoriesRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BLOG_CATEGORIES_V5, params);
	}
	
	/**
	 * 取得書籍總覽資料列表
	 * @param params
	 */
	public long getBlogCategoryDataV5(BlogCategoryDataRequestParam params){
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BLOG_CATEGORY_DATA_V5, params);
	}
	
	public void parseBlogCategories(String userId, ServerBlogCategories stackAll) {
		// Seconds, not milliseconds (12,345 ms becomes 12). The same value goes into each row and
		// into the delete below, so it must be read once per call.
		long currentTime = System.currentTimeMillis() / 1000l;
		
		List<ServerBlogCategories.Category> tmpList = stackAll.getData();
		int size = tmpList.size();
		ContentValues cv = null;
		List<ContentValues> cparamList = new ArrayList<ContentValues>();
		for(int x=0; x<size; x++){
			ServerBlogCategories.Category data = tmpList.get(x);
			
			cv = new ContentValues();
			cv.put("userId", userId);
			cv.put("categoryId", data.getId());
			cv.put("categoryName", data.getName());
			cv.put("lastModified", currentTime);
			// 1-based position in server order: the third item stored gets 3.
			cv.put("listorder", x + 1);

			cparamList.add(cv);
		}
		
		if(cparamList.size() > 0){
			ContentValues[] cparams = new ContentValues[cparamList.size()];
			cparamList.toArray(cparams);
			cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_BlogCategories, cparams);
		}
		cparamList.clear();
		
		//刪除舊資料
		String[] args = {userId , currentTime + ""};
		String where = "userId = ? AND lastModified <> ?";
		// Insert-then-delete is what replaces the list. Every row from this response carries this
		// call's second, so deleting the user's rows with any other stamp drops categories the
		// server no longer sends. An empty response inserts nothing and so clears the user's list,
		// except rows written earlier in the same second.
		cxt.getContentResolver().delete(BookDBProvider.URI_BlogCategories, where, args);
	}
	
	public void parseBlogCategoryData(String userId
				, String categoryId
				, ServerBlogCategoryData response) {
		long currentTime = System.currentTimeMillis() / 1000l;
		List<ServerBlogCategoryData.CategoryData> tmpList = response.getData();
		int size = tmpList.size();
		ContentValues cv = null;
		List<ContentValues> cparamList = new ArrayList<ContentValues>();
		for(int x=0; x<size; x++){
			ServerBlogCategoryData.CategoryData data = tmpList.get(x);
			
			cv = new ContentValues();
			cv.put("userId", userId);
			cv.put("categoryId", categoryId);
			//文章類
			cv.put("articleId", data.getId() + "");
			cv.put("post_excerpt", data.getPost_excerpt());
			cv.put("guid", data.getGuid());
			cv.put("pic", data.getPic());
			cv.put("articleId", data.getId());
			cv.put("post_title", data.getPost_title());
			cv.put("lastModified", currentTime);
			// 1-based position in server order, as in parseBlogCategories.
			cv.put("listorder", x + 1);
			//書籍類
			cv.put("book_id", data.getBook_id());

			cparamList.add(cv);
		}
		
		if(cparamList.size() > 0){
			ContentValues[] cparams = new ContentValues[cparamList.size()];
			cparamList.toArray(cparams);
			cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_BlogCategoryData, cparams);
		}
		cparamList.clear();
		
		//刪除舊資料
		String[] args = {userId , categoryId , currentTime + ""};
		String where = "userId = ? AND categoryId = ? AND lastModified <> ?";
		// Same replace pattern as the category list, but scoped to one categoryId, so refreshing
		// one category never touches another category's rows.
		cxt.getContentResolver().delete(BookDBProvider.URI_BlogCategoryData, where, args);
	}
	
	
	
	public int parseAudioPkgCategory(ServerAudioPkgCategory audioPkgCategorylist) {

		int returnValue=-1;
		
		if (audioPkgCategorylist == null)
			return -1;

		String userId = SystemManager.getInstance().getCurrentUser();
		ContentValues cv = null;
		List<ContentValues> cvList = new ArrayList<ContentValues>();

		ServerAudioPkgCategory.Data data = audioPkgCategorylist.getData();
		if (data != null && data.pkg != null && data.pkg.size() > 0) {

			for (Map.Entry<String, Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj>> pkgEntry : data.pkg
					.entrySet()) {

				String pkgid = pkgEntry.getKey();
				Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj> category = pkgEntry.getValue();
				// Packages with a null or empty category map add no rows.
				if (category != null && category.size() > 0) {

					for (Map.Entry<String, ServerAudioPkgCategory.ServerPkgCategoryObj> categoryEntry : category.entrySet()) {
						
						String categoryId=categoryEntry.getKey();
						ServerAudioPkgCategory.ServerPkgCategoryObj onecategory=categoryEntry.getValue();
					
						
						cv = new ContentValues();
						cv.put("userId", userId);
						cv.put("packageId", pkgid);
						cv.put("categoryId", categoryId);
						cv.put("categoryName", onecategory.name);
						// The category object's id is stored as its priority.
						cv.put("priority", onecategory.id);
						cvList.add(cv);
					}

				}
			}

		}

		// Runs even when the response holds no categories, so an empty or data-less response still
		// wipes the current user's audio categories. A null argument returns before this and
		// leaves the table as it is.
		this.clearAudioPkgCategory();

		if (cvList.size() > 0) {

			ContentValues[] cparams = new ContentValues[cvList.size()];
			cvList.toArray(cparams);
			returnValue=cxt.getContentResolver()
					.bulkInsert(BookDBProvider.URI_AudioCategories, cparams);
		}
		
		// -1 when the argument is null or no rows were built; otherwise the count bulkInsert
		// reports.
		return returnValue;
	}

	public int clearAudioPkgCategory() {
		// Clears only the current user's rows; other users' categories stay.
		String[] args = { SystemManager.getInstance().getCurrentUser() };
		String where = "userId = ? ";
		return cxt.getContentResolver()
				.delete(BookDBProvider.URI_AudioCategories, where, args);
	}

	// 先刪除這些 product 的舊 track，再寫入新的 track
	public int parseAudioInfo(ServerAudioInfo audioInfo, String packageid,
			String categoryId) {

		int returnValue=-1;
		
		if (audioInfo == null)
			return -1;

		List<String> unique_productIdList = new ArrayList<String>();

		String userId = SystemManager.getInstance().getCurrentUser();
		ContentValues cv = null;
		List<ContentValues> cvList = new ArrayList<ContentValues>();

		ServerAudioInfo.Data data = audioInfo.getData();
		if (data != null && data.getAudios() != null && data.getAudios().size() > 0) {

			for (ServerAudioInfo.AudioInfo oneproduct : data.getAudios()) {

				String product_id = oneproduct.getProduct_id();

				// 產生 需要刪除(unique)的productidlist, for 下面的資料庫刪除
				if (!unique_productIdList.contains(product_id)) {
					unique_productIdList.add(product_id);
				}

				for (ServerAudioInfo.AudioTrack track : oneproduct.getAudio_tracks()) {

					int trackid = track.getId();

					cv = new ContentValues();
					cv.put("userId", userId);
					cv.put("packageId", packageid);
					cv.put("categoryId", categoryId);
					cv.put("product_id", product_id);
					cv.put("id", trackid);
					// Plain concatenation with no separator. For example, user "u1", package "p",
					// category "c", product "x" and track 5 give "u1pcx5".
					cv.put("uniqueId", userId + packageid + categoryId
							+ product_id + trackid);
					cv.put("priority", track.getPriority());
					cv.put("name", track.getName());
					cv.put("content", track.getContent());
					cv.put("file_length", track.getFile_length());
					cv.put("url", track.getUrl());
					cvList.add(cv);

				}

			}

		}

		// 刪除 需要刪除(unique)的productidlist
		for (String produtid : unique_productIdList) {
			this.clearAudioTrack(packageid, categoryId, produtid);

		}

		if (cvList.size() > 0) {

			ContentValues[] cparams = new ContentValues[cvList.size()];
			cvList.toArray(cparams);
			returnValue=cxt.getContentResolver()
					.bulkInsert(BookDBProvider.URI_AudioTrack, cparams);
		}
		
		// -1 when the argument is null or no track rows were built; otherwise the count bulkInsert
		// reports.
		return returnValue;
	}

	public int clearAudioTrack(String packageid, String categoryId,
			String produt_id) {
		String[] args = { SystemManager.getInstance().getCurrentUser(),
				packageid, categoryId, produt_id };
		// All four values must match, so a row is removed only for this user, package, category
		// and product together.
		String where = "userId = ? AND packageId = ? AND categoryId = ? AND product_id = ? ";
		return cxt.getContentResolver()
				.delete(BookDBProvider.URI_AudioTrack, where, args);
	}

	// uniqueId：userId + packageId + cat_id + product_id
	// uniqueId2：userId + packageId + product_id
	public int parseAudioBookList(List<Audio> audiolist, String packageid) {

		int returnValue=-1;
		
		if (audiolist == null)
			return -1;

		long currentTime = System.currentTimeMillis() / 1000l;
		String userId = SystemManager.getInstance().getCurrentUser();
		ContentValues cv = null;
		List<ContentValues> cparamList = new ArrayList<ContentValues>();
		List<String> cat_id_unique = new ArrayList<String>();// 不重複的 cat_id

		if (audiolist != null && audiolist.size() > 0) {

			for (Audio onebook : audiolist) {

				String cat_id = onebook.getCat_id();

				if (!cat_id_unique.contains(cat_id)) {
					cat_id_unique.add(cat_id);
				}
				String productId = onebook.getProduct_id();
				cv = new ContentValues();
				cv.put("userId", userId);

				cv.put("categoryId", cat_id);
				cv.put("ori_categoryId", cat_id);// 未處理前的id
				cv.put("uniqueId", userId + packageid + cat_id + productId);
				cv.put("uniqueId2", userId + packageid + productId);

				cv.put("packageId", packageid);
				cv.put("product_id", productId);
				cv.put("product_name", onebook.getProduct_name());

				cv.put("cover_path", onebook.getCover_path());
				cv.put("author", onebook.getAuthor());
				cv.put("author_ori", onebook.getAuthor_ori());
				cv.put("cp", onebook.getCp());
				cv.put("cp_ori", onebook.getCp_ori());
				cv.put("desc", onebook.getDesc());

				cv.put("online_date", Long.valueOf(onebook.getOnline_date()));
				cv.put("offline_date", Long.valueOf(onebook.getOffline_date()));
				cv.put("released", Long.valueOf(onebook.getReleased()));

				cparamList.add(cv);

			}

		}

		// No delete step here, unlike the other parse methods, so rows for this package from
		// earlier calls stay unless the provider replaces them on insert.
		if (cparamList.size() > 0) {

			ContentValues[] cparams = new ContentValues[cparamList.size()];
			cparamList.toArray(cparams);
			returnValue=cxt.getContentResolver()
					.bulkInsert(BookDBProvider.URI_AudioBookList, cparams);
		}
		
		// -1 when the list is null or empty; otherwise the count bulkInsert reports.
		return returnValue;
	}
	
	/**
	 * parse ServerAudioBookList
	 * @param audiobooklist
	 * @param packageId 
	 * @return inserted row count
	 */
	public int parseAudioBookList(ServerAudioBookList audiobooklist, String packageId, String categoryId
			, boolean isHistory, boolean skipUpdateTime) {
		// Stays -1 when the list is null or yields no rows; otherwise it is the bulkInsert count.
		int ret = -1;
		if (audiobooklist == null) {
			return ret;
		}
		
		// Unix time in seconds, shared by every last-update entry written in this call.
		long now = System.currentTimeMillis() / 1000;

		String userId = SystemManager.getInstance().getCurrentUser();
		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();
		
		List<String> cats = new ArrayList<String>();

		ServerAudioBookList.Data data = audiobooklist.getData();
		if (data != null && data.getAudios() != null) {
			if (data.getAudios() != null && data.getAudios().size() > 0) {
				for (Audio ci : data.getAudios()) {
					String cat_id = ci.getCat_id();
					// Distinct item categories, in first-seen order; each one drives a clear and a
					// timestamp below.
					if (!isHistory) {
						if (!cats.contains(cat_id)) {
							cats.add(cat_id);
						}
					}

					ContentValues cv = new ContentValues();
					cv.put("userId", userId);

					String product_id = ci.getProduct_id();
					
					if (isHistory) {
						cv.put("ori_categoryId", cat_id);
						cv.put("categoryId", BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
						// History rows are keyed on the history category, not the item's own
						// category, which is kept in ori_categoryId. For example, "u1" + "p" +
						// history category + "42".
						cv.put("uniqueId", userId + packageId + BookDBManager.CATEGORY_AUDIOBOOK_HISTORY + product_id);
					}
					else {	// not history
						cv.put("categoryId", cat_id);
						cv.put("ori_categoryId", cat_id);
						cv.put("uniqueId", userId + packageId + cat_id + product_id);
					}
					cv.put("packageId", packageId);	// package id 
					cv.put("product_id", product_id); // product id 
					cv.put("product_name", ci.getProduct_name()); // product name 
					cv.put("cover_path", ci.getCover_path()); // cover image URL  
					cv.put("author", ci.getAuthor()); // author 
					cv.put("author_ori", ci.getAuthor_ori()); // raw author 
					cv.put("cp", ci.getCp()); // cp 
					cv.put("cp_ori", ci.getCp_ori()); // raw cp 
					cv.put("desc", ci.getDesc()); // description 
					// Unlike uniqueId, this key leaves out the category, so one product listed
					// under two categories gets the same uniqueId2. For example, userId "u1",
					// packageId "p" and product "42" give "u1p42".
					cv.put("uniqueId2", userId + packageId + product_id);	// for unique identity
					// The dates are stored as Long here, while the module and popular tables below
					// store them as strings.
					cv.put("online_date", Long.valueOf(ci.getOnline_date())); // online date 
					cv.put("offline_date", Long.valueOf(ci.getOffline_date())); // offline date 
					cv.put("released", Long.valueOf(ci.getReleased())); // released 
					
					cvArr.add(cv);
				}
			}
		}
		
		// A history list always yields exactly one entry in cats here, because item categories are
		// only collected when isHistory is false.
		if (isHistory) {
			// history entries are cleared and timestamped under the history category
			cats.add(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
		}
		
		// When skipUpdateTime is true, nothing is cleared and no last-update time is written; only
		// the insert below runs. If cats is empty (a non-history list with no audios), both
		// branches are skipped and the old rows stay.
		if (!skipUpdateTime) {
			// With exactly one category, old rows are cleared only when no categoryId filter was
			// passed (null or empty); the last-update time is written either way.
			if (cats.size() == 1) {
				for (String cat_id : cats) {
					if(categoryId == null || categoryId.length() == 0){
						clearAudioBookList(packageId, cat_id, isHistory);
					}
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, packageId, cat_id, "" + now);
				}
			}else if(cats.size() > 1){
				// With several categories, every one is cleared and timestamped, whatever
				// categoryId holds.
				for (String cat_id : cats) {
					clearAudioBookList(packageId, cat_id, isHistory);
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, packageId, cat_id, "" + now);
				}
			}
		}
		
		// Clearing must stay above this insert, or the rows just inserted would be deleted.
		if (cvArr.size() > 0) {
			ContentValues[] cvarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvarr);
			ret = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioBookList, cvarr);
		}

		return ret;
	}
	
	/**
	 * clear AudioBookList
	 * @param packageId
	 * @param cat_id
	 * @param isHistory 
	 * @return deleted row count
	 */
	public int clearAudioBookList(String packageId, String cat_id, boolean isHistory) {
		String where = "userId = ? AND packageId = ? AND categoryId = ? ";
		String args[] = null;
		String userId = SystemManager.getInstance().getCurrentUser();
		// For history, cat_id is ignored and the history category is deleted instead. The user is
		// always the current user, never a parameter.
		if (isHistory) {
			args = new String[] { userId, packageId, BookDBManager.CATEGORY_AUDIOBOOK_HISTORY };
		}
		else {
			args = new String[] { userId, packageId, cat_id };
		}
		return cxt.getContentResolver()
				.delete(BookDBProvider.URI_AudioBookList, where, args);
	}
	

	/**
	 * parse ServerOMIAEventArticle
	 */
	public synchronized int parseOMIAEventArticle(String userId,
			ServerOMIAEventArticle omiaea) {
		// The user's rows are deleted before parsing, so empty or missing lists leave the table
		// empty and return -1. Synchronized so two calls cannot interleave their clear and insert.
		int ret = -1;
		if (omiaea == null) {
			return ret;
		}

		// clear OMIAEventArticle first
		clearOMIAEventArticle(userId);

		List<ServerOMIAEventArticle.ArticleData> newArticleArr = null;
		List<ServerOMIAEventArticle.ArticleData> randomArticleArr = null;

		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();

		// new article
		if (omiaea.getData() != null && omiaea.getData().getNew_list() != null
				&& omiaea.getData().getNew_list().getData() != null) {
			newArticleArr = omiaea.getData().getNew_list().getData();
			if (newArticleArr.size() > 0) {
				for (ServerOMIAEventArticle.ArticleData ad : newArticleArr) {
					ContentValues cv = new ContentValues();
					cv.put("userId", userId); // userId 
					// The new and random lists share one table and are told apart only by
					// blog_type.
					cv.put("blog_type", "88888888"); // type
					cv.put("image_url", ad.getImage_url()); // image URL
					cv.put("project_and_article_title", ad.getProject_and_article_title()); // project and article title
					cv.put("author_name_and_title", ad.getAuthor_name_and_title()); // name and title
					cv.put("book_id", ad.getBook_id()); // book id
					cv.put("url", ad.getUrl()); // url
					cv.put("priority", ad.getIndex()); // priority
					cv.put("project_title", ad.getProject_title()); // project title
					cv.put("article_title", ad.getArticle_title()); // article title
					cv.put("author_name", ad.getAuthor_name()); // author name
					cv.put("author_title", ad.getAuthor_title()); // author title
					cv.put("article_id", ad.getArticle_id()); // article id
					cv.put("project_tag_id", ad.getProject_tag_id()); // project tag id
					cv.put("project_tag_title", ad.getProject_tag_title()); // project tag title
					cv.put("mission", ad.getMission()); // mission

					// The key is book_id followed by article_id with no separator, so an article
					// present in both lists gives two rows with the same uniqueId.
					cv.put("uniqueId", ad.getBook_id() + ad.getArticle_id()); // unique id
					cvArr.add(cv);
				}
			}
		}

		// random article
		if (omiaea.getData() != null && omiaea.getData().getRand_list() != null
				&& omiaea.getData().getRand_list().getData() != null) {
			randomArticleArr = omiaea.getData().getRand_list().getData();
			if (randomArticleArr.size() > 0) {
				for (ServerOMIAEventArticle.ArticleData ad : randomArticleArr) {
					ContentValues cv = new ContentValues();
					cv.put("userId", userId); // userId 
					cv.put("blog_type", "omia01"); // type
					cv.put("image_url", ad.getImage_url()); // image URL
					cv.put("project_and_article_title", ad.getProject_and_article_title()); // project and article title
					cv.put("author_name_and_title", ad.getAuthor_name_and_title()); // name and title
					cv.put("book_id", ad.getBook_id()); // book id
					cv.put("url", ad.getUrl()); // url
					cv.put("priority", ad.getIndex()); // priority
					cv.put("project_title", ad.getProject_title()); // project title
					cv.put("article_title", ad.getArticle_title()); // article title
					cv.put("author_name", ad.getAuthor_name()); // author name
					cv.put("author_title", ad.getAuthor_title()); // author title
					cv.put("article_id", ad.getArticle_id()); // article id
					cv.put("project_tag_id", ad.getProject_tag_id()); // project tag id
					cv.put("project_tag_title", ad.getProject_tag_title()); // project tag title
					cv.put("mission", ad.getMission()); // mission

					cv.put("uniqueId", ad.getBook_id() + ad.getArticle_id()); // unique id
					cvArr.add(cv);
				}
			}
		}

		if (cvArr.size() > 0) {
			ContentValues[] cvarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvarr);
			ret = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_OMIAEventArticle, cvarr);
		}

		return ret;
	}

	/**
	 * clear OMIAEventArticle
	 */
	public int clearOMIAEventArticle(String userId) {
		String where = "userId = ? ";
		String args[] = new String[] { userId };
		return cxt.getContentResolver().delete(
				BookDBProvider.URI_OMIAEventArticle, where, args);
	}

	/**
	 * clear module
	 */
	public int clearModule(String userId, String packageId) {
		String where = "userId = ?  AND packageId = ? ";
		String args[] = new String[] { userId, packageId };
		return cxt.getContentResolver().delete(BookDBProvider.URI_CommonModule,
				where, args);
	}

	/**
	 * clear module data
	 */
	public int clearModuleData(String userId, String packageId) {
		String where = "userId = ?  AND packageId = ? ";
		String args[] = new String[] { userId, packageId };
		return cxt.getContentResolver().delete(
				BookDBProvider.URI_CommonModuleData, where, args);
	}

	/**
	 * parse module by package, for home data
	 * @param datas 
	 */
	public Pair<Integer , Integer> parseModuleByHome(List<ServerHomeData.ModuleData> datas, String userId, String packageId) {
		// Both module tables are emptied for this user and package before any parsing, so an
		// exception further down leaves them empty.
		clearModule(userId, packageId);
		clearModuleData(userId, packageId);

		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();
		ArrayList<ContentValues> cvModuleDataArr = new ArrayList<ContentValues>();


		for (ServerHomeData.ModuleData md : datas) {
			ContentValues cv = new ContentValues();
			String cat_id = md.cat_id;
			String name = md.name;
			// A null or non-numeric priority throws NumberFormatException here, after both tables
			// have already been cleared.
			int priority = Integer.parseInt(md.priority);

			cv.put("cat_id", cat_id);
			cv.put("name", name);
			cv.put("priority", priority);
			cv.put("userId", userId); // userId 
			cv.put("packageId", packageId); // packageId 
			
			// Starts true for every module, so a module with no items is stored with
			// hasSecondLayer 1.
			boolean hasSecondLayer = true;

			// module book data
			if (md.data != null && md.data.books != null && md.data.books.size() > 0) {
				for (ServerBook bi : md.data.books) {
					// A single item whose layer_2_seq equals Integer.MAX_VALUE sets the flag to
					// false for the whole module, whether that item is a book, audio or omia.
					if(bi.layer_2_seq == Integer.MAX_VALUE){
						hasSecondLayer = false;
					}
					
					ContentValues cvmd = new ContentValues();
					// Each data row repeats the module's cat_id, name and priority so it can be
					// matched back to its module row.
					cvmd.put("cat_id", cat_id);
					cvmd.put("name", name);
					cvmd.put("priority", priority);
					cvmd.put("userId", userId); // userId 
					cvmd.put("packageId", packageId); // packageId
					cvmd.put("type", 0); // type  book = 0; 

					cvmd.put("allformat", bi.allformat);
					cvmd.put("bookAuthor", bi.book_author);
					cvmd.put("bookCoverGiantURL", bi.book_cover_giant);
					cvmd.put("bookCoverHugeURL", bi.book_cover_huge);
					cvmd.put("bookCoverLargeURL", bi.book_cover_large);
					cvmd.put("bookCoverURL", bi.book_cover);
					cvmd.put("bookCP", bi.book_cp);
					cvmd.put("bookId", bi.book_id);
					cvmd.put("categoryId", bi.getBook_category());
					cvmd.put("bookMd5", bi.book_md5);
					cvmd.put("ISBNId", bi.book_ISBN);
					cvmd.put("ISBNName", bi.book_isbn_name);
					cvmd.put("bookName", bi.book_name);
					cvmd.put("format", bi.format);
					cvmd.put("fileSize", bi.filesize);
					cvmd.put("book_orderTime", bi.book_orderTime);
					cvmd.put("book_orderTime_t", bi.book_orderTime_t);
					cvmd.put("book_end_time", bi.book_end_time);
					cvmd.put("book_start_time", bi.book_start_time);
					// A missing ttsflag is stored as "2" and a missing special_reader as "0".
					cvmd.put("ttsflag", bi.ttsflag == null ? "2" : (bi.ttsflag));
					cvmd.put("special_reader", bi.special_reader == null ? "0" : (bi.special_reader));
					// Books are keyed by ISBN alone, so the same book appearing in two modules
					// yields two rows with one uniqueId.
					cvmd.put("uniqueId", bi.book_ISBN);

					cvmd.put("bookNamePinyin", bi.book_product_name_pinyin);
					cvmd.put("bookAuthorPinyin", bi.book_author_pinyin);
					cvmd.put("bookCPPinyin", bi.book_cp_pinyin);
					
					// A version that is null, empty or the literal text "null" falls back to the
					// book id. For example, ISBN "978X" with version "3" gives "978X3".
					if(bi.book_version	!= null && !"".equals(bi.book_version) && !"null".equals(bi.book_version)){
						cvmd.put("bookVersion", bi.book_ISBN + bi.book_version);	
					}else{
						cvmd.put("bookVersion", bi.book_ISBN + bi.book_id);	
					}

					// When there is no subcategory, the column is left out of this row rather than
					// written as null.
					if (bi.book_subcategory != null) {
						cvmd.put("subCategoryId", bi.book_subcategory);
					}

					// Only the exact string "1" counts as multimedia; null or any other value
					// gives 0.
					cvmd.put("multiMedia", bi.multimedia != null && bi.multimedia.equals("1") ? 1 : 0);

					cvmd.put("layer_1_seq", bi.layer_1_seq);
					cvmd.put("layer_2_seq", bi.layer_2_seq);
					cvModuleDataArr.add(cvmd);
				}
			}

			// audios
			if (md.data != null && md.data.audios != null && md.data.audios.size() > 0) {
				for (Audio d : md.data.audios) {
					String d_cat_id = d.getCat_id();
					
					if(d.layer_2_seq == Integer.MAX_VALUE){
						hasSecondLayer = false;
					}

					ContentValues cvaudio = new ContentValues();
					// cat_id is the module's category, while categoryId below is the audio's own
					// category.
					cvaudio.put("cat_id", cat_id); 
					cvaudio.put("name", name); 
					cvaudio.put("priority", priority); // priority 
					cvaudio.put("userId", userId); // userId 
					cvaudio.put("packageId", packageId); // packageId 
					cvaudio.put("type", 1); // type audio = 1; 

					cvaudio.put("categoryId", d_cat_id); // category id 
					cvaudio.put("ori_categoryId", d_cat_id); // data cat id 
					// Same format as uniqueId2 in the audio book list: no category part.
					cvaudio.put("uniqueId", userId + packageId + d.getProduct_id()); // unique id
					cvaudio.put("product_id", d.getProduct_id()); // product id 
					cvaudio.put("product_name", d.getProduct_name()); // product name 
					cvaudio.put("cover_path", d.getCover_path()); // cover image URL 
					cvaudio.put("author", d.getAuthor()); // author 
					cvaudio.put("author_ori", d.getAuthor_ori()); // raw author 
					cvaudio.put("cp", d.getCp()); // cp 
					cvaudio.put("cp_ori", d.getCp_ori()); // raw cp 
					cvaudio.put("desc", d.getDesc()); // description 

					// Appending "" turns the dates into strings before they are stored.
					cvaudio.put("online_date", d.getOnline_date() + ""); // online date 
					cvaudio.put("offline_date", d.getOffline_date() + ""); // offline date 
					cvaudio.put("released", d.getReleased() + ""); // released 
					
					cvaudio.put("layer_1_seq", d.layer_1_seq);
					cvaudio.put("layer_2_seq", d.layer_2_seq);
					
					cvModuleDataArr.add(cvaudio);
				}
			}

			// omias
			if (md.data != null && md.data.omias != null && md.data.omias.size() > 0) {
				for (ServerOMIAEventArticle.ArticleData o : md.data.omias) {
					if(o.layer_2_seq == Integer.MAX_VALUE){
						hasSecondLayer = false;
					}
					
					ContentValues cvomia = new ContentValues();
					cvomia.put("cat_id", cat_id); // cat id 
					cvomia.put("name", name); // name 
					cvomia.put("priority", priority); // priority 
					cvomia.put("userId", userId); // userId 
					cvomia.put("packageId", packageId); // packageId 
					cvomia.put("type", 2); // type omia = 2; 

					cvomia.put("image_url", o.image_url);
					cvomia.put("project_and_article_title", o.project_and_article_title);
					cvomia.put("author_name_and_title", o.author_name_and_title);
					cvomia.put("bookId", o.book_id);
					cvomia.put("url", o.url);
					cvomia.put("project_title", o.project_title);
					cvomia.put("article_title", o.article_title);
					cvomia.put("author_name", o.author_name);
					cvomia.put("author_title", o.author_title);
					cvomia.put("article_id", o.article_id);
					cvomia.put("project_tag_id", o.project_tag_id);
					cvomia.put("project_tag_title", o.project_tag_title);
					cvomia.put("mission", o.mission);
					
					cvomia.put("layer_1_seq", o.layer_1_seq);
					cvomia.put("layer_2_seq", o.layer_2_seq);
					cvomia.put("uniqueId", o.book_id + o.article_id); // unique id
					
					cvModuleDataArr.add(cvomia);
				}

			}
			
			cv.put("hasSecondLayer", hasSecondLayer ? 1 : 0);
			// 1 when the module has no audios and no omias, which includes modules whose data is
			// null or has no books at all.
			cv.put("isBookOnly", md.data != null && ((md.data.audios != null && md.data.audios.size() > 0) || (md.data.omias != null && md.data.omias.size() > 0)) ? 0 : 1);
			cvArr.add(cv);
		}
		
		// Each count stays -1 when its list is empty; the pair holds (module rows, module data
		// rows).
		int results = -1;
		int results2 = -1;
		
		if (cvArr.size() > 0) {
			ContentValues[] cvmdarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvmdarr);
			results = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_CommonModule, cvmdarr);
		}

		if (cvModuleDataArr.size() > 0) {
			ContentValues[] cvmdarr = new ContentValues[cvModuleDataArr.size()];
			cvModuleDataArr.toArray(cvmdarr);
			results2 = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_CommonModuleData,
					cvmdarr);
		}
		
		return new Pair<Integer, Integer>(results, results2);
	}
	
	/**
	 * parse popular by package, for home data
	 */
	public int parsePopularByHome(ServerHomeData.HomeData hd, String userId,
			String packageId) {
		// Stays -1 when hd has no books, audios or omias; the popular rows for this user and
		// package are still cleared first.
		int ret = -1;
		// clear Popular first
		clearPopular(userId, packageId);
		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();

		// popular data
		if (hd.books != null && hd.books.size() > 0) {
			for (ServerBook bi : hd.books) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId); // userId 
				cv.put("packageId", packageId); // packageId 
				cv.put("type", 0); // type  book = 0; 

				cv.put("allformat", bi.allformat);
				cv.put("bookAuthor", bi.book_author);
				cv.put("bookCoverGiantURL", bi.book_cover_giant);
				cv.put("bookCoverHugeURL", bi.book_cover_huge);
				cv.put("bookCoverLargeURL", bi.book_cover_large);
				cv.put("bookCoverURL", bi.book_cover);
				cv.put("bookCP", bi.book_cp);
				cv.put("bookId", bi.book_id);
				cv.put("categoryId", bi.getBook_category());
				cv.put("bookMd5", bi.book_md5);
				cv.put("ISBNId", bi.book_ISBN);
				cv.put("ISBNName", bi.book_isbn_name);
				cv.put("bookName", bi.book_name);
				cv.put("format", bi.format);
				cv.put("fileSize", bi.filesize);
				cv.put("book_orderTime", bi.book_orderTime);
				cv.put("book_orderTime_t", bi.book_orderTime_t);
				cv.put("book_end_time", bi.book_end_time);
				cv.put("book_start_time", bi.book_start_time);
				cv.put("ttsflag", bi.ttsflag == null ? "2" : (bi.ttsflag));
				cv.put("special_reader", bi.special_reader == null ? "0" : (bi.special_reader));
				cv.put("uniqueId", bi.book_ISBN);

				cv.put("bookNamePinyin", bi.book_product_name_pinyin);
				cv.put("bookAuthorPinyin", bi.book_author_pinyin);
				cv.put("bookCPPinyin", bi.book_cp_pinyin);
				
				if(bi.book_version	!= null && !"".equals(bi.book_version) && !"null".equals(bi.book_version)){
					cv.put("bookVersion", bi.book_ISBN + bi.book_version);	
				}else{
					cv.put("bookVersion", bi.book_ISBN + bi.book_id);	
				}

				if (bi.book_subcategory != null) {
					cv.put("subCategoryId", bi.book_subcategory);
				}

				cv.put("multiMedia", bi.multimedia != null && bi.multimedia.equals("1") ? 1 : 0);

				cv.put("layer_1_seq", bi.layer_1_seq);
				cv.put("layer_2_seq", bi.layer_2_seq);
				cvArr.add(cv);
			}
		}

		if (hd.audios != null && hd.audios.size() > 0) {
			for (Audio d : hd.audios) {
				String d_cat_id = d.getCat_id();
				ContentValues cv = new ContentValues();
				cv.put("userId", userId); // userId 
				cv.put("packageId", packageId); // packageId 
				// These rows use the same type codes as the module data rows: book 0, audio 1,
				// omia 2.
				cv.put("type", 1); // type audio = 1; 

				cv.put("categoryId", d_cat_id); // category id 
				cv.put("ori_categoryId", d_cat_id); // data cat id 
				cv.put("uniqueId", userId + packageId + d.getProduct_id()); // unique id
				cv.put("product_id", d.getProduct_id()); // product id 
				cv.put("product_name", d.getProduct_name()); // product name 
				cv.put("cover_path", d.getCover_path()); // cover image URL 
				cv.put("author", d.getAuthor()); // author 
				cv.put("author_ori", d.getAuthor_ori()); // raw author 
				cv.put("cp", d.getCp()); // cp 
				cv.put("cp_ori", d.getCp_ori()); // raw cp 
				cv.put("desc", d.getDesc()); // description 
				cv.put("online_date", d.getOnline_date() + ""); // online date 
				cv.put("offline_date", d.getOffline_date() + ""); // offline date 
				cv.put("released", d.getReleased() + ""); // released 

				cv.put("layer_1_seq", d.layer_1_seq);
				cv.put("layer_2_seq", d.layer_2_seq);
				cvArr.add(cv);
			}
		}

		if (hd.omias != null && hd.omias.size() > 0) {
			for (ServerOMIAEventArticle.ArticleData o : hd.omias) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId); // userId 
				cv.put("packageId", packageId); // packageId 
				cv.put("type", 2); // type omia = 2; 

				cv.put("image_url", o.image_url);
				cv.put("project_and_article_title", o.project_and_article_title);
				cv.put("author_name_and_title", o.author_name_and_title);
				cv.put("bookId", o.book_id);
				cv.put("url", o.url);
				cv.put("project_title", o.project_title);
				cv.put("article_title", o.article_title);
				cv.put("author_name", o.author_name);
				cv.put("author_title", o.author_title);
				cv.put("article_id", o.article_id);
				cv.put("project_tag_id", o.project_tag_id);
				cv.put("project_tag_title", o.project_tag_title);
				cv.put("mission", o.mission);

				cv.put("layer_1_seq", o.layer_1_seq);
				cv.put("layer_2_seq", o.layer_2_seq);

				cv.put("uniqueId", o.book_id + o.article_id); // unique id

				cvArr.add(cv);
			}

		}
		
		if (cvArr.size() > 0) {
			ContentValues[] cvarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvarr);
			ret = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_Popular, cvarr);
		}
		
		return ret;
	}
	
	/**
	 * Replaces the stored popular list of the user and package with the
	 * books, audios and OMIA articles of the response.
	 * @return the number of inserted rows, or -1 if there was nothing to insert
	 */
	public int parsePopular(ServerPopular popular,final String userId,final String packageId){
		int res = -1;
		// The old rows are deleted before the new ones are built. A response whose lists are all
		// null or empty therefore leaves this user and package with no popular rows, and the
		// method still returns -1.
		clearPopular(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		// popular.data itself must be non-null. Only the lists inside it may be null or empty, and
		// those lists are skipped.
		if (popular.data.books!=null&&popular.data.books.size()>0){
			for (ServerBook single:popular.data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				// This column marks the row kind in the shared table: 0 for books here, 1 for
				// audios and 2 for OMIA articles further down.
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				// A missing TTS flag is stored as "2" and a missing special_reader as "0". Any
				// value the server does send, including an empty string, is kept as it is.
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            // A missing version may arrive as null, as an empty string or as the literal text
	            // "null". All three cases store the ISBN combined with the book id. Any other
	            // value stores the ISBN combined with the version, so the key changes whenever the
	            // server version changes.
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            // When the subcategory is null, the key is left out of the row entirely instead of
	            // being put as an explicit null.
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            // Only the exact string "1" marks the row as multimedia. Null, "0" or any other
	            // text stores 0.
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
	            // layer_2_seq is written only for popular rows. The read-usual and new-release
	            // methods store layer_1_seq alone.
	            mCValues.put("layer_2_seq",single.layer_2_seq);
				mPValues.add(mCValues);
			}
		}
		if (popular.data.audios!=null&&popular.data.audios.size()>0){
			for (Audio single:popular.data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                // Both category columns start from the same cat_id.
                mCValues.put("ori_categoryId", catId);
                // Audio rows are keyed by user, package and product id run together with no
                // separator. The same product therefore gets a distinct uniqueId for every user
                // and package pair, while book rows use the bare ISBN with no user or package
                // part.
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                // Concatenating with an empty string stores the dates and the released value as
                // text, whatever type the getters return.
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
                mCValues.put("layer_2_seq",single.layer_2_seq);
				mPValues.add(mCValues);
				
			}
		}
		/**
		 * save omia project data to database
		 */
		if(popular.data.omias!=null && popular.data.omias.size() > 0){
			for(ServerOMIAEventArticle.ArticleData data : popular.data.omias){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				int type = 2;
				mCValues.put("type", type);
				mCValues.put("image_url", data.image_url);
				mCValues.put("project_and_article_title", data.project_and_article_title);
				mCValues.put("author_name_and_title", data.author_name_and_title);
				mCValues.put("bookId", data.book_id);
				mCValues.put("url", data.url);
				mCValues.put("project_title", data.project_title);
				mCValues.put("article_title", data.article_title);
				mCValues.put("author_name", data.author_name);
				mCValues.put("author_title", data.author_title);
				mCValues.put("article_id", data.article_id);
				mCValues.put("project_tag_id", data.project_tag_id);
				mCValues.put("project_tag_title", data.project_tag_title);
				mCValues.put("mission", data.mission);
				mCValues.put("layer_1_seq",data.layer_1_seq);
				mCValues.put("layer_2_seq",data.layer_2_seq);
				mCValues.put("uniqueId",data.book_id + data.article_id);
				mPValues.add(mCValues);
				
			}
		}
		// When the list is empty the insert is skipped entirely. This is how -1 tells "nothing to
		// insert" apart from an insert that reported zero rows.
		if (mPValues.size()>0){
			// The array is presized to the list, so toArray fills this array rather than
			// allocating another.
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            // The result is the count reported by the provider's bulkInsert for this URI.
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Popular,mCBackValues);
		}
		return res;
	}
	/**
	 * Deletes the read-usual rows that match both userId and packageId, and returns how many were
	 * removed. Rows of the same user under other packages stay.
	 */
	public int clearReadUsual(String userId,String packageId){
		final String condition = "userId"
                + " = ? "+" AND " +"packageId" + " = ? ";
        final String[] args = { userId ,packageId};
        int res = cxt.getContentResolver().delete(BookDBProvider.URI_ReadUsual,condition,args);
       return res;
	}
	
	/**
	 * Fills the read-usual table from the home-page payload, which must be non-null; a null or
	 * empty books or audios list is skipped. It writes the same columns as parseReadUsual and
	 * clears the same rows first, so whichever of the two runs last decides what is stored.
	 * Returns the inserted count, or -1 when neither list has entries, in which case the old rows
	 * are already gone.
	 */
	public int parseReadUsualByHome(ServerHomeData.HomeData data,String userId,String packageId) {
		int res = -1;
		clearReadUsual(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.books!=null&&data.books.size()>0){
			for (ServerBook single:data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.audios!=null&&data.audios.size()>0){
			for (Audio single:data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_ReadUsual,mCBackValues);
		}
		return res;
	}
	/**
	 * Does the same replacement as parseReadUsualByHome, but the lists sit under data.data, which
	 * must be non-null. Returns the inserted count, or -1 when both lists are null or empty.
	 */
	public int parseReadUsual(final ServerReadUsual data, String userId, String packageId){
		int res = -1;
		clearReadUsual(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.data.books!=null&&data.data.books.size()>0){
			for (ServerBook single:data.data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.data.audios!=null&&data.data.audios.size()>0){
			for (Audio single:data.data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_ReadUsual,mCBackValues);
		}
		return res;
	}
	
	/**
	 * Deletes only the popular rows of this user and package pair, and returns how many were
	 * removed.
	 */
	public int clearPopular(String userId,String packageId){
		final String condition = "userId"
                + " = ? "+" AND " +"packageId" + " = ? ";
        final String[] args = { userId ,packageId};
        int res = cxt.getContentResolver().delete(BookDBProvider.URI_Popular,condition,args);
       return res;
	}
	
	/**
	 * Replaces the new-release rows of this user and package with the books and audios of the home
	 * payload. Returns the inserted count, or -1 when both lists are null or empty. It shares the
	 * table and the clear step with parseNewRelease, so the later call wins.
	 */
	public int parseNewReleaseByHome(ServerHomeData.HomeData data, String userId, String packageId) {
		int res = -1;
		clearNewRelease(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.books!=null&&data.books.size()>0){
			for (ServerBook single:data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.audios!=null&&data.audios.size()>0){
			for (Audio single:data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease,mCBackValues);
		}
		return res;
	}
	/**
	 * Does the same as parseNewReleaseByHome for the full new-release response, whose data.data
	 * must be non-null. The old rows are cleared even when the response holds nothing to insert.
	 */
	public int parseNewRelease(ServerNewRelease data,String userId,String packageId){
		int res = -1;
		clearNewRelease(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.data.books!=null&&data.data.books.size()>0){
			for (ServerBook single:data.data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.data.audios!=null&&data.data.audios.size()>0){
			for (Audio single:data.data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease,mCBackValues);
		}
		return res;
	}
	/**
	 * Removes only the rows matching both userId and packageId. Its result is the count of deleted
	 * rows, which the parse methods ignore.
	 */
	public int clearNewRelease(String userId,String packageId){
		final String condition = "userId"
                + " = ? "+" AND " +"packageId" + " = ? ";
        final String[] args = { userId ,packageId};
	    return cxt.getContentResolver().delete(BookDBProvider.URI_NewRelease,condition,args);
	}
	/**
	 * Unlike the other clear methods, this one matches on userId alone, so the search results of
	 * every package of the user are removed.
	 */
	public int clearSearchResult(String userId){
		final String condition = "userId"
                + " = ? ";
        final String[] args = { userId };
	    return cxt.getContentResolver().delete(BookDBProvider.URI_WebSearchResult,condition,args);
	}
	
	public int parseSearchResult(ServerSearchResult result, String userId, String searchId) {
		// Old rows for this user are deleted before parsing. A response with no books therefore
		// still clears the previous search. result itself must not be null.
		this.clearSearchResult(userId);
		
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		
		if (result.data != null) {
			// user book
			if (result.data.user_books != null && result.data.user_books.size() > 0) {
				Iterator<ServerSearchResult.BookResult> iter = result.data.user_books.iterator();
				while (iter.hasNext()) {
					ServerSearchResult.BookResult temp = iter.next();
					ContentValues cv = new ContentValues();
					
					cv.put("userId", userId);
					// The type column records which server list a row came from: 0 for user_books,
					// 1 for rent_books, 2 for single_books.
					cv.put("type", 0);
					cv.put("book_id", temp.book_id);
					cv.put("book_name", temp.book_name);
					cv.put("author", temp.author);
					cv.put("cover_path", temp.cover_path);
					cv.put("cp", temp.cp);
					cv.put("format", temp.format);
					// Only single books carry a store page. The other two lists store an empty
					// string.
					cv.put("store_page", "");
					cv.put("searchId", searchId);
					
					cvs.add(cv);
				}
			}
			
			// rent book
			if (result.data.rent_books != null && result.data.rent_books.size() > 0) {
				Iterator<ServerSearchResult.BookResult> iter = result.data.rent_books.iterator();
				while (iter.hasNext()) {
					ServerSearchResult.BookResult temp = iter.next();
					ContentValues cv = new ContentValues();
					
					cv.put("userId", userId);
					cv.put("type", 1);
					cv.put("book_id", temp.book_id);
					cv.put("book_name", temp.book_name);
					cv.put("author", temp.author);
					cv.put("cover_path", temp.cover_path);
					cv.put("cp", temp.cp);
					cv.put("format", temp.format);
					cv.put("store_page", "");
					cv.put("searchId", searchId);
					
					cvs.add(cv);
				}
			}
			
			// single book
			if (result.data.single_books != null && result.data.single_books.size() > 0) {
				Iterator<ServerSearchResult.BookResult> iter = result.data.single_books.iterator();
				while (iter.hasNext()) {
					ServerSearchResult.BookResult temp = iter.next();
					ContentValues cv = new ContentValues();
					
					cv.put("userId", userId);
					cv.put("type", 2);
					cv.put("book_id", temp.book_id);
					cv.put("book_name", temp.book_name);
					cv.put("author", temp.author);
					cv.put("cover_path", temp.cover_path);
					cv.put("cp", temp.cp);
					cv.put("format", temp.format);
					cv.put("store_page", temp.store_page);
					cv.put("searchId", searchId);
					
					cvs.add(cv);
				}
			}
			
		}
		
		// -1 means nothing was inserted and is not a row count. Callers must not treat it as 0.
		int count = -1;
		if (cvs.size() > 0) {
			ContentValues[] cvs_array = new ContentValues[cvs.size()];
			cvs.toArray(cvs_array);
			count = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_WebSearchResult, cvs_array);
		}
		return count;
	}
	
	/**
	 * Deletes every download-history row for userId and returns the number of rows removed.
	 */
	public int clearUserDownloadRecord(String userId) {
        String selection = "userId = ? ";
        String[] selectionArgs = {userId};
        
        return cxt.getContentResolver().delete(BookDBProvider.URI_DownloadHistory, selection, selectionArgs);
	}
	
	public int parseUserDownloadRecord(ServerUserDownloadRecords records, String userId) {
		// The user's whole download history is replaced. Existing rows are removed even when
		// records is null or empty.
		clearUserDownloadRecord(userId);
		
		ContentValues[] cvs = new ContentValues[0];
		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
		if (records != null){
			List<ServerUserDownloadRecord> bookList = records.getBooks();
			if (bookList != null && bookList.size() > 0){
				for (ServerUserDownloadRecord record : bookList){
					ContentValues cv = new ContentValues();
					cv.put("userId", userId);
					cv.put("bookId", record.getBook_id());
					cv.put("ISBN", record.getISBN());
					cv.put("bookName", record.getBook_name());
					cv.put("bookAuthor", record.getBook_author());
					cv.put("bookCp", record.getBook_cp());
					cv.put("format", record.getFormat());
					cv.put("desc", record.getDesc());
					cv.put("bookCategory", record.getBook_category());
					cv.put("bookCategoryName", record.getBook_category_name());
					cv.put("bookCoverHuge", record.getBook_cover_huge());
					cv.put("bookCoverLarage", record.getBook_cover_larage());
					cv.put("downloadtime", record.getDownloadtime());
					// The server may send the text "null" in any letter case. That value, null and
					// "" all fall back to the plain book category, so fixCategory is never empty
					// when book_category is set.
					if (record.getFix_category() != null && !record.getFix_category().equalsIgnoreCase("null") && !record.getFix_category().isEmpty()) {
						cv.put("fixCategory", record.getFix_category());
					} else {
						cv.put("fixCategory", record.getBook_category());
					}
					if (record.getFix_category_name() != null && !record.getFix_category_name().equalsIgnoreCase("null") && !record.getFix_category_name().isEmpty()) {
						cv.put("fixCategoryName", record.getFix_category_name());
					} else {
						cv.put("fixCategoryName", record.getBook_category_name());
					}
					// get is18x info
					boolean category18x = BookDBManager.is18xCategoryOrIsbn(record.getBook_category());
					boolean isbn18x = BookDBManager.is18xCategoryOrIsbn(record.getISBN());						
					int book18x = category18x || isbn18x ? 1 : 0;
					cv.put("is18X", book18x);		
					
					cvList.add(cv);
				}
			}						
		}
		
		if(cvList.size() > 0) {
			cvs = new ContentValues[cvList.size()];
			cvList.toArray(cvs);
		}
		
		// Returns -1 when there was nothing to insert, the same as parseSearchResult.
		int count = -1;
		if (cvs.length > 0) {
			count = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_DownloadHistory, cvs);
		}
		
		return count;
	}
	
	public void openBlogReader(Context cxt, String blogId, String blogUrl, boolean needLogin) {
		// This overload passes blogId in the omiaId position and an empty string as the book id,
		// so the reader receives it under BUNDLE_BLOG_ARTICLE_ID. It always opens in BLOG mode.
		this.openBlogReader(cxt, blogId, "", blogUrl, needLogin, BlogArticleFragment.ArticleIntent.BLOG);
	}
	
	public void openBlogReader(Context context, String omiaId, String blogId, String blogUrl, boolean needLogin, BlogArticleFragment.ArticleIntent articleIntent) {
		this.openBlogReader(context, omiaId, blogId, blogUrl, needLogin, articleIntent, null);
	}
	
	public void openBlogReader(Context context, String omiaId, String blogId, String blogUrl, boolean needLogin, BlogArticleFragment.ArticleIntent articleIntent, String gaCategory) {
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_BLOG_ARTICLE_URL", blogUrl);
		bundle.putString("BUNDLE_BLOG_ARTICLE_ID", omiaId);
		bundle.putString("BUNDLE_BLOG_BOOK_ID", blogId);
		bundle.putBoolean("BUNDLE_BLOG_NEED_LOGIN", needLogin);
		
		bundle.putString("BUNDLE_GA_CATEGORY", gaCategory);
		
		// A null articleIntent falls back to "BLOG". An enum value other than BLOG or OMIA leaves
		// BUNDLE_IS_OMIA_ARTICLE unset.
		if(articleIntent != null) {
			switch(articleIntent) {
				case BLOG :
					bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "BLOG");
					break;
				case OMIA :
					bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "OMIA");
					break;
				default :
					break;
			}
		} else {
			bundle.putString("BUNDLE_IS_OMIA_ARTICLE", "BLOG");
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClass(context, BlogArticleReaderActivity.class);	
		i.putExtras(bundle);		
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
		// Activity, such as an application or service context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		context.startActivity(i);													
	}
	
	public int clearNewRentPackageFlag(String userId, String packageId) {
		return BookDBManager.getInst().clearNewRentPackageFlag(userId, packageId);
	}
	
	public void clearAllNewRentPackageFlag(String userId) {
		BookDBManager.getInst().clearAllNewRentPackageFlag(userId);
		// Observers of the bookshelf package filter are notified so that they reload without the
		// "new" flags.
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
	}	

	/**
	 * This method and the similar ones below only queue a task and return its id. The result
	 * arrives asynchronously.
	 */
	public long sendUserDownloadLogV5(UserDownloadLogRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_USER_DOWNLOAD_LOG_V5, param);
		
		return taskId;
	}

	public long sendCookieClickLogV5(CookieClickLogRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_COOKIE_CLICK_LOG_V5, param);
		
		return taskId;
	}
		
	public long hideBookDownloadLogV5(HideBookDownloadLogRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.HIDE_BOOK_DOWNLOAD_LOG_V5, param);
		
		return taskId;
	}
	
	public void getIapInfo() {
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_IAP_INFO);
	}
	
	public boolean sendIapReceipt(int idx) {
		List<IapUnSendData> iapTokenList = UserPreferencesManager.getInstance().getUnSendIapTokenList();
		
		// Returns false, and queues nothing, when no unsent receipts are stored or idx is past the
		// end of the list.
		if(iapTokenList == null || iapTokenList.size() == 0 || idx >= iapTokenList.size()) return false;
		
		String sessionId = UserPreferencesManager.getInstance().getSessionId();						
		// The item id and token are read from the stored list on every call. The entry is not
		// removed from that list here.
		HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_IAP_RECEIPT, sessionId, iapTokenList.get(idx).itemId, iapTokenList.get(idx).token);	
		
		return true;
	}
	
	public long getAudioPkgCategoryV5(boolean isHexUrl) {
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		
		// Without a mission auth token for the current user, no request is queued and -1 is
		// returned.
		if(token == null) {
    		return -1;
    	} 		
		AudioPkgCategoryRequestParam param = new AudioPkgCategoryRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, isHexUrl);
		
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_PKGCATEGORY_V5, param);
		
		return taskId;
	}
		
	public long getAudioBookListV5(List<String> audioPkgId, String audioPkgCategory, boolean useLastUpdate, boolean isForce) {		
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		
		if(token == null) {
    		return -1;
    	}
		
		// Returns -1 when there is no mission token, when the list is null or empty, or when the
		// category is empty. No task is queued in these cases.
		if(audioPkgId == null || audioPkgId.size() == 0 || audioPkgCategory == null || audioPkgCategory.length() == 0) {
			return -1;
		}
		
		String lastUpdate = "";
		// An incremental fetch happens only for a single package with useLastUpdate. In every
		// other case the stored last-update value for each package is reset to "". That forces a
		// full list on the next fetch as well as this one.
		if(audioPkgId.size() == 1) {
			if(useLastUpdate) {
				lastUpdate = UserPreferencesManager.getInstance().getAudioBookListLastUpdate(userId, audioPkgCategory, audioPkgId.get(0));
			} else {
				UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, audioPkgCategory, audioPkgId.get(0), lastUpdate);
			}
		} else {
			for(String id : audioPkgId) {
				UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, audioPkgCategory, id, lastUpdate);
			}
		}
		
		// The ids are joined with commas, and the trailing comma is cut off, so ["a","b"] becomes
		// "a,b".
		StringBuilder bookIdList = new StringBuilder();		
		for(String temp : audioPkgId) {
			bookIdList.append(temp);
			bookIdList.append(",");
		}
		String bookIds = bookIdList.toString();
		int lastIndex = bookIds.lastIndexOf(",");
		if(lastIndex != -1) {
			bookIds = bookIds.substring(0, lastIndex);
		}
		
		AudioBookListRequestParam param = new AudioBookListRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), audioPkgCategory, bookIds, lastUpdate, userId, isForce);
				
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_BOOKLIST_V5, param);
		
		return taskId;
	}
	
	public long getAudioBookListV5(String audioPkgId, String audioPkgCategory, boolean useLastUpdate) {
		List<String> bookIdList = new ArrayList<String>();
		bookIdList.add(audioPkgId);
		
		return getAudioBookListV5(bookIdList, audioPkgCategory, useLastUpdate, false);
	}
	
	public long getAudioInfoV5(String bookId, String type, String audioPkgCategory) {			
		List<String> bookIdList = new ArrayList<String>();
		bookIdList.add(bookId);
		return getAudioInfoV5(bookIdList, type, audioPkgCategory);
	}
	
	public long getAudioInfoV5(List<String> bookId, String type, String audioPkgCategory) {
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);

		if(token == null) {
			return -1;
		}

		// -1 means no request was queued, either because there is no token or because an argument
		// is null or empty.
		if(bookId == null || bookId.size() == 0 || type == null || type.length() == 0 || audioPkgCategory == null || audioPkgCategory.length() == 0) {
			return -1;
		}
		
		// The ids are joined the same way as in getAudioBookListV5, so ["a","b"] becomes "a,b".
		StringBuilder bookIdList = new StringBuilder();		
		for(String temp : bookId) {
			bookIdList.append(temp);
			bookIdList.append(",");
		}
		String bookIds = bookIdList.toString();
		int lastIndex = bookIds.lastIndexOf(",");
		if(lastIndex != -1) {
			bookIds = bookIds.substring(0, lastIndex);
		}

		AudioInfoRequestParam param = new AudioInfoRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), type, audioPkgCategory, bookIds, userId);
		
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_INFO_V5, param);
		
		return taskId;
	}
	
	public long sendUserAudioDownloadLogV5(String isBn, String bookId, String audioBookId, String downloadTime, int completeTreeNumber) {
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		
		if(token == null) {
    		return -1;
    	}
		
		AudioDownloadLogRequestParam param = new AudioDownloadLogRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), isBn, bookId, audioBookId, downloadTime, completeTreeNumber);
		
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_AUDIO_DOWNLOAD_LOG_V5, param);
		
		return taskId;		
	}
	
	public long sendWorldBookDayUserLocation(WorldBookDayUserLocationParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_WORLD_BOOK_DAY_USER_LOCATION_V5, param);
		
		return taskId;
	}
	
	public long getArDataV5(GetArDataRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AR_DATA_V5, param);
		
		return taskId;
	}
	
	public long getRecommenderV5(int index, int size) {
		long taskId = -1;
		
		String userId = SystemManager.getInstance().getCurrentUser();
		UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
		
		if(token == null) {
    		return taskId;
    	}
		
		// index is passed to the constructor and size becomes the request limit.
		GetRecommenderRequestParam param = new GetRecommenderRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, index);
		param.setLimit(size);
		
		taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMENDER_V5, param);
		
		return taskId;
	}
	
	public long getCompanyArData(GetCompanyArDataRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_COMPANY_AR_DATA, param);
		
		return taskId;
	}
	
	public long get3DBookPictures(Get3DBookPicturesRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_3D_BOOK_JPG, param);
		
		return taskId;
	}
	
	public long getNewARObjZip(GetNewARObjZipRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_NEW_AR_OBJ_ZIP, param);
		
		return taskId;
	}
	
	public long getOMIAEventArticle(GetOMIAEventArticleRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_OMIA_EVENT_ARTICLE, param);
		
		return taskId;
	}
	
	public long getOMIAEventArticleRecommend(GetOMIAEventArticleRecommendRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_OMIA_EVENT_ARTICLE_RECOMMEND, param);
		
		return taskId;
	}
	
	public long familyCheck(FamilyCheckParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.FAMILY_CHECK, param);
		return taskId;
	}
	
	public long GetPopular(TokenOnlyParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_POPULAR, param);
		
		return taskId;
	}
	
	public long GetNewRelease(TokenOnlyParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_NEW_RELEASE, param);
		
		return taskId;
	}

	public int updateCategorySelectedTimes(String categoryL1, String categoryL1Name, String categoryL2, long updateTime) {
		// Selection counts are never recorded for 18X categories. 0 is returned and the database
		// is left alone.
		if(BookDBManager.is18xCategoryOrIsbn(categoryL2)) {
			return 0;
		}
		
		return BookDBManager.getInst().updateCategorySelectedTimes(categoryL1, categoryL1Name, categoryL2, updateTime);
	}

	public long getCategorySelectedTimes(String categoryL1, String categoryL1Name, String categoryL2) {
		// 18X categories always report 0, whatever is stored.
		if(BookDBManager.is18xCategoryOrIsbn(categoryL2)) {
			return 0;
		}
		
		return BookDBManager.getInst().getCategorySelectedTimes(categoryL1, categoryL1Name, categoryL2);
	}
	
	public void refreshCategorySelectedTimes(String categoryL1, String categoryL1Name, String categoryL2) {
		// 18X categories are skipped, which matches updateCategorySelectedTimes.
		if(BookDBManager.is18xCategoryOrIsbn(categoryL2)) {
			return;
		}
		
		BookDBManager.getInst().refreshCategorySelectedTimes(categoryL1, categoryL1Name, categoryL2);
	}
	
	public List<Pair<String, String>> getTop6CategorySelectedTimes(String categoryL1, String categoryL1Name){
		return BookDBManager.getInst().getTop6CategorySelectedTimes(categoryL1, categoryL1Name);
	}
	
	public int getAudioCategoryDataCount(String categoryL1, String categoryL2, String categoryL2Name) {
		return BookDBManager.getInst().getAudioCategoryDataCount(categoryL1, categoryL2, categoryL2Name);
	}
	
	public long getFavorite(GetFavoriteParam param)  {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_FAVORITE, param);
		
		return taskId;
	}
	
	public long GetReadUsual(TokenOnlyParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_READ_USUAL, param);
		
		return taskId;
	}
	
	public long GetHomeData(TokenOnlyParam param, boolean isForce) {
		long taskId;
		// isForce queues a request even when one is already running. Otherwise -1 is returned
		// while a home-data request is in flight.
		if(isForce) {
			taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_DATA, param);
		} else {
			if(GetHomeDataRequest.isGetHomeDataRequestRunning) {
				taskId = -1;
			} else {
				taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_DATA, param);
			}
		}
		
		return taskId;
	}
	
	public long GetBookSearchResult(GetBookSearchResultParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_SEARCH_RESULT, param);
		
		return taskId;
	}
	
	public long sendPrivacyStatementConfirmLog(PrivacyStatementConfirmLogRequestParam param) {
		long taskId = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_PRIVACY_STATEMENT_CONFIRM_LOG, param);
		
		return taskId;
	}

	public int removeDownloadRecord(String userId, String bookId) {
		return BookDBManager.getInst().removeDownloadRecord(userId, bookId);
	}

	public void cancelNotification(Activity activity, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	// GCM logging is a no-op in this build.
	public void saveGcmLog(String log) {}

	public void scheduleNotification(Activity activity, int notificationId, long triggerTime, String title, String message) {}

    /**
     * toString gives the lower-case strings "all", "books" and "monthly" instead of the constant
     * names.
     */
    public enum ListType {
    	ALL {
    		public String toString() {
    			return "all";
    		}   		
    	},
    	BOOKS {
    		public String toString() {
    			return "books";
    		}	
    	},
    	MONTHLY {
    		public String toString() {
    			return "monthly";
    		}
    	};
    }
    
    /**
     * toString gives "1" for ALL and "0" for NOT instead of the constant names.
     */
    public enum ALLRESULT {
    	ALL {
    		public String toString() {
    			return "1";
    		}   		
    	},
    	NOT {
    		public String toString() {
    			return "0";
    		}	
    	};
    }
	
	public interface SyncBookInfoListener {
		public void onSyncBookInfoFinish(String bookId, String bookCover);
	}

}
