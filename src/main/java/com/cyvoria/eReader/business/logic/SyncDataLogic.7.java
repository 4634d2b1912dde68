package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetSingleBookRequestV5;
import com.cyvoria.eReader.request.pis.DeleteArticlesInteractionRequest;
import com.cyvoria.eReader.request.pis.PostArticlesInteractionRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerPkgCategory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zk.android.networking.Request;

/**
 * This class is for sync feature
 *
 */

public class SyncDataLogic {
	private static final String LOGTAG = SyncDataLogic.class.getSimpleName();
	private Context cxt;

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
}
