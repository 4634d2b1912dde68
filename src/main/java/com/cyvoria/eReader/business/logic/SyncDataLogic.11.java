package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetMissionActivityRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRequestV5;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.server.data.ServerAudioPkgCategory;
import com.cyvoria.eReader.server.data.ServerBlogCategories;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zk.android.networking.Request;

/**
 * Builds mission and blog requests from the current user's stored mission tokens, and writes
 * server responses for blog categories and audio packages into the local provider tables.
 */
public class SyncDataLogic {

	/**
	 * The parse and clear methods use this for the ContentResolver, so it must be set before any
	 * of them runs.
	 */
	private Context cxt;
	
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

}
