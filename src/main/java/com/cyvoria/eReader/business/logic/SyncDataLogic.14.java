package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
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
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetHomeDataRequest;
import com.cyvoria.eReader.server.data.ServerSearchResult;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecord;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncDataLogic {
	private Context cxt;
	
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

	// Notification and GCM logging are no-ops in this build.
	public void cancelNotification(Activity activity, int notificationId) {}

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

	public enum AppUpdateState {
		APP_UPDATE_FAIL,
		APP_UPDATEING,
		APP_UPDATE_SUCCESS,
		APP_UPDATE_TIMEOUT,
		APP_SESSION_KEY_FAIL
	}
	
	public interface SyncBookListListener {
		/**
		 * booklistAmount is the number of books synced for the list named by listTypeString.
		 */
		public void onSyncBookListFinish(String listTypeString, long booklistAmount);
	}
	
	public interface SyncBookInfoListener {
		public void onSyncBookInfoFinish(String bookId, String bookCover);
	}

	public interface SyncTrialBookListener {
		public void onSyncBookInfoFinish(String bookId);
	}
}
