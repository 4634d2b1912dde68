package com.cyvoria.eReader.business.logic;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CPBookSetting;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookLogic {

	/**
	 * Starts from built-in defaults and overrides them from the first stored row only. With no
	 * row, the defaults are returned unchanged.
	 */
	public BookSetting getBookSetting(){
		String userId = SystemManager.getInstance().getCurrentUser();

		Cursor cursor = null;

		BookSetting bookSetting = new BookSetting(userId);
		bookSetting.setLinkColor("#0000FF");

		if(SystemManager.getInstance().isPad()){
			bookSetting.setFontSize("16");
		}else{
			bookSetting.setFontSize("15");
		}

		bookSetting.setBackgroundColor("#F4F4F4");

		bookSetting.setFontColor("#000000");
		bookSetting.keeppdfscale = false;

		bookSetting.setVertical(false);

		bookSetting.setBLVertical(true);

		bookSetting.setFontLevel(2);
		bookSetting.setBlFontLevel(5);

		bookSetting.setMargin(0);

		bookSetting.setLineHeight(1.0f);

		cursor = getBookSettingCursor();

		if(cursor != null){

			if(cursor.moveToFirst()){
				bookSetting.setBackgroundColor(cursor.getString(cursor.getColumnIndexOrThrow("backgroundColor")));
				bookSetting.setFontColor(cursor.getString(cursor.getColumnIndexOrThrow("fontColor")));
				bookSetting.setFontSize(cursor.getString(cursor.getColumnIndexOrThrow("fontSize")));
				// Any stored value above zero counts as true.
				bookSetting.setKeepPdfScale(cursor.getFloat(cursor.getColumnIndexOrThrow("keeppdfscale"))>0);
				// Booleans are stored as strings; only "1" means true, and anything else,
				// including null, means false.
				bookSetting.setVertical("1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isVertical"))));
				bookSetting.setBLVertical("1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isBLVertical"))));
				bookSetting.setLineHeight(cursor.getFloat(cursor.getColumnIndexOrThrow("lineHeight")));
				bookSetting.setMargin(cursor.getInt(cursor.getColumnIndexOrThrow("margin")));
				bookSetting.setFontLevel(cursor.getInt(cursor.getColumnIndexOrThrow("fontLevel")));
				bookSetting.setBlFontLevel(cursor.getInt(cursor.getColumnIndexOrThrow("blFontLevel")));
			}

			cursor.close();
		}

		return bookSetting;
	}

	@Deprecated
	public CPBookSetting getCPBookSetting(){
		String userId = SystemManager.getInstance().getCurrentUser();

		Cursor cursor = null;

		CPBookSetting bookSetting = new CPBookSetting(userId);

		bookSetting.setBackgroundColor("#F4F4F4");

		bookSetting.setVertical(true);
		cursor = getCPBookSettingCursor();

		if(cursor != null){

			if(cursor.moveToFirst()){
				bookSetting.setBackgroundColor(cursor.getString(cursor.getColumnIndexOrThrow("backgroundColor")));
				bookSetting.setVertical("1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isVertical"))));
			}

			cursor.close();
		}

		return bookSetting;
	}

	/**
	 * Updates when a settings row exists and inserts otherwise; a null cursor counts as no row, so
	 * it inserts.
	 */
	public void updateBookSetting(BookSetting bookSetting){
		Cursor cursor = null;
		int count = 0;

		cursor = getBookSettingCursor();

		if(cursor != null){
			count = cursor.getCount();

			cursor.close();
		}

		if(count > 0){
			BookDBManager.getInst().updateBookSetting(bookSetting);
		}else{
			BookDBManager.getInst().insertBookSetting(bookSetting);
		}
	}

	@Deprecated
	public void updateCPBookSetting(CPBookSetting bookSetting){
		Cursor cursor = null;
		int count = 0;

		cursor = getCPBookSettingCursor();

		if(cursor != null){
			count = cursor.getCount();

			cursor.close();
		}

		if(count > 0){
			BookDBManager.getInst().updateCPBookSetting(bookSetting);
		}else{
			BookDBManager.getInst().insertCPBookSetting(bookSetting);
		}
	}

	/**
	 * 找出過期的書籍
	 * */
	public List<String> deleteKeepLimitBook(int limitDay){
		String userId = SystemManager.getInstance().getCurrentUser();
		List<String> bookIds = new ArrayList<String>();
		Cursor cursor = null;

		if(limitDay < 0){
			cursor = BookDBManager.getInst().getDownloadedBook(userId
					, true, 2);
		}else{
			cursor = BookDBManager.getInst().getBookDownloadedByDeletedDays(userId, limitDay);
		}

		if(cursor.moveToFirst()){
			do {
				String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				bookIds.add(bookId);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return bookIds;
	}

	public void moveBookList(final List<String> bookIDList,
			final DeleteBookListener listener) {
		final String userId = SystemManager.getInstance().getCurrentUser();
		// The work runs on a new thread but the caller blocks on join() below, so this method
		// returns only after every book has been handled and the trash root has been emptied.
		Thread moveTreadListResult = new Thread(new Runnable() {

			@Override
			public void run() {
				// Prepares a Looper on this worker thread so code reached from here that needs one
				// can run; the thread never calls Looper.loop().
				Looper.prepare();

				if (bookIDList == null || bookIDList.size() < 1) {
					return;
				}

				Calendar calendar = Calendar.getInstance();// 取出系统当前时间
				SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyyMMdd_HHmmss");

				String strTime = dateformat1.format(calendar.getTime());

				// Each call gets its own timestamped folder under the trash root, for example
				// ".../20240101_093000", so folders from separate calls do not collide.
				String trashDir = BookManager.getInstance().getBookTrashDir() + "/" + strTime;


				// 一次更新DB
				deleteBookDbByIds(bookIDList, userId);

				for (String bookID : bookIDList) {
					BookInfo bookinfo = getBookInfo(userId, bookID);
					if (bookinfo == null) {
						continue;
					}
					boolean bookIsTrial = bookinfo.getBookIsTrial();

					// Any exception for one book is swallowed so the remaining books are still
					// processed; no listener call is made for that book from here.
					try {
						moveBookById(userId, bookID, bookIsTrial, trashDir, listener);

						// Only formats 0, 6, 7 and 8 also get their EPub info removed.
						if (bookinfo.getFormat() == 0
							|| bookinfo.getFormat() == 7
							|| bookinfo.getFormat() == 6
							|| bookinfo.getFormat() == 8) {
							deleteEPubInfo(userId, bookID);
						}
					} catch (Exception e) {

					}
				}

				int deleteCount = 0;
				// 刪除剛剛搬走的 trash file / delete tree
				File trashFiles = new File(BookManager.getInstance().getBookTrashDir());
				File[] fileArray = trashFiles.listFiles();
				if (fileArray == null) {
					fileArray = new File[0];
				}
				for (File tempFile : fileArray) {
					if (tempFile != null && tempFile.exists()) {
						try {
							if (FileUtil.deleteTree(tempFile)) {
								deleteCount++;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				SystemManager.dbgLog("hamibook2", "moveBookById 實際trash資料夾刪除:" + deleteCount + "/" + fileArray.length);
			}

		});
		moveTreadListResult.start();

		try {
			moveTreadListResult.join();
		} catch (InterruptedException e) {
			Log.e("BookLogic", "moveBookList InterruptedException e: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on this BookLogic instance, so two delete batches through the same instance do
	 * not run their database updates at once.
	 */
	private synchronized void deleteBookDbByIds(List<String> bookIDList, String userId) {
		SystemManager.dbgLog("hamibook2", "deleteBookDbByIds 更新資料庫 list size:" + bookIDList.size());
		int count = BookDBManager.getInst().deleteBookDbByIds(bookIDList, userId);
		SystemManager.dbgLog("hamibook2", "deleteBookDbByIds 更新資料庫完成 count size:" + count);
	}

	/**
	 * 刪除書籍
	 *
	 * @param userId
	 * @param bookId
	 * @param listener
	 */
	private void moveBookById(String userId, String bookId, boolean bookIsTrial, String trashDir,
			DeleteBookListener listener) {

		// 判斷同一機台刪除時,是否正在被其他使用到
		if (checkBookDownloadedByOtherUser(userId, bookId)) {
			if (listener != null) {
				listener.deleteSuccess(bookId);
			}
			return;
		}

		// 將書籍設定為recovery
		BookDBManager.getInst().restoreBookAllItemDetail(bookId);

		BookDBManager.getInst().restoreBookDetailLastModifiedTime(bookId);

		// 刪除書籍檔案
		File delFd = new File(getBookExtractDirPath(bookId, bookIsTrial));

		BookManager.getInstance().createDir(trashDir);
		// First try moving the folder to the trash. If that fails, delete it in place. Fail is
		// reported if the delete fails or if the folder is missing.
		if (FileUtil.moveFile(delFd, trashDir)) {
			if (listener != null) {
				listener.deleteSuccess(bookId);
			}
		} else {
			if (delFd.exists()) {
				if (FileUtil.deleteTree(delFd.getPath())) {
					if (listener != null) {
						listener.deleteSuccess(bookId);
					}
				} else {
					if (listener != null) {
						listener.deleteFail(bookId);
					}
				}
			} else {
				if (listener != null) {
					listener.deleteFail(bookId);
				}
			}
		}
	}

	public void deleteEpub3Img(String userId, String bookId,
			boolean bookIsTrial, String extractDirPath) {
		Log.d("BookLogic", "deleteEpub3Img...");
		// image會存在Extract/OEBPS/底下
		File folder = new File(extractDirPath + "/OEBPS/");
		if (!folder.exists()) {
			return;
		}
		File[] listOfFiles = folder.listFiles();
		// Only .png files directly inside OEBPS are removed; subfolders are not searched.
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].getName().endsWith(".png")) {
				Log.d("BookLogic", "delete Epub3 Img : " + listOfFiles[i].getName());
				listOfFiles[i].delete();
			}
		}
	}

	/**
	 * 檢查書籍是否其他local使用者下載(rsync or download)
	 *
	 * @param userId
	 * @param bookId
	 */
	public boolean checkBookDownloadedByOtherUser(String userId, String bookId) {
		Cursor c = BookDBManager.getInst().getBookDownloadedByOtherUser(userId,
				bookId);

		boolean isDownloadedByOtherUser = false;
		// A null cursor is treated as no other user having the book.
		if (c != null) {
			isDownloadedByOtherUser = c.getCount() > 0;
			c.close();
		}

		return isDownloadedByOtherUser;
	}

	public String getBookExtractDirPath(String bookId, boolean isSample) {
		String path = BookManager.getInstance().getBookExtractDirPath(bookId, isSample);
		return path;
	}

	/**
	 * Prefers the series name in ISBNName and falls back to bookName when it is null or empty.
	 * Returns an empty string when no row matches.
	 */
	public String getSeriesBookNameByISBN(String ISBN) {
		Cursor cursor = BookDBManager.getInst().getBookDetailByISBN(ISBN);

		String seriesBookName = "";
		if (cursor.moveToFirst()) {
			String bookISBNName = cursor.getString(cursor.getColumnIndexOrThrow("ISBNName"));

			if (bookISBNName != null && !"".equals(bookISBNName)) {
				seriesBookName = bookISBNName;
			} else {
				seriesBookName = cursor.getString(cursor.getColumnIndexOrThrow("bookName"));
			}
		}

		cursor.close();
		return seriesBookName;
	}

	/**
	 * Both buttons only close the dialog; no other action is taken.
	 */
	public void showOrderBookOrderFail(Context context) {
		new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog,
				context.getString(R.string.kbook_alert) + "\n\n加入新刊追蹤失敗", "", "是",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {

					@Override
					public void onLeftBtnOnClick() {
					}

					@Override
					public void onRightBtnOnClick() {
					}
				}).show();
	}

	public void showDeleteBookOrderFail(Context context) {
		new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog,
				context.getString(R.string.kbook_alert) + "\n\n取消新刊追蹤失敗", "", "是",
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {

					@Override
					public void onLeftBtnOnClick() {
					}

					@Override
					public void onRightBtnOnClick() {
					}
				}).show();
	}

	public interface BookNotifyTicketListener {
		public void onReceivedTicket(long ticket);
	}

	/**
	 * Runs the sync call on the calling thread and passes its raw result to the listener, if one
	 * is given.
	 */
	public void cancelBookNotify(Context context, OrderBookNotificationParam info,
			BookNotifyTicketListener listener) {
		SyncDataLogic syncDataLogic = SyncDataLogic.getInstance();
		long result = syncDataLogic.syncCancelBookNotify(info);

		if (listener != null) {
			listener.onReceivedTicket(result);
		}
	}

	/**
	 * Same flow as cancelBookNotify but for ordering the notification.
	 */
	public void setBookNotify(Context context, OrderBookNotificationParam info,
			BookNotifyTicketListener listener) {
		SyncDataLogic syncDataLogic = SyncDataLogic.getInstance();
		long result = syncDataLogic.syncOrderBookNotify(info);

		if (listener != null) {
			listener.onReceivedTicket(result);
		}
	}

	/**
	 * The returned cursor belongs to the caller, who must close it. The same holds for the other
	 * Cursor getters below.
	 */
	public Cursor getBookPaint(String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getBookPaint(userId, bookId);

	}

	public Cursor getBookPaintByChapter(String chapterId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getBookPaintByChapter(userId, chapterId);

	}

	public Cursor getBookCut(String bookID) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getBookCut(userId, bookID);

	}

	public Cursor getBookMemo(String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getBookMemo(userId, bookId);

	}

	/**
	 * Unlike getBookMemo, the caller supplies the user instead of the current user.
	 */
	public Cursor getBookMemoByBookId(String userId, String bookId) {
		return BookDBManager.getInst().getBookMemo(userId, bookId);

	}

	public Cursor getBookMark(String bookId) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getBookMark(userId, bookId);

	}

	public Cursor getBookLogByLogType(String bookId, String logType) {
		String userId = SystemManager.getInstance().getCurrentUser();
		return BookDBManager.getInst().getBookLogByLogType(userId, bookId, logType);
	}

	public Map<String, BookChapterItem> getBookChapterInfo(String bookId) {
		Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);

		Map<String, BookChapterItem> bookChapterMap = new HashMap<String, BookChapterItem>();

		Log.d("", "getBookChapterInfo cursor Count:" + cursor.getCount());
		int[] maskChapters = getMaskListNotReadChapter(bookId);

		if (cursor.moveToFirst()) {
			do {
				// The chapter column must hold an integer string, or parseInt throws and the whole
				// call fails.
				int chapter = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
				// Arrays.binarySearch needs maskChapters sorted ascending; a negative result means
				// the chapter is not masked and is kept.
				if(Arrays.binarySearch(maskChapters,chapter) < 0){

					BookChapterItem bookChapterItem = new BookChapterItem();
					bookChapterItem.setChapterId(cursor.getString(cursor.getColumnIndexOrThrow("chapterId")));
					bookChapterItem.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
					bookChapterItem.setChapterName(cursor.getString(cursor.getColumnIndexOrThrow("name")));

					Cursor pageCursor = BookDBManager.getInst().getBookPageDetail(bookChapterItem.getChapterId());
					// Total page count and first page are set only when the chapter has page rows;
					// otherwise they keep their defaults.
					if(pageCursor.moveToFirst()){
						bookChapterItem.setTotalPage(String.valueOf(pageCursor.getCount()));
						bookChapterItem.setFirstPage(pageCursor.getString(pageCursor.getColumnIndexOrThrow("pageNo")));
					}

					pageCursor.close();

					// Keyed by the chapter string, so a repeated chapter value keeps only the last
					// row.
					bookChapterMap.put(bookChapterItem.getChapter(),bookChapterItem);

				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bookChapterMap;
	}

	public ArrayList<ChapterDetail> getBookChapterList(String bookId) {
		Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);

		ArrayList<ChapterDetail> list = new ArrayList<ChapterDetail>();

		if (cursor.moveToFirst()) {
			do {
				ChapterDetail data = new ChapterDetail();
				data.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
				data.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				data.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				list.add(data);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return list;
	}

	public Map<String, BookPageItem> getBookPageList(String bookID,
													 boolean masked) {

		Cursor cursor = BookDBManager.getInst().getBookAllItemByMask(bookID,
				masked);

		Map<String, BookPageItem> bookPageItemMap = new HashMap<String, BookPageItem>();

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				int pageNo = 1;
				do {
					BookPageItem bookPageItem = new BookPageItem();
					bookPageItem.setChapterId(cursor.getString(cursor.getColumnIndexOrThrow("chapterId")));
					bookPageItem.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
					bookPageItem.setFilename(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
					bookPageItem.setPageNo(cursor.getString(cursor.getColumnIndexOrThrow("pageNo")));
					bookPageItem.setChapterName(cursor.getString(cursor.getColumnIndexOrThrow("chaptername")));

					// Keys are 1-based row positions in cursor order, not the pageNo column: three
					// rows give keys "1", "2", "3".
					bookPageItemMap.put(String.valueOf(pageNo), bookPageItem);

					pageNo++;
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return bookPageItemMap;
	}

	public List<Comment> getBookMemoByChapter(String userId,
											  String bookId, int chapter) {
		Cursor memoCursor = BookDBManager.getInst().getBookMemoByChapter(userId, bookId, String.valueOf(chapter));

		List<Comment> memoList = new ArrayList<Comment>();
		if (memoCursor.moveToFirst()) {
			do {
				Comment memoInfo = new Comment();
				memoInfo.book_id = memoCursor.getString(memoCursor.getColumnIndexOrThrow("bookId"));
				memoInfo.chapter = memoCursor.getString(memoCursor.getColumnIndexOrThrow("chapter"));
				memoInfo.percent = memoCursor.getString(memoCursor.getColumnIndexOrThrow("percent"));
				// percent_overall is filled from the same "percent" column as percent, and title
				// below receives the chapter value.
				memoInfo.percent_overall = memoCursor.getString(memoCursor.getColumnIndexOrThrow("percent"));
				memoInfo.create_date = memoCursor.getString(memoCursor.getColumnIndexOrThrow("lastModifiedTime"));
				memoInfo.pageno = memoCursor.getString(memoCursor.getColumnIndexOrThrow("pageNo"));
				memoInfo.msisdn = memoCursor.getString(memoCursor.getColumnIndexOrThrow("userId"));
				memoInfo.comment = memoCursor.getString(memoCursor.getColumnIndexOrThrow("contents"));
				memoInfo.title = memoCursor.getString(memoCursor.getColumnIndexOrThrow("chapter"));
				memoList.add(memoInfo);
			} while (memoCursor.moveToNext());
		}

		memoCursor.close();
		return memoList;
	}

	public List<Bookmark> getBookmarksByChapter(String bookId, String userId,
												int chapter) {
		Cursor bookMarkCursor = BookDBManager.getInst().getBookMarkByChapter(userId, bookId, String.valueOf(chapter));

		List<Bookmark> bookMarkList = new ArrayList<Bookmark>();
		if (bookMarkCursor.moveToFirst()) {
			do {
				Bookmark bookmarkInfo = new Bookmark();
				// The bookmark's book_id comes from the BDId column, and percent_overall from
				// percentInChapter.
				bookmarkInfo.book_id = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("BDId"));
				bookmarkInfo.chapter = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("chapter"));
				bookmarkInfo.percent = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("percent"));
				bookmarkInfo.percent_overall = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("percentInChapter"));
				bookmarkInfo.create_date = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("lastModifiedTime"));
				bookmarkInfo.pageno = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("pageNo"));
				bookmarkInfo.msisdn = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("userId"));
				bookmarkInfo.fileName = bookMarkCursor.getString(bookMarkCursor.getColumnIndexOrThrow("fileName"));
				bookMarkList.add(bookmarkInfo);
			} while (bookMarkCursor.moveToNext());
		}

		bookMarkCursor.close();
		return bookMarkList;
	}

	public List<Comment> getCommentsByChapter(String bookId, String userId,
											  int chapter) {
		Cursor memoCursor = BookDBManager.getInst().getBookMemoByChapter(userId, bookId, String.valueOf(chapter));

		List<Comment> memoList = new ArrayList<Comment>();
		if (memoCursor.moveToFirst()) {
			do {
				Comment memoInfo = new Comment();
				memoInfo.book_id = memoCursor.getString(memoCursor.getColumnIndexOrThrow("bookId"));
				memoInfo.chapter = memoCursor.getString(memoCursor.getColumnIndexOrThrow("chapter"));
				memoInfo.percent = memoCursor.getString(memoCursor.getColumnIndexOrThrow("percent"));
				// Same mapping as getBookMemoByChapter, with bookId and userId in the other
				// argument order.
				memoInfo.percent_overall = memoCursor.getString(memoCursor.getColumnIndexOrThrow("percent"));
				memoInfo.create_date = memoCursor.getString(memoCursor.getColumnIndexOrThrow("lastModifiedTime"));
				memoInfo.pageno = memoCursor.getString(memoCursor.getColumnIndexOrThrow("pageNo"));
				memoInfo.msisdn = memoCursor.getString(memoCursor.getColumnIndexOrThrow("userId"));
				memoInfo.comment = memoCursor.getString(memoCursor.getColumnIndexOrThrow("contents"));
				memoInfo.title = memoCursor.getString(memoCursor.getColumnIndexOrThrow("chapter"));
				memoList.add(memoInfo);
			} while (memoCursor.moveToNext());
		}

		memoCursor.close();
		return memoList;
	}

	/**
	 * deleteSuccess is also called when the files are kept because another local user still has
	 * the book.
	 */
	public interface DeleteBookListener {
		public void deleteSuccess(String bookId);

		public void deleteFail(String bookId);
	}

}
