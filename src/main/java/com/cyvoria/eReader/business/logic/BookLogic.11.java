package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.database.Cursor;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

	/**
	 * 判斷是否為舊版登入
	 */
	private boolean useOldLogin = false;

	public enum ReaderBuyOrTruckStatus {
		NONE,
		BUY,
		TRUCK
	}

	public enum BookErrorType {
		BookError,
		ChapterError,
		ImportBookError
	}

	public synchronized void openBookErrorDialog(final Activity activity,
												 final String userId, final String bookId, final int chapterIndex,
												 int pageIndex, BookErrorType bookErrorType) {
		String errorMsg = "";
		if (BookErrorType.ChapterError == bookErrorType) {
			errorMsg = activity
					.getString(R.string.reader_trailbook_fail);
		} else if (BookErrorType.BookError == bookErrorType) {
			errorMsg = "書籍格式有誤, 請刪除後重新下載!";
		}else if(BookErrorType.ImportBookError == bookErrorType){
			errorMsg = "書籍格式有誤, 請重新匯入!";
		}
		try {
			//錯誤回報給後端
			SyncDataLogic.getInstance().syncSendErrorBackToServer(userId,
					bookId, chapterIndex, pageIndex, errorMsg);
			String alertMsg = activity.getString(R.string.kbook_alert)
				+ "\n\n" + errorMsg;
			String leftBtnText = "取消";
			String rightBtnText = "刪除";
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity,
					R.style.ShelfBookInfoDialog, alertMsg, leftBtnText, rightBtnText,
					new CustomAlertDialogBuilder.CustomAlertDialogListener() {

						@Override
						public void onLeftBtnOnClick() {
							activity.finish();
						}

						@Override
						public void onRightBtnOnClick() {
							final DownloadLogic downloadLogic = DownloadLogic.getInstance();
							String currentUserId = SystemManager.getInstance().getCurrentUser();
							downloadLogic.cancelDownload(currentUserId,
									bookId);
							activity.finish();
						}
					});
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void openBookNotFoundDialog(final Activity activity,
													final String userId, final String bookId, final int chapter,
													final boolean isImport, final boolean isCollect) {
		try {
			String msg = activity.getString(R.string.kbook_alert)
				+ "\n\n"
				+ activity
					.getString(R.string.reader_book_not_found_msg);
			String leftText = "取消";
			if (isImport || isCollect) {
				// 匯入興趣書找不到檔案時訊息
				leftText = "";
				if (isImport) {
					msg = activity.getString(R.string.kbook_alert)
						+ "\n\n"
						+ activity
						.getString(R.string.reader_book_import_not_found_msg);
				} else if (isCollect) {
					msg = activity.getString(R.string.kbook_alert)
						+ "\n\n"
						+ activity
						.getString(R.string.reader_book_collected_not_found_msg);
				}
			}
			CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity,
					R.style.ShelfBookInfoDialog, msg, leftText, "確認",
					new CustomAlertDialogBuilder.CustomAlertDialogListener() {

						@Override
						public void onLeftBtnOnClick() {
							activity.finish();
						}

						@Override
						public void onRightBtnOnClick() {
							String _userId = SystemManager.getInstance().getCurrentUser();
							if (isCollect) {
								CollectArticle item = CollectArticleLogic.getInstance()
									.getArticleByBookId(
										_userId, bookId, chapter);
								if (item != null) {
									CollectArticleLogic.getInstance()
										.removeCollerctArticle(
											_userId,
											item.articleId,
											item.type, null, null);
								}
							} else {
								final DownloadLogic downloadLogic = DownloadLogic.getInstance();
								downloadLogic.cancelDownload(_userId,
										bookId);
							}
							// 匯入興趣書不須另外再重新下載
							if (!isImport && !isCollect) {
								final DownloadLogic downloadLogic = DownloadLogic.getInstance();
								downloadLogic.startDownload(_userId,
										bookId);
							}
							activity.finish();
						}
					});
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置旧版登入
     */
	public void setOldLogin(boolean oldView){
		this.useOldLogin = oldView;
	}

	/**
	 * 是否为旧版登入
     */
	public boolean getOldLogin() {
		return useOldLogin;
	}

	public boolean isGeneralBook(String user, String bookId) {
		final BookDBManager bookDBManager = BookDBManager.getInst();
		boolean generalBook = bookDBManager.isGeneralBook(user,
				bookId);
		return generalBook;
	}

	public boolean isAvailablePKG(String user, String bookId) {
		final BookDBManager bookDBManager = BookDBManager.getInst();
		boolean availablePKG = bookDBManager.isAvailablePKG(user,
				bookId);
        return availablePKG;
    }

	public boolean getBookIsRent(String user, String bookId) {
		final BookDBManager bookDBManager = BookDBManager.getInst();
		boolean isRent = bookDBManager.getBookIsRent(user, bookId);
        return isRent;
    }

	public boolean isBookDownloadedStreaming(String user, String bookId) {
		final BookDBManager bookDBManager = BookDBManager.getInst();
		return bookDBManager.isBookDownloadedStreaming(user, bookId);
	}


	/**
	 * 取得下載的書籍格式
     */
	public UserPreferencesManager.DownloadFormat getBookDownloadFormat(String user) {
		final UserPreferencesManager userPreferencesManager = UserPreferencesManager.getInstance();
		UserPreferencesManager.DownloadFormat downloadfmt = userPreferencesManager
				.getDownloadFormat(user);
		return downloadfmt;
	}

	/**
	 * 依據照userId及bookId加取得已下載的多格式書籍數目
	 */
	public int getMultipleFormatBookDownloadCount(String userId, String bookId) {
		if (bookId == null || "".equals(bookId)) {
			return -1;
		}
		int count = 0;
		final BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getMultipleFormatBookList(userId, bookId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					try {
						int index = cursor.getColumnIndex("isDownloaded");
						if (index > -1 && !cursor.isNull(index)) {
							int isDownloaded = cursor.getInt(index);
							count += isDownloaded;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * 依據照userId及bookId抓取所有格式的書籍
	 */
	public List<BookInfo> getMultipleFormatBookList(String userId, String isbn,
													String bookId) {
		List<BookInfo> bookInfoList = new ArrayList<BookInfo>();
		if (bookId == null || "".equals(bookId)) {
			return bookInfoList;
		}
		final BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getMultipleFormatBookList(userId, bookId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					try {
						BookInfo bookInfo = new BookInfo();
						// userId
						bookInfo.setUserId(userId);
						// isbn
						bookInfo.setBook_ISBN(isbn);
						// bookId
						int index = cursor.getColumnIndex("bookId");
						if (index > -1) {
							bookId = cursor.getString(index);
							bookInfo.setBook_id(bookId);
						}
						// bookName
						index = cursor.getColumnIndex("bookName");
						if (index > -1) {
							String bookName = cursor.getString(index);
							bookInfo.setBook_name(bookName);
						}
						// categoryId
						index = cursor.getColumnIndex("categoryId");
						if (index > -1) {
							String categoryId = cursor.getString(index);
							bookInfo.setBook_categoryId(categoryId);
						}
						// orderType
						index = cursor.getColumnIndex("orderType");
						if (index > -1 && !cursor.isNull(index)) {
							int orderType = cursor.getInt(index);
							bookInfo.setOrderType(orderType);
						}
						// format
						index = cursor.getColumnIndex("format");
						if (index > -1 && !cursor.isNull(index)) {
							int format = cursor.getInt(index);
							bookInfo.setFormat(format);
						}
						// isDownloaded
						index = cursor.getColumnIndex("isDownloaded");
						if (index > -1 && !cursor.isNull(index)) {
							boolean isDownloaded = cursor.getInt(index) == 1 ? true
									: false;
							bookInfo.setIsDownloaded(isDownloaded);
						}
						// downloadType
						index = cursor.getColumnIndex("downloadType");
						if (index > -1 && !cursor.isNull(index)) {
							int downloadType = cursor.getInt(index);
							bookInfo.setDownloadType(downloadType);
						}
						// downloadState
						index = cursor.getColumnIndex("downloadState");
						if (index > -1 && !cursor.isNull(index)) {
							int downloadState = cursor.getInt(index);
							bookInfo.setDownloadState(downloadState);
						}
						// isBookReady
						index = cursor.getColumnIndex("isBookReady");
						if (index > -1 && !cursor.isNull(index)) {
							boolean isBookReady = cursor.getInt(index) == 1 ? true
									: false;
							bookInfo.setBookReady(isBookReady);
						}
						// rateChapter
						index = cursor.getColumnIndex("chapter");
						if (index > -1 && !cursor.isNull(index)) {
							int chapter = cursor.getInt(index);
							bookInfo.setRateChapter(chapter);
						}
						// isMultiMedia
						index = cursor.getColumnIndex("multiMedia");
						if (index > -1 && !cursor.isNull(index)) {
							int multiMedia = cursor.getInt(index);
							bookInfo.setMultiMedia(multiMedia == 1 ? true : false);
						}
						// fileSize
						index = cursor.getColumnIndex("fileSize");
						if (index > -1) {
							String fileSize = cursor.getString(index);
							bookInfo.setFileSize(fileSize);
						}
						bookInfoList.add(bookInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		List<BookInfo> retList = new ArrayList<>();
		for (BookInfo bookInfo : bookInfoList){
			if (null != bookInfo && BookFormatIsPDF(bookInfo)){
				retList.add(bookInfo);
				break;
			}
		}
		for (BookInfo bookInfo : bookInfoList){
			if (null != bookInfo && BookFormatIsEPub(bookInfo)){
				retList.add(bookInfo);
				break;
			}
		}
		for (BookInfo bookInfo : bookInfoList){
			if (null != bookInfo && bookInfo.isMultiMedia()){
				retList.add(bookInfo);
				break;
			}
		}
		bookInfoList.clear();
		return retList;
	}

	public long insertOrUpdateDrawLine(String userId, String bookId, int chapter, BookDrawLine drawItem) {
		if (drawItem == null || chapter < 0
				|| drawItem.getStartOffset() < 0
				|| drawItem.getEndOffset() < 0) {
			return -1;
		}
		int offset_start = drawItem.getStartOffset();
		int offset_end = drawItem.getEndOffset();
		// 計算所有共同的註記
		List<String> syncId_list = new ArrayList<>();
		String note_new = "";
		final BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDrawLineByRange(userId,
				bookId, chapter, offset_start, offset_end);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int count = 0;
					do {
						String note = null;
						int noteColumnIndex = cursor.getColumnIndex("note");
						if (noteColumnIndex > -1) {
							note = cursor.getString(noteColumnIndex);
						}
						if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))) {
							String syncId = cursor.getString(cursor
								.getColumnIndexOrThrow("syncId"));
							if (count == 0) {
								drawItem.setSyncId(syncId);
								drawItem.setIsModified(true);
							}
							syncId_list.add(syncId);
						}
						if (note != null && !"".equals(note)) {
							//筆記計算
							if (cursor.getCount() == 1) {
								//筆记只有一則
								note_new = note;
							} else {
								note_new += note + "\n\n";
							}
						}
						count++;
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		drawItem.setNote(note_new);
		drawItem.setLastModifiedTime(""
				+ (System.currentTimeMillis() / 1000));
		if (syncId_list.size() > 1) {
			for (int i = 1; i < syncId_list.size(); i++) {
				if (syncId_list.get(i) != null && !"".equals(syncId_list.get(i))) {
					// 新增到刪除筆記(此筆記重複需刪除同步到後台)
					SyncDeleteNote n = new SyncDeleteNote(userId, SyncDeleteNote.notetype.BookDrawLine.ordinal());
					n.setSyncId(syncId_list.get(i));
					bookDBManager.insertSyncDeleteNote(n);
				}
			}
		}
		// 刪除原來所有劃線
		bookDBManager.deleteBookDrawLineByRange(userId,
				bookId, chapter, offset_start, offset_end);
		// 插入新劃線，並重新取得_id
		long _id = bookDBManager.insertBookDrawLineAndGetDbId(drawItem);
		return _id;
	}

	public int deleteDrawLine(String userId, String bookId, int chapter,
							  int startOffset, int endOffset) {
		if (chapter < 0 || startOffset < 0 || endOffset < 0) {
			return -1;
		}
		final BookDBManager bookDBManager = BookDBManager.getInst();
		// 計算所有共同的註記
		List<String> syncId_list = new ArrayList<>();
		Cursor cursor = bookDBManager.getBookDrawLineByObj(
				userId, bookId, String.valueOf(chapter),
				String.valueOf(startOffset), String.valueOf(endOffset));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))) {
						String syncId = cursor.getString(cursor
							.getColumnIndexOrThrow("syncId"));
						syncId_list.add(syncId);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		int deleteCount = bookDBManager.deleteBookDrawLineByRange(userId,
				bookId, chapter, startOffset, endOffset);
		if (deleteCount > 0) {
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookDrawLine 2");
			for (int i = 0; i < syncId_list.size(); i++) {
				if (syncId_list.get(i) != null && !syncId_list.get(i).equals("")) {
					SyncDeleteNote n = new SyncDeleteNote(userId, SyncDeleteNote.notetype.BookDrawLine.ordinal());
					n.setSyncId(syncId_list.get(i));
					bookDBManager.insertSyncDeleteNote(n);
				}
			}
		}
		return deleteCount;
	}

	public List<BookDrawLine> getDrawLine(String userId, String bookId,
										  int chapter) {
		List<BookDrawLine> list = new ArrayList<BookDrawLine>();
		final BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDrawLineByChapter(userId, bookId, String.valueOf(chapter));
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						BookDrawLine newItem = new BookDrawLine(userId, bookId);
						newItem.setChapter(chapter);
						int index = cursor.getColumnIndex(BookDrawLineTable._id);
						if (index > -1) {
							long _id = cursor.getLong(index);
							newItem.set_id(_id);
						}
						index = cursor.getColumnIndex("percent");
						if (index > -1) {
							double percent = cursor.getDouble(index);
							newItem.setPercent(percent);
						}
						index = cursor.getColumnIndex("startOffset");
						if (index > -1) {
							int startOffset = cursor.getInt(index);
							newItem.setStartOffset(startOffset);
						}
						index = cursor.getColumnIndex("endOffset");
						if (index > -1) {
							int endOffset = cursor.getInt(index);
							newItem.setEndOffset(endOffset);
						}
						index = cursor.getColumnIndex("content");
						if (index > -1) {
							String content = cursor.getString(index);
							newItem.setContent(content);
						}
						index = cursor.getColumnIndex("color");
						if (index > -1) {
							String color = cursor.getString(index);
							newItem.setColor(color);
						}
						index = cursor.getColumnIndex("note");
						if (index > -1) {
							String note = cursor.getString(index);
							newItem.setNote(note);
						}
						list.add(newItem);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return list;
	}

	public CursorLoader getDrawLineLoader(String userId, String bookId) {
		String selection = "BDId = ?  AND type IS NULL ";
		String[] selectionArgs = {userId + "_" + bookId};
		CursorLoader cursorLoader = new CursorLoader(
				HBApplication.getAppContext(),
				BookDBProvider.URI_BookDrawLine, null, selection, selectionArgs,
				null);
		return cursorLoader;
	}

	public BookDrawLine getDrawLineByDbId(String _id) {
		BookDrawLine newItem = null;
		final BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDrawLineById(_id);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("userId");
					String userId = "";
					if (index > -1) {
						userId = cursor.getString(index);
					}
					index = cursor.getColumnIndex("bookId");
					String bookId = "";
					if (index > -1) {
						bookId = cursor.getString(index);
					}
					newItem = new BookDrawLine(userId, bookId);
					index = cursor.getColumnIndex(BookDrawLineTable._id);
					if (index > -1) {
						long _id_tmp = cursor.getLong(index);
						newItem.set_id(_id_tmp);
					}
					index = cursor.getColumnIndex("chapter");
					if (index > -1) {
						int chapter = cursor.getInt(index);
						newItem.setChapter(chapter);
					}
					index = cursor.getColumnIndex("percent");
					if (index > -1) {
						double percent = cursor.getDouble(index);
						newItem.setPercent(percent);
					}
					index = cursor.getColumnIndex("startOffset");
					if (index > -1) {
						int startOffset = cursor.getInt(index);
						newItem.setStartOffset(startOffset);
					}
					index = cursor.getColumnIndex("endOffset");
					if (index > -1) {
						int endOffset = cursor.getInt(index);
						newItem.setEndOffset(endOffset);
					}
					index = cursor.getColumnIndex("content");
					if (index > -1) {
						String content = cursor.getString(index);
						newItem.setContent(content);
					}
					index = cursor.getColumnIndex("color");
					if (index > -1) {
						String color = cursor.getString(index);
						newItem.setColor(color);
					}
					index = cursor.getColumnIndex("note");
					if (index > -1) {
						String note = cursor.getString(index);
						newItem.setNote(note);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return newItem;
	}

	public List<BookDrawLine> getDrawLineByOffSet(String userId, String bookId,
												  String chapter, int startOffset, int endOffSet) {
		List<BookDrawLine> list = new ArrayList<BookDrawLine>();
		final BookDBManager bookDBManager = BookDBManager.getInst();
		Cursor cursor = bookDBManager.getBookDrawLineByObjRange(userId,
				bookId, chapter, String.valueOf(startOffset), String.valueOf(endOffSet));
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						BookDrawLine newItem = new BookDrawLine(userId, bookId);
						newItem.setChapter(Integer.parseInt(chapter));
						int index = cursor.getColumnIndex(BookDrawLineTable._id);
						if (index > -1) {
							long _id = cursor.getLong(index);
							newItem.set_id(_id);
						}
						index = cursor.getColumnIndex("percent");
						if (index > -1) {
							double percent = cursor.getDouble(index);
							newItem.setPercent(percent);
						}
						index = cursor.getColumnIndex("startOffset");
						if (index > -1) {
							int startOffset_tmp = cursor.getInt(index);
							newItem.setStartOffset(startOffset_tmp);
						}
						index = cursor.getColumnIndex("endOffset");
						if (index > -1) {
							int endOffset_tmp = cursor.getInt(index);
							newItem.setEndOffset(endOffset_tmp);
						}
						index = cursor.getColumnIndex("content");
						if (index > -1) {
							String content = cursor.getString(index);
							newItem.setContent(content);
						}
						index = cursor.getColumnIndex("color");
						if (index > -1) {
							String color = cursor.getString(index);
							newItem.setColor(color);
						}
						index = cursor.getColumnIndex("note");
						if (index > -1) {
							String note = cursor.getString(index);
							newItem.setNote(note);
						}
						list.add(newItem);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return list;
	}

	public boolean isVideoFormat(String formatString) {
		if ("130000".equals(formatString) || "150000".equals(formatString)) {
			return true;
		}
		return false;
	}

	public ReaderBuyOrTruckStatus getReaderBuyOrTruckStatus(BookInfo bInfo) {
		ReaderBuyOrTruckStatus buyOrTruckStatus = ReaderBuyOrTruckStatus.NONE;
		if (bInfo.getOrderType() == 1) {
			// 满意即购(TRUCK)
			buyOrTruckStatus = ReaderBuyOrTruckStatus.TRUCK;
		} else {
			// 是否试阅的书籍(BUY)
			if (bInfo.getBookIsTrial()) {
				buyOrTruckStatus = ReaderBuyOrTruckStatus.BUY;
			}
		}
		return buyOrTruckStatus;
	}

}
