package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import java.util.ArrayList;

/**
 * Groups the book queries, trial-reading checks and the purchase, rent and login prompts; every
 * dialog here is shown only when the given Activity is a FragmentActivity.
 */
public class BookLogic {

	/**
	 * clickPushBuyBook passes Push_Msg from this set to clickBuyBook; the other values are not
	 * used in this class.
	 */
	public enum BookSelfType {
		Recommend_Book,
		Recommend_Article,
		Cloud,
		Subscrption,
		Local_Read_Time,
		Local,
		Custom_Category,
		Personal_Knowledge,
		Push_Msg,
		Personal_Lover,
		Search,
		BookInfo_Catalog,
		Web_Article,
		Collect_Article,
		EDM,
		Import_Book,
		Reader,
		From_Facebook,
		From_Reader_Extension_Article,
		Buy,
		Download_History,
		Re_Collect_Article,
		Recommend_Theme,
		Book_Chapter,
		NONE
	}

	/**
	 * Passed through buyOrJoinOrSubscribe to setBookNotify and cancelBookNotify.
	 */
	public interface BookNotifyTicketListener {
		void onReceivedTicket(long ticket);
	}

	public CursorLoader getMonitorBookIntroductionCursorLoader(Activity activity, String truckID) {
		CursorLoader cursorLoader = null;
		String[] projection = new String[]{BookDetailTable._id, "description"};
		String selection = "bookId = ? ";
		String[] selectionArgs = new String[]{truckID};
		Uri contentUri = BookDBProvider.URI_BookDetail;

		cursorLoader = new CursorLoader(
				activity,
				contentUri,
				projection,
				selection,
				selectionArgs,
				null);
		// A content change reloads the cursor at most once per second; the same throttle is set on
		// every loader here.
		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	/*
	 * selectionArgs: 使用者ID, 書本ID, null, 排序, 是否只取有效章節 ("1"/"0")
	 */
	public CursorLoader getMonitorBookInfoCatalogByMaskCursorLoader(Activity activity, String bookId, boolean asc, boolean validOnly) {
		CursorLoader cursorLoader = null;
		Uri contentUri = BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask;

		String sortOrder = "";
		if (asc)
			sortOrder = "ORDER BY chapter ASC ";
		else
			sortOrder = "ORDER BY chapter DESC ";

		String userId = SystemManager.getInstance().getCurrentUser(); //目前使用者ID;
		String[] selectionArgs;
		if(validOnly) {
			// The provider reads these arguments by position: user, book, an unused null slot, the
			// ORDER BY clause and the valid-only flag. Keep that order.
			selectionArgs = new String[]{userId, bookId, null, sortOrder, "1"};
		}else {
			selectionArgs = new String[]{userId, bookId, null, sortOrder, "0"};
		}
		cursorLoader = new CursorLoader(activity, contentUri, null, null, selectionArgs, null);

		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	/*
	 * 取得ＥＰＵＢ章節＿＿目錄
	 */
	public CursorLoader getCPCatalogListCursorLoader(Activity activity, String bookID, boolean orderByCatalogOrder) {
		CursorLoader cursorLoader = null;

		Uri contentUri = BookDBProvider.URI_EPubChapterListLoader;

		String searchItem = SystemManager.getInstance().getCurrentUser(); //目前使用者ID;
		String[] selectionArgs;

		// Only with this third argument is the list ordered by catalogOrder; without it the
		// provider gets a two-element array.
		if (orderByCatalogOrder)
			selectionArgs = new String[]{searchItem, bookID, "catalogOrder"};
		else
			selectionArgs = new String[]{searchItem, bookID};

		cursorLoader = new CursorLoader(
				activity,
				contentUri,
				null,
				null,
				selectionArgs,
				null);

		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	/*
	 * 同步查詢章節下載資訊 (依遮罩)
	 */
	public Cursor syncGetMonitorBookInfoCatalogByMaskCursorLoader(String userId, String bookId, boolean asc) {
		Cursor ret = null;
		Context context = HBApplication.getAppContext();
		ContentResolver cr = context.getContentResolver();

		Uri contentUri = BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask;

		String sortOrder = "";
		if (asc)
			sortOrder = "ORDER BY chapter ASC ";
		else
			sortOrder = "ORDER BY chapter DESC ";


		String[] selectionArgs = new String[]{userId, bookId, null, sortOrder};
		ret = cr.query(contentUri, null, null, selectionArgs, null);

		return ret;
	}

	/*
	 * 是否有章節結構 (檔案類型 1, 2, 3 不查詢)
	 */
	public boolean haveBookCategories(String bookId, String bookFilePath, int fileType) {
		boolean havBookCategories = false;
		// File types 1, 2 and 3 are reported as having no chapter structure without querying.
		if (fileType == 1 || fileType == 2 || fileType == 3) {
			return havBookCategories;
		}

		Cursor cursor = null;
		try {
			cursor = BookDBManager.getInst().getBookChapterDownloadInfoByMask(bookId, bookFilePath, false);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					havBookCategories = true;
				}
				cursor.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return havBookCategories;
	}

	public CursorLoader getMonitorBookCatalogByMaskCursorLoader(Activity activity, String bookId, boolean validOnly) {
		CursorLoader cursorLoader = null;

		// Always ascending by chapter.
		cursorLoader = getMonitorBookInfoCatalogByMaskCursorLoader(activity, bookId, true, validOnly);
		return cursorLoader;
	}

	public CursorLoader getMonitorChapterAllItemCursorLoader(Activity activity, String bookId, int chapterNo, boolean masked) {
		CursorLoader cursorLoader = null;
		Uri contentUri = null;

		String[] selectionArgs = new String[]{bookId, String.valueOf(chapterNo)};

		// masked chooses the mask-based chapter query; otherwise the streaming download queue for
		// that chapter is read. Both take the book id and the chapter number as a string.
		if (masked) {
			contentUri = BookMutliCmdProvider.URI_GetChapterAllItemInfoByMask;
			cursorLoader = new CursorLoader(
					activity,
					contentUri,
					null,
					null,
					selectionArgs,
					null);
		} else {
			contentUri = StreamingDownloadProvider.URI_GET_CHAPTER_ALL_QUEUE_ITEM;
			cursorLoader = new CursorLoader(
					activity,
					contentUri,
					null,
					null,
					selectionArgs,
					null);
		}

		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	public CursorLoader getMonitorBookAllItemCursorLoader(Activity activity, String bookId, boolean masked) {
		CursorLoader cursorLoader = null;
		Uri contentUri = null;

		String[] selectionArgs = new String[]{bookId};

		if (masked) {
			contentUri = BookMutliCmdProvider.URI_GetBookAllItemInfoByMask;
			cursorLoader = new CursorLoader(
					activity,
					contentUri,
					null,
					null,
					selectionArgs,
					null);
		} else {
			contentUri = StreamingDownloadProvider.URI_GET_BOOK_ALL_QUEUE_ITEM;
			cursorLoader = new CursorLoader(
					activity,
					contentUri,
					null,
					null,
					selectionArgs,
					null);
		}

		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}

	/**
	 * The returned cursor is not closed here, so the caller owns it; it may be null.
	 */
	public Cursor getMonitorBookAllItemCursor(String bookId, boolean masked) {
		Cursor cr = null;
		if (masked) {
			cr = BookDBManager.getInst().getBookAllItemByMask(bookId, true);
		} else {
			cr = BookDBManager.getInst().getBookAllItemNoMask(bookId);
		}
		return cr;
	}

	public boolean isHaveBookStructure(String bookId, String bookFilePath) {
		boolean isHaveBookStructure = false;
		isHaveBookStructure = BookDBManager.getInst().isHaveBookStructure(bookId, bookFilePath);
		return isHaveBookStructure;
	}

	/**
	 * 取得未看過的章節列表
	 */
	private ArrayList<Integer> getBookMaskListNotReadListByChapter(String bookId) {

		ArrayList<Integer> noReadChapterList = new ArrayList<Integer>();
		Cursor cursor = BookDBManager.getInst().getBookMaskListNotReadListByChapter(bookId);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
					noReadChapterList.add(chapter);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return noReadChapterList;
	}

	/**
	 * 回傳是否為試閱章節，不是則顯示提示
	 */
	public boolean checkTrialBookChapterDialog(Activity activity, String bookId, int chapter) {
		boolean isTrialChapter = checkTrialBookChapter(bookId, chapter);
		if (!isTrialChapter) {
			showJoinRentDlg(activity, "");
		}

		return isTrialChapter;
	}

	/**
	 * 回傳是否為試閱頁面，不是則顯示提示
	 */
	public boolean checkTrialBookPageDialog(Activity activity, String bookId, int pageNo) {
		boolean isTrialChapter = checkTrialBookPage(bookId, pageNo);
		if (!isTrialChapter) {
			showJoinRentDlg(activity, "");
		}

		return isTrialChapter;
	}

	/**
	 * 回傳是否為試閱章節
	 */
	public boolean checkTrialBookChapter(String bookId, int chapterNo) {

		// When the limitation cursor is null the chapter counts as not readable.
		boolean canRead = false;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
					if (chapterNo == chapter) {
						canRead = true;
					}
				} while (cursor.moveToNext());
			} else {
				canRead = true;
			}
			cursor.close();
		}
		return canRead;

	}

	/**
	 * 回傳是否為試閱頁面
	 */
	public boolean checkTrialBookPage(String bookId, int pageNo) {
		boolean canRead = false;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int page = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
					if (pageNo == page) {
						canRead = true;
					}
				} while (cursor.moveToNext());
			} else {
				canRead = true;
			}
			cursor.close();
		}
		return canRead;
	}

	/**
	 * 回傳試閱章節列表
	 */
	public ArrayList<Integer> getBookLimitationCanReadListByChapter(String bookId) {

		ArrayList<Integer> CanReadChapterList = new ArrayList<Integer>();
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
					CanReadChapterList.add(chapter);
					Log.d("", "canReadChapter: " + chapter);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return CanReadChapterList;
	}

	/**
	 * 回傳試閱頁面列表
	 */
	public ArrayList<Integer> getBookLimitationCanReadListByPage(String bookId) {

		ArrayList<Integer> CanReadPageList = new ArrayList<Integer>();
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int page = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
					CanReadPageList.add(page);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return CanReadPageList;
	}

	/**
	 * 回傳試閱頁面列表
	 */
	public int[] getBookLimitationCanReadPageList(String bookId) {

		int[] pageNoList = null;

		ArrayList<Integer> CanReadPageList = getBookLimitationCanReadListByPage(bookId);
		if (CanReadPageList.size() > 0) {
			pageNoList = new int[CanReadPageList.size()];
		} else {
			pageNoList = new int[0];
			return pageNoList;
		}

		for (int i = 0; i < CanReadPageList.size(); i++) {
			pageNoList[i] = CanReadPageList.get(i);
		}

		return pageNoList;
	}

	/**
	 * 回傳試閱章節列表
	 */
	public int[] getBookLimitationCanReadChapterList(String bookId) {

		int[] ChapterLists = null;

		ArrayList<Integer> CanReadChapterList = getBookLimitationCanReadListByChapter(bookId);
		if (CanReadChapterList.size() > 0) {
			ChapterLists = new int[CanReadChapterList.size()];
		} else {
			ChapterLists = new int[0];
			return ChapterLists;
		}

		for (int i = 0; i < CanReadChapterList.size(); i++) {
			ChapterLists[i] = CanReadChapterList.get(i);
		}

		return ChapterLists;
	}

	/**
	 * 回傳未看過的章節列表
	 */
	public int[] getMaskListNotReadChapter(String bookId) {

		int[] notReadChapter = null;

		ArrayList<Integer> CanReadChapterList = getBookMaskListNotReadListByChapter(bookId);
		if (CanReadChapterList.size() > 0) {
			notReadChapter = new int[CanReadChapterList.size()];
		} else {
			notReadChapter = new int[0];
			return notReadChapter;
		}

		for (int i = 0; i < CanReadChapterList.size(); i++) {
			notReadChapter[i] = CanReadChapterList.get(i);
		}

		return notReadChapter;
	}

	public void buyOrJoinOrSubscribe(Activity context, OrderBookNotificationParam param, boolean canNotify, boolean isBooked, int isPurchased, BookNotifyTicketListener listener) {

		// With no network this does nothing at all; no dialog and no notification change.
		if (SystemManager.checkNetWorkState(context)) {
			PersonalLogic personalMgr = PersonalLogic.getInstance();
			boolean isLogin = personalMgr.isLogin();

			if (canNotify || !isLogin) {
				// isPurchased is checked first, so param.getType() is read only when isPurchased
				// is nonzero. Type "2" always leads to the buy dialog.
				if (isPurchased == 0 || param.getType().equals("2")) {
					this.showBuyBookDlg(context);
				} else {
					this.showJoinRentDlg(context, param.getPkg_id());
				}
			} else {
				// Logged in and not allowed to notify: toggles the book notification based on its
				// current state.
				if (isBooked) {
					cancelBookNotify(context, param, listener);
				} else {
					setBookNotify(context, param, listener);
				}
			}
		}
	}

	private void showBuyBookDlg(Activity context) {
		// Login state is read once here and captured by the button listeners, so logging in while
		// the dialog is open does not change what the right button does.
		boolean isLogin = PersonalLogic.getInstance().isLogin();
		String message = "";
		String rightButtonStr = "";
		if (isLogin) {
			message = context.getString(R.string.kbook_alert_add_to_monthly);
			rightButtonStr = "加入";
		} else {
			message = context.getString(R.string.kbook_alert_no_login);
			rightButtonStr = "確定";
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
				2, R.style.KollectDialog);
		dialogFragment.setTitle(context.getString(R.string.kbook_alert) + "\n\n" + message);
		dialogFragment.setCancelable(false);

		dialogFragment.setLeftButton(context.getString(R.string.reader_button_no), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining clears the stored UTM string; on the logged-in path the right button
				// leaves it in place.
				SystemManager.getInstance().setUtmStr("");
				dialogFragment.dismiss();
			}
		});

		dialogFragment.setRightButton(rightButtonStr, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogFragment.dismiss();

				if (isLogin) {
					// Without connectivity the right button only closes the dialog.
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().addToMonthPkgURI(context);
					}
				} else {
					// JUMP to WebLogin
					SystemManager.getInstance().setUtmStr("");
					Intent it1 = new Intent();
					it1.setClass(context, WebLoginActivity.class);
					context.startActivity(it1);

					// MainActivityV5 is kept under the login screen; any other activity is
					// finished.
					if (!(context instanceof MainActivityV5))
						context.finish();
				}
			}

		});

		if (context instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(),
					"KollectDialogFragment");
		} else {
			// The dialog is never shown for a plain Activity; only a warning is logged.
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	public void showGoToBookstoreBuyBook(Activity context, String bookId) {
		boolean isLogin = PersonalLogic.getInstance().isLogin();
		String message = "";
		if (isLogin) {
			message = context.getString(R.string.kbook_alert_go_to_bookstore_buy);
		} else {
			message = context.getString(R.string.kbook_alert_no_login);
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
				2, R.style.KollectDialog);
		dialogFragment.setTitle(context.getString(R.string.kbook_alert) + "\n\n" + message);
		dialogFragment.setCancelable(false);

		dialogFragment.setLeftButton(context.getString(R.string.reader_button_no), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});

		dialogFragment.setRightButton("確定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogFragment.dismiss();

				if (isLogin) {
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().buyBookURI(context, bookId);
					}
				} else {
					// JUMP to WebLogin
					Intent it1 = new Intent();
					// The two branches differ only in the context given to setClass; both start
					// from the passed activity and finish it unless it is MainActivityV5.
					if (SystemManager.getInstance().isPad()) {
						it1.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
						context.startActivity(it1);
						if (!(context instanceof MainActivityV5))
							context.finish();
					} else {
						it1.setClass(context, WebLoginActivity.class);
						context.startActivity(it1);
						if (!(context instanceof MainActivityV5))
							context.finish();
					}
				}
			}

		});

		if (context instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(),
					"KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * Always uses rent dialog style 0.
	 */
	public void showJoinRentDlg(Activity context, String mPkgId) {
		PersonalLogic pl = PersonalLogic.getInstance();
		if (pl.isLogin() == true) {
			showDialogForRent(context, mPkgId, 0);
		} else {
			showDialogForLogin(context, 0);
		}
	}

	/**
	 * type only affects the rent dialog; a logged-out user always gets login style 0.
	 */
	public void showJoinRentDlg(Activity context, String mPkgId, int type) {
		PersonalLogic pl = PersonalLogic.getInstance();
		if (pl.isLogin() == true) {
			showDialogForRent(context, mPkgId, type);
		} else {
			showDialogForLogin(context, 0);
		}
	}

	/**
	 * 提示訊息, 引導加入月租方案
	 */
	public void showDialogForRent(final Activity activity, final String mPkgId, int type) {
		final String pkgId = mPkgId;
		String title = "";
		String message = "";
		String rightButtonText = "";

		// Styles 1 and 2 use a variant message with no alert heading, just a leading newline; 0
		// and any unknown value get the standard titled text.
		if (type == 0) {
			String des = activity.getString(R.string.kbook_alert_go_to_rent);
			rightButtonText = activity.getString(R.string.dialog_login_v1_right_btn);
			title = activity.getString(R.string.kbook_alert);
			message = title + "\n\n" + des;
		} else if (type == 1) {
			String des = activity.getString(R.string.kbook_alert_go_to_rent_v2);
			rightButtonText = activity.getString(R.string.dialog_rent_v2_right_btn);
			title = "\n";
			message = title + des;
		} else if (type == 2) {
			String des = activity.getString(R.string.kbook_alert_go_to_rent_v3);
			rightButtonText = activity.getString(R.string.dialog_rent_v2_right_btn);
			title = "\n";
			message = title + des;
		} else {
			String des = activity.getString(R.string.kbook_alert_go_to_rent);
			rightButtonText = activity.getString(R.string.dialog_login_v1_right_btn);
			title = activity.getString(R.string.kbook_alert);
			message = title + "\n\n" + des;
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
				2, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);

		dialogFragment.setLeftButton(activity.getString(R.string.reader_button_no), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SystemManager.getInstance().setUtmStr("");
				dialogFragment.dismiss();
			}
		});

		dialogFragment.setRightButton(rightButtonText, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();

				// Without connectivity the right button only closes the dialog. Nothing is added
				// to the monthly plan.
				if (HBApplication.getInstance().isNetworkConnectivity()) {

					SystemManager.getInstance().addToMonthPkgURI(activity,
							pkgId);
				}
			}

		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),
					"KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	/**
	 * 提示訊息, 登入出錯或未登入的時候
	 */
	public void showDialogForLogin(final Activity activity, int type) {

		String title = "";
		String message = "";
		String rightButtonText = "";
		// Same style mapping as the rent dialog: 1 and 2 are variants without a heading; 0 and
		// unknown values get the standard text.
		if (type == 0) {
			String des = activity.getString(R.string.kbook_alert_no_login);
			rightButtonText = activity.getString(R.string.dialog_login_v1_right_btn);
			title = activity.getString(R.string.kbook_alert);
			message = title + "\n\n" + des;

		} else if (type == 1) {
			String des = activity.getString(R.string.kbook_alert_no_login_v2);
			rightButtonText = activity.getString(R.string.dialog_login_v2_right_btn);
			title = "\n";
			message = title + des;

		} else if (type == 2) {
			String des = activity.getString(R.string.kbook_alert_no_login_v3);
			rightButtonText = activity.getString(R.string.dialog_rent_v2_right_btn);
			title = "\n";
			message = title + des;

		} else {
			String des = activity.getString(R.string.kbook_alert_no_login);
			rightButtonText = activity.getString(R.string.dialog_login_v1_right_btn);
			title = activity.getString(R.string.kbook_alert);
			message = title + "\n\n" + des;

		}
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
				2, R.style.KollectDialog);
		dialogFragment.setTitle(message);
		dialogFragment.setCancelable(false);

		dialogFragment.setLeftButton(activity.getString(R.string.reader_button_no), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});

		dialogFragment.setRightButton(rightButtonText, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogFragment.dismiss();

				// JUMP to WebLogin
				Intent it1 = new Intent();
				if (SystemManager.getInstance().isPad()) {
					it1.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
					activity.startActivity(it1);
					if (!(activity instanceof MainActivityV5)) {
						activity.finish();
					}
				} else {
					it1.setClass(activity, WebLoginActivity.class);
					activity.startActivity(it1);
					if (!(activity instanceof MainActivityV5)) {
						activity.finish();
					}
				}
			}
		});

		if (activity instanceof FragmentActivity) {
			dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),
					"KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	public void showCallCenterDlg(Context context) {
		String message = "";
		String des = context.getString(R.string.reader_trailbook_fail);
		String rightButtonText = "確認";
		String title = context.getString(R.string.kbook_alert);
		message = title + "\n\n" + des;

		// Only informs the user; both button callbacks are empty, and the dialog can be dismissed
		// with back.
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, message,
				rightButtonText, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onRightBtnOnClick() {

			}

			@Override
			public void onLeftBtnOnClick() {
			}
		});
		dialog.setCancelable(true);
		dialog.show();


	}

	public boolean checkTrialChByBook(String bookId) {
		int canReadCount = 0;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		if (cursor != null) {
			canReadCount = cursor.getCount();
			cursor.close();
		}

		Log.d("", "checkTrialChByBook " + canReadCount);

		// True only when trial-chapter limitation rows exist, meaning the book is limited to a
		// trial; a null cursor gives false.
		return canReadCount > 0 ? true : false;
	}

	public boolean checkTrialChPageByBook(String bookId) {
		int canReadCount = 0;

		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);
		if (cursor != null) {
			canReadCount = cursor.getCount();
			cursor.close();
		}

		// True only when trial-page limitation rows exist; a null cursor gives false.
		return canReadCount > 0 ? true : false;
	}

	public void clickPushBuyBook(OnFragmentAction onFragmentAction,
			String bookId) {
		clickBuyBook(onFragmentAction, bookId, BookSelfType.Push_Msg);
	}

}
