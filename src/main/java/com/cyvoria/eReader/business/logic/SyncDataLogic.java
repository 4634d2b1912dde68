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
	private Context cxt;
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

	public interface SyncTrialBookListener{
		public void onSyncBookInfoFinish(String userId);
	}

	public interface SyncBookListListener{
		public void onSyncBookListFinish(String userId, long taskId);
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
			insertTrialBook((ServerBookInfo) bookInfos.getBooks().get(0), userId);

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

}
