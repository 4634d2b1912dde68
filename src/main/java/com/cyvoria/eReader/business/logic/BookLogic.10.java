package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {
	/**
	 * Callback counts for the delete in progress, shared by all deletes through this instance.
	 */
	private int deleteFail;
	private int deleteSuccess;

	/**
	 * Called once per book id passed to moveBookList, with success or failure.
	 */
	public interface DeleteBookListener {
		void deleteFail(String bookId);

		void deleteSuccess(String bookId);
	}

	//書籍Action來源
	public static enum BookSelfType {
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
	 * 在用戶的書城，點選書籍想要購買
	 */
	public void clickBuyBook(OnFragmentAction onFragmentAction, String bookId, BookSelfType type) {

		if (!SystemManager.checkNetWorkState(onFragmentAction.getActivity())) {
			return;
		}

		String userID = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(userID, bookId);
		try {

			// A null bookInfo keeps this false, so a book not found for the user always goes to
			// the bookstore purchase dialog.
			boolean bookAvailable = false;
			if (bookInfo != null) {
				/** 推薦書籍直接允許開書 **/
				if (!bookInfo.getIsRecommend()) {
					bookAvailable = true;

					if (bookInfo.isBookOff()) {
						// A book marked off stays openable only through an extendInfo that is not
						// off; a null extendInfo makes it unavailable.
						bookAvailable =  bookInfo.getExtendInfo() != null && !bookInfo.getExtendInfo().isBookOff();

						if(SystemManager.DBG_MSG && bookAvailable){
							Log.w("BookLogic", "書籍已退租 or 退書");
						}

					}

					// Runs only when the book is still available after the book-off check. An
					// orderType 1 book past its time window is kept only if extendInfo is itself
					// in its window.
					if (1 == bookInfo.getOrderType() && bookAvailable && !bookInfo.isBookTimeOn()) {
						bookAvailable = bookInfo.getExtendInfo() != null && bookInfo.getExtendInfo().isBookTimeOn();
						if(SystemManager.DBG_MSG &&bookAvailable){
							Log.w("BookLogic", "書籍已下架");
						}
					}
				} else {
					bookAvailable = true;
				}
			}

			if (!bookAvailable) {
				showGoToBookstoreBuyBook(onFragmentAction.getActivity(), bookId);
			} else {
				BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookId, onFragmentAction, onFragmentAction.getActivity(), type, false, "", "","");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 點選推播訊息中的包月書籍
	 * @param onFragmentAction
	 * @param bookId
	 * @param pkgId
	 */
	public void clickPushRentBook(OnFragmentAction onFragmentAction, String bookId, String pkgId) {

		String userId = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(userId, bookId);
		// The book lookup runs before the network check, but nothing is shown when offline.
		if (!SystemManager.checkNetWorkState(onFragmentAction.getActivity())) {
			return;
		}

		SyncDataLogic.AppUpdateState systemState = SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser());
		// While the app update is running, only the waiting dialog is shown, even if the book is
		// known.
		if (SyncDataLogic.AppUpdateState.APP_UPDATEING == systemState) {
			showOverWaitingDlg(onFragmentAction.getActivity());
			return;
		}
		if (null == bookInfo) {
			// A null or empty pkgId counts as available, so a book not found then leads to a list
			// sync and the waiting dialog, not the rent dialog.
			boolean pgkAvailable = true;
			if (null != pkgId && !"".equals(pkgId)) {
				pgkAvailable = BookLogic.getInstance().isAvailablePKG(userId, pkgId);
			}
			//當前用戶未訂閱指定包月
			if (!pgkAvailable) {
				getInstance().showJoinRentDlg(onFragmentAction.getActivity(), pkgId);
			} else {
				//同步書單，然後提示用戶
				SyncDataLogic.getInstance().syncBookList(false);
				showOverWaitingDlg(onFragmentAction.getActivity());
			}
			return;
		} else {
			/** 推薦書籍直接開 */
			if (!bookInfo.getIsRecommend()) {
				boolean bookAvailable = true;
				if (1 == bookInfo.getOrderType()) {
					// orderType 1 books must be inside their time window, directly or through
					// extendInfo. This check runs before the book-off check, so the off-shelf
					// dialog takes priority over the rent dialog.
					bookAvailable = bookInfo.isBookTimeOn() || (!bookInfo.isBookTimeOn() && bookInfo.getExtendInfo() != null && bookInfo.getExtendInfo().isBookTimeOn());
				}

				if (!bookAvailable) {
					Dialog dialog = new CustomAlertDialogBuilder(onFragmentAction.getActivity(),
							R.style.ShelfBookInfoDialog, "很抱歉! 此書籍已下架，請選擇其他刊物進行閱讀。", "確定",
							new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						@Override
						public void onRightBtnOnClick() {
						}
						@Override
						public void onLeftBtnOnClick() {
						}
					});
					dialog.setCancelable(true);
					dialog.show();

					return;
				}

				if (bookInfo.isBookOff()) {
					//單本退租直接申租該包月
					if(bookInfo.getExtendInfo() == null){
						getInstance().showJoinRentDlg(onFragmentAction.getActivity(), pkgId);
						return;
					}
					//extendInfo也已退租即申租該包月
					if(bookInfo.getExtendInfo().isBookOff()){
						getInstance().showJoinRentDlg(onFragmentAction.getActivity(), pkgId);
						return;
					}
				}
			}
		}

		// Reached only when bookInfo is non-null and every check passed, or when the book is
		// recommended.
		BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookId, onFragmentAction, onFragmentAction.getActivity(),
				BookSelfType.Push_Msg, false, "", "","");
	}

	private boolean checkMonthExpire(BookInfo info){
		/*包月書籍 大於一個月無更新即視為過期*/
		boolean overMonth = false;
		int activity = info.getOrderType();

		// Applies to orderType 1 and to any book with extendInfo; every other book never counts as
		// expired.
		if (1 == activity||(null !=info && null!=info.getExtendInfo())) {//月租書籍或有extendInfo的書籍
			String userId = SystemManager.getInstance().getCurrentUser();
			String lastTime = PersonalLogic.getInstance().getLastUpdate(
					userId);
			try {
				long time = Long.parseLong(lastTime);
				// 60*60*24*30 = 2,592,000 seconds, so lastTime is taken as seconds and scaled to
				// milliseconds after adding; e.g. lastTime 1,000,000,000 expires at
				// 1,002,592,000,000 ms. If lastTime fails to parse, overMonth stays false.
				final long MonthTime = 60 * 60 * 24 * 30;
				if (((time + MonthTime) * 1000) < System.currentTimeMillis()) {
					overMonth = true;
				}else{
					overMonth = false;
				}
			} catch (Exception e) {
			}
		}else{
			overMonth = false;
		}
		return overMonth;
	}
	
	public void showOverMonthlyDlg(Activity activity) {
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle("Hello~ 您太久沒有更新書籍囉! 請先連線取得最新書單再試^___^");
		dialogFragment.setLeftButton("確定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});
		// The dialog needs a support FragmentManager; any other Activity only gets a log line.
		if (activity instanceof FragmentActivity) {

			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	public void showOverWaitingDlg(Activity activity) {
		String strNoti = "Hello~ 書單尚未更新完成! 請先取得最新書單後再試^___^";
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle(strNoti);
		dialogFragment.setLeftButton("確定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});

		// Same rule as showOverMonthlyDlg: only a FragmentActivity shows the dialog.
		if (activity instanceof FragmentActivity) {

			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}


	//退書警告
	public void showUnBuyDlg(Context context, final BookInfo bookInfo){
		String messageStr = "很抱歉~ 您已退書，無權限閱讀此書籍!";
		String leftStr;
		String rightStr = "購買";
		// The delete label is set only for a downloaded copy.
		if(!bookInfo.getIsDownloaded()){
			leftStr = null;
		}else{
			leftStr = "刪除";
		}
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog,
				messageStr, leftStr, rightStr, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onRightBtnOnClick() {
				SystemManager.getInstance().buyBookURI(context, bookInfo.getBook_id());
			}
			@Override
			public void onLeftBtnOnClick() {
				deleteBookWithLoading(bookInfo,context,false);
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}
	//包月退書警告
	public void showUnRentDlg(Context context, final BookInfo bookInfo, final boolean isDelete){
		String messageStr = "很抱歉~ 您已退租，無權限閱讀此書籍!";
		String leftStr;
		final String rightStr = "申租";
		if(bookInfo.getIsDownloaded() && isDelete){
			leftStr = "刪除";
		}else{
			leftStr = context.getString(R.string.reader_button_no);
		}
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog,
				messageStr, leftStr, rightStr, new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onRightBtnOnClick() {
				//申租此包
				SystemManager.getInstance().addToMonthPkgURI(context);
			}
			@Override
			public void onLeftBtnOnClick() {
				// The UTM string is cleared on the left button whether or not a delete follows.
				SystemManager.getInstance().setUtmStr("");
				if(isDelete){
					deleteBookWithLoading(bookInfo,context,false);
				}
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	//書時限過後的提示
	public void showBookTimeOffDlg(Context context, BookInfo book, int orderType){
		String messageStr = "很抱歉~ 此書籍已下架!";
		if(orderType == 1){
			messageStr = "本書已下架，可嘗試更新書單或到Hami書城電子書購買閱讀。";
		}
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog,
				messageStr, "確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onRightBtnOnClick() {}
			@Override
			public void onLeftBtnOnClick() {}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	//上下架提示
	public void showBookTimeOffIsDelNoteDlg(Context context, final OpenBookParams param){
		// Without a bookmark id there is nothing to delete, so no dialog is shown.
		if(param==null|| param.bookMark_id==null){
			return;
		}
		String messageStr = "很抱歉~ 此書籍已下架!\n"+"是否刪除此筆資料？";
		Dialog dialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog,
				messageStr, "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
			@Override
			public void onRightBtnOnClick() {
				deleteCurrentUserBookmarkById(param.bookMark_id);
			}
			@Override
			public void onLeftBtnOnClick() {}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 刪除 單本書籍
	 * @param bookInfo
	 * @param context
	 * @param deleteRecords
	 */
	private void deleteBookWithLoading(BookInfo bookInfo, Context context,
									   boolean deleteRecords) {
		final ArrayList<String> selectedBookIDList = new ArrayList<String>();
		selectedBookIDList.add(bookInfo.getBook_id());
		// Always 1 here, so the dialog closes after the first success or failure callback.
		final int deleteTotalCount = selectedBookIDList.size();
		final ProgressDialog mLoadingDialog = new ProgressDialog(context);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setMessage("檔案刪除中,請稍候");
		mLoadingDialog.show();
		// The counters are instance fields, reset here for each delete and read by the listener
		// callbacks below.
		deleteSuccess = 0;
		deleteFail = 0;
		// Bookmarks, memos, paints, draw lines and cuts are removed before the book is moved; both
		// callers in this class pass false, so those records are kept.
		if (deleteRecords) {
			BookDBManager.getInst().deleteBookMark(bookInfo.getUserId(),
					bookInfo.getBook_id());
			BookDBManager.getInst().deleteBookMemo(bookInfo.getUserId(),
					bookInfo.getBook_id());
			BookDBManager.getInst().deleteBookPaint(bookInfo.getUserId(),
					bookInfo.getBook_id());
			BookDBManager.getInst().deleteBookDrawLine(bookInfo.getUserId(),
					bookInfo.getBook_id());
			BookDBManager.getInst().deleteBookCut(bookInfo.getUserId(),
					bookInfo.getBook_id());

		}
		BookLogic.getInstance().moveBookList(selectedBookIDList,
				new DeleteBookListener() {
			@Override
			public void deleteSuccess(String bookId) {
				deleteSuccess++;
				if (deleteSuccess + deleteFail >= deleteTotalCount) {
					if (mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
					}
				}
			}

			@Override
			public void deleteFail(String bookID) {
				deleteFail++;
				if (deleteSuccess + deleteFail >= deleteTotalCount) {
					if (mLoadingDialog.isShowing()) {
						mLoadingDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * 取得書籍中的畫筆的圖片
	 */
	public Bitmap getBookPaintBitmap(String bookId,	int pageNo, String paintFileName, int type) {
		// Page images are numbered from zero with three digits: pageNo 1 gives "000", pageNo 12
		// gives "011".
		String sPageFileName = String.format("%1$03d", pageNo - 1);
		boolean trialUser = PersonalLogic.getInstance().isTrialUser();
		// Book base image
		String bookExtractDirPath = getInstance().getBookExtractDirPath(bookId, trialUser);
		String sPageFilePathName = bookExtractDirPath + "/" + sPageFileName;
		// Book paint image
		String paintFilePathName = PersonalLogic.getInstance().getPersonalBookPaintDir() + paintFileName;

		Bitmap rtnBitmapPage = null;
		// Any exception returns what was built so far: null before createBitmap succeeds, or the
		// base page without the paint layer after it.
		try {
			// Book base image
			Bitmap bmpPage = BitmapUtil.decodeFile(sPageFilePathName);
			int width = bmpPage.getWidth();
			int height = bmpPage.getHeight();
			// The paint layer is stretched to the base page's size, since both drawables use the
			// same bounds.
			rtnBitmapPage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(rtnBitmapPage); // 初始 Canvas

			Drawable bookImageDraw = new BitmapDrawable(bmpPage);
			bookImageDraw.setBounds(0, 0, width, height);
			bookImageDraw.draw(canvas);
			bmpPage.recycle();

			// Book paint file
			Bitmap bmpPaint = BitmapUtil.decodeFile(paintFilePathName);
			Drawable bookPaintDraw = new BitmapDrawable(bmpPaint);
			bookPaintDraw.setBounds(0, 0, width, height);
			bookPaintDraw.draw(canvas);
			bmpPaint.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtnBitmapPage;
	}

// =============================================================================
// ==================  新閱讀器 RatioLock  ========================================
// =============================================================================

	/**
	 * 設定電子書閱讀器的縮放比例
	 * @param userId
	 * @param bookId
	 * @param scaleRatio
	 * @param offsetX
	 * @param offsetY
	 */
	public int setReaderScaleRatioLock(String userId, String bookId, float scaleRatio, float offsetX, float offsetY) {
		return BookDBManager.getInst().setReaderScaleRatioLock(userId,bookId,scaleRatio,offsetX,offsetY);
	}

	/**
	 * 關閉電子書閱讀器的縮放比例
	 * @param userId
	 * @param bookId
	 */
	public int closeReaderScaleRatioLock(String userId, String bookId) {
		return BookDBManager.getInst().closeReaderScaleRatioLock(userId,bookId);
	}

	/**
	 * 監聽電子書閱讀器的縮放比例是否有變化
	 * @param ctx
	 * @param userId
	 * @param bookId
	 * @return
	 */
	public CursorLoader getMonitorReaderScaleRatioLock(Context ctx, String userId,String bookId) {
		CursorLoader cursLoader;
		String[] strWhereArgs = { userId, bookId };
		cursLoader = new CursorLoader(ctx, BookMutliCmdProvider.URI_GetReaderScaleRatio, null, null, strWhereArgs,null);
		// Throttle is in milliseconds; the selection is null and userId and bookId go to the
		// provider as the two arguments.
		cursLoader.setUpdateThrottle(1000); // 最多每秒更新一次
		return cursLoader;
	}

	/**
	 * 取得當前Page的Chapter ID
	 * @param bookId
	 * @param page
	 * @return
	 */
	public String getChapterIdByPage(String bookId, int page) {
		Uri uri = BookDBProvider.URI_ItemDetail;
		String selection = "bookId = ?  AND pageNo = ? ";
		String[] selectionArgs = new String[] { bookId, String.valueOf(page) };
		ContentResolver contentResolver = HBApplication.getAppContext().getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, selection,selectionArgs, null);
		// Returns an empty string when there is no matching row or the query gives no cursor.
		String resultName = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int chapterIndex = cursor.getColumnIndexOrThrow("chapterId");
				resultName = cursor.getString(chapterIndex);
			}
			cursor.close();
		}
		return resultName;
	}

	/**
	 * 取得當前Page的Chapter Name
	 * @param bookId
	 * @param page
	 * @param sb
	 * @return
	 */
	public int getChapterByPage(String bookId, int page, StringBuilder sb) {
		Uri uri = BookMutliCmdProvider.URI_GetChapterNameByPage;
		String selection = null;
		String[] selectionArgs = new String[] { bookId,String.valueOf(page) };
		ContentResolver contentResolver = HBApplication.getAppContext().getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
		// With no matching row, sb gets the page number as text and the method returns -1.
		String resultName = String.valueOf(page);
		int chapterNum = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndexOrThrow("name");
				resultName = cursor.getString(nameIndex);
				int chapterIndex = cursor.getColumnIndexOrThrow("chapter");
				chapterNum = cursor.getInt(chapterIndex);
			}
			cursor.close();
		}
		if (sb != null) {
			sb.append(resultName);
		}
		return chapterNum;
	}

	public void closeHardwareAcceleration(View view) {
		if (view != null) {
			try {
				// 以 setLayerType(LAYER_TYPE_SOFTWARE, null) 改用軟體繪製
				java.lang.reflect.Method localMethod = view.getClass().getMethod(
						"setLayerType", Integer.TYPE, Paint.class);
				localMethod.invoke(view,
						new Object[] { Integer.valueOf(1), null });

			} catch (NoSuchMethodException localNoSuchMethodException) {

			} catch (IllegalArgumentException e) {
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				e.printStackTrace();

			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public int getBookPageInChapter(String bookId, int chapter) {
		 return BookDBManager.getInst().getBookPageInChapter(bookId,chapter);
	}

	public List<BookDownloaded> getBookDownloadedByBookId(String userId, String bookId) {
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		List<BookDownloaded> downloadedList = new ArrayList<>();
		// A null cursor gives an empty list, never null.
		if (null == cursor) return downloadedList;
		if (cursor.moveToFirst()) {
			do {
				BookDownloaded data = new BookDownloaded(userId,cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
				data.available = cursor.getString(cursor.getColumnIndexOrThrow("available")).equals("1")?true:false;
				data.bookIsTrial = cursor.getString(cursor.getColumnIndexOrThrow("bookIsTrial")).equals("1")?true:false;
				data.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
				// A value that does not parse leaves the field at its default and the row is still
				// added.
				try {
					data.chapter = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.customCategoryId = cursor.getString(cursor.getColumnIndexOrThrow("customCategoryId"));
				try {
					data.downloadProgress = Float.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("downloadProgress")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					data.downloadState = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("downloadState")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("downloadTime"));
				try {
					data.downloadType = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("downloadType")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.encryption = cursor.getString(cursor.getColumnIndexOrThrow("encryption"));
				data.encryptionVersion = cursor.getString(cursor.getColumnIndexOrThrow("encryptionVersion"));
				data.fileSize = cursor.getString(cursor.getColumnIndexOrThrow("fileSize"));
				try {
					data.format = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("format")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// These flags are true only for the exact string "1".
				data.isBookReady = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isBookReady")));
				data.isDownloaded = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isDownloaded")));
				data.isWarning = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isWarning")));
				data.lastModifiedTime = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				data.lastReadTime = cursor.getString(cursor.getColumnIndexOrThrow("lastReadTime"));
				data.monthActivity = cursor.getString(cursor.getColumnIndexOrThrow("monthActivity"));
				data.offsetX = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetX"));
				data.offsetY = cursor.getFloat(cursor.getColumnIndexOrThrow("offsetY"));
				data.orderType = cursor.getInt(cursor.getColumnIndexOrThrow("orderType"));
				data.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
				data.rate = cursor.getDouble(cursor.getColumnIndexOrThrow("rate"));
				data.scaleRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("scaleRatio"));
				data.totalReadTime = cursor.getInt(cursor.getColumnIndexOrThrow("totalReadTime"));
				data.scaleRatioLock = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("scaleRatioLock")));
				downloadedList.add(data);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return downloadedList;
	}
}
