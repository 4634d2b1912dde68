package com.cyvoria.eReader.book;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;

/**
 * Downloads the books a web page asks for through a link "&lt;scheme&gt;://download/id1/...&amp;id2/...".
 * The link is kept until the books can be queued: at once, or, while the app's book list is
 * being updated, when the update succeeds.
 */
public class WebBookDownloader {
	private static final String TAG = "WebBookDownloader";
	private static final String PREFS_NAME = "WebBookDownloader";
	private static final String KEY_LINK = "webReturn";

	/**
	 * Keeps the link of a web download request and queues its books unless the app update is
	 * still running.
	 */
	public static void setWebReturn(Context context, String data) {
		if (context == null || data == null || data.length() == 0) {
			return;
		}
		getPrefs(context).edit().putString(KEY_LINK, data).apply();
		String userId = SystemManager.getInstance().getCurrentUser();
		if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId) != SyncDataLogic.AppUpdateState.APP_UPDATEING) {
			executeWebBookDownload(context);
		}
	}

	public static boolean hasWebBookDownload(Context context) {
		return context != null && getPrefs(context).getString(KEY_LINK, null) != null;
	}

	/**
	 * Queues a whole-book download of each book id in the kept link for the current user and
	 * forgets the link. Ids of books the user has no book info for are skipped by DownloadLogic.
	 */
	public static void executeWebBookDownload(Context context) {
		if (context == null) {
			return;
		}
		String data = getPrefs(context).getString(KEY_LINK, null);
		getPrefs(context).edit().remove(KEY_LINK).apply();
		if (data == null) {
			return;
		}
		String prefix = context.getString(R.string.app_scheme_txt) + "://download/";
		if (data.startsWith(prefix)) {
			data = data.substring(prefix.length());
		}
		String userId = SystemManager.getInstance().getCurrentUser();
		for (String item : data.split("&")) {
			String bookId = item.split("/")[0];
			if (bookId.length() > 0) {
				LogUtil.i(TAG, "download book from web: " + bookId);
				DownloadLogic.getInstance().startDownload(userId, bookId);
			}
		}
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
