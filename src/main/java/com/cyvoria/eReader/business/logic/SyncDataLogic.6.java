package com.cyvoria.eReader.business.logic;

import android.content.Context;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PisResultCode;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.UploadGCMTokenRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.cyvoria.eReader.util.LogUtil;
import java.util.ArrayList;

import zk.android.networking.Request;

/**
 * Queues server requests for the current user and applies the server responses to the local
 * database and preferences.
 */
public class SyncDataLogic {
	private final static String LOGTAG;

	private Context cxt;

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
}
