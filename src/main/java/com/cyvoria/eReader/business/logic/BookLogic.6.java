package com.cyvoria.eReader.business.logic;

import android.database.Cursor;
import android.util.Log;

import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and deletes a user's bookmarks, memos, paints, cuts and subscriptions through
 * BookDBManager. Each delete-by-index method that handles a syncId reads it before deleting the
 * row, and queues a SyncDeleteNote only when that id is non-empty.
 */
public class BookLogic {

	/**
	 * Returns one Bookmark per row, or an empty list when the cursor has no rows. A missing column
	 * makes getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	public List<Bookmark> getBookmarksByBookID(String userId, String bid) {

		Cursor cursor = BookDBManager.getInst().getBookMark(bid, userId);

		Bookmark bm = null;
		List<Bookmark> bookmarksList = new ArrayList<Bookmark>();
		if (cursor.moveToFirst()) {
			do {
				bm = new Bookmark();

				bm.book_id = cursor.getString(cursor.getColumnIndexOrThrow("BDId"));
				bm.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bm.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				// percent_overall is filled from the percentInChapter column, not from percent.
				bm.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"));
				bm.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				bm.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				bm.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				bm.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
				bookmarksList.add(bm);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return bookmarksList;
	}

	/**
	 * Returns an empty list when the book has no memos. percent_overall and percent both come from
	 * the percent column, and title repeats chapter.
	 */
	public List<Comment> getCommentsByBookID(String userId, String bookId) {

		Cursor cursor = BookDBManager.getInst().getBookMemo(bookId, userId);

		Comment memoInfo;
		List<Comment> comments = new ArrayList<Comment>();

		if (cursor.moveToFirst()) {
			do {
				memoInfo = new Comment();
				memoInfo.book_id =cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				memoInfo.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				memoInfo.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				memoInfo.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				memoInfo.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				memoInfo.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				memoInfo.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				memoInfo.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				memoInfo.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comments.add(memoInfo);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return comments;
	}


	public List<BookMemo> getBookMemoByBookID(String userId,String bookId) {

		// The id order here is (userId, bookId), while getCommentsByBookID passes (bookId, userId)
		// to the same method.
		Cursor cursor = BookDBManager.getInst().getBookMemo(userId,bookId);
		Log.d("test","getBookMemoByBookID: cursor: " + cursor.getCount());
		BookMemo bookMemo;
		List<BookMemo> bookMemoList = new ArrayList<BookMemo>();
		if (cursor.moveToFirst()) {
			do {
				bookMemo = new BookMemo(userId,bookId);
				// One try covers all numeric fields. If one value fails to parse, the fields after
				// it keep their defaults, but the row is still added. A null column is skipped and
				// never parsed.
				try {
					if ( cursor.getString(cursor.getColumnIndexOrThrow("chapter")) != null ) {
						bookMemo.setChapter(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("left")) != null ) {
						bookMemo.setLeft(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("left"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("pageNo")) != null ) {
						bookMemo.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("percent")) != null ) {
						bookMemo.setPercent(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percent"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter")) != null ) {
						bookMemo.setPercentInChapter(Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("pos")) != null ) {
						bookMemo.setPos(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("pos"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("right")) != null ) {
						bookMemo.setRight(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("right"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("scale")) != null ) {
						bookMemo.setScale(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("scale"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("top")) != null ) {
						bookMemo.setTop(Float.parseFloat(cursor.getString(cursor.getColumnIndexOrThrow("top"))));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// The string fields are set outside the try, so they are filled even when a
				// numeric parse failed.
				bookMemo.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookMemo.setContents(cursor.getString(cursor.getColumnIndexOrThrow("contents")));
				bookMemo.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookMemo.setMaskColor(cursor.getString(cursor.getColumnIndexOrThrow("maskColor")));
				bookMemo.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				bookMemoList.add(bookMemo);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return bookMemoList;
	}


	public List<BookPaint> getBookPaintByBookID(String userId,String bookId) {

		Cursor cursor = BookDBManager.getInst().getBookPaint(userId,bookId);

		BookPaint bookPaint;
		List<BookPaint> bookPaintList = new ArrayList<BookPaint>();
		if (cursor.moveToFirst()) {
			do {
				bookPaint = new BookPaint(userId,bookId);
				bookPaint.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookPaint.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookPaint.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				bookPaint.setPathData(cursor.getString(cursor.getColumnIndexOrThrow("pathData")));
				bookPaint.setSeqId(cursor.getString(cursor.getColumnIndexOrThrow("seqId")));

				bookPaint.setStroke(cursor.getString(cursor.getColumnIndexOrThrow("stroke")));
				bookPaint.setStrokeWidth(cursor.getString(cursor.getColumnIndexOrThrow("strokeWidth")));
				// Same rule as for memos: a bad chapter leaves pageNo unset, and the paint is
				// still listed.
				try {
					if ( cursor.getString(cursor.getColumnIndexOrThrow("chapter")) != null ) {
						bookPaint.setChapter(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))));
					}

					if ( cursor.getString(cursor.getColumnIndexOrThrow("pageNo")) != null ) {
						bookPaint.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				bookPaintList.add(bookPaint);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return bookPaintList;

	}

	public List<BookCut> getBookCutByBookID(String userId,String bookId) {

		Cursor cursor = BookDBManager.getInst().getBookCut(userId,bookId);
		Log.d("test","getBookCutByBookID: cursor: " + cursor.getCount());
		BookCut bookCut;
		List<BookCut> bookCutList = new ArrayList<BookCut>();
		if (cursor.moveToFirst()) {
			do {
				bookCut = new BookCut(userId,bookId);
				bookCut.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				bookCut.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
				bookCut.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				// A bad chapter value also leaves pageNo unset, and the cut is still listed.
				try {
					if ( cursor.getString(cursor.getColumnIndexOrThrow("chapter")) != null ) {
						bookCut.setChapter(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter"))));
					}
					if ( cursor.getString(cursor.getColumnIndexOrThrow("pageNo")) != null ) {
						bookCut.setPageNo(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("pageNo"))));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				bookCutList.add(bookCut);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return bookCutList;

	}

	public long deleteComment(String userId, String bid, String chapter, String pageno) {
		return BookDBManager.getInst().deleteBookMemo(bid,userId,chapter,pageno);
	}

	public long deleteBookmark(String userId, String bid, String chapter, String pageno) {
		return BookDBManager.getInst().deleteBookMark(bid,userId,chapter,pageno);
	}

	public long deleteBookmarkByPercent(String userId, String bid, String chapter, String percent) {
		return BookDBManager.getInst().deleteBookMarkByPercent(bid, userId, chapter, percent);
	}

	public long deleteCommentByPercent(String userId, String bid, String chapter, String percent) {
		return BookDBManager.getInst().deleteBookMemoByPercent(bid, userId, chapter, percent);
	}

	public int deleteBookPaintByPage(String userId,String bookId, String pageNo){
		return BookDBManager.getInst().deleteBookPaintByPage(bookId, userId, pageNo);
	}

	/**
	 * Copies the database file from a fixed app-data path to DCIM on the SD card path.
	 */
	public void processDebugSetting() {
		{
			// Copy the db file from the data dir to the SD card
			String fromdir = "/data/data/com.she.eReader.eink/databases/hamibook_db4.db";
			String todir = BookManager.getInstance().getSDCardPath() + "/DCIM/hamibook_db4.db";
			FileUtil.copyFile(fromdir, todir);
		}
	}

	/**
	 * Queues a request that cancels the notification subscription of a book.
	 */
	public long unsubscribeBook(String bookId) {
		String sessionId = UserPreferencesManager.getInstance().getSessionId();
		String user = SystemManager.getInstance().getCurrentUser();
		// Arguments are positional for the DELETE_ORDER_BOOK_NOTIFICATION request: session, book,
		// user.
		Object[] args = {sessionId,bookId,user};
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_ORDER_BOOK_NOTIFICATION, args);
	}

	/**
	 * Removes only the local subscription row and sends no request.
	 */
	public void unsubscribeResult(String userId,String bookId){
		BookDBManager.getInst().deleteSubscription(userId,bookId);
	}

	/**
	 * Queues a request that subscribes to the notifications of a book.
	 */
	public long subscribeBook(String bookId,String productId, String product){
		// Arguments are positional for ORDER_BOOK_NOTIFICATION: book, product id, product,
		// session, user. The session and user come first in unsubscribeBook, so keep each order as
		// it stands.
		Object[] obj = {bookId,productId,product,UserPreferencesManager.getInstance().getSessionId(),SystemManager.getInstance().getCurrentUser()};
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.ORDER_BOOK_NOTIFICATION,obj);
	}

    public void subscribeBookResult(Subscription subscription) {
    	// The publish time is looked up before the insert, so the stored subscription carries it.
    	subscription.setPublishTime(BookDBManager.getInst().getBookMonthlyPublishTime(subscription.getUserId(),subscription.getBookId()));
    	BookDBManager.getInst().insertSubscription(subscription);
    }

	/**
	 * The syncId must be read before the row is deleted, because it cannot be read afterwards.
	 */
	public void deletePaintByIndex(String bookId,int idx, String fileName) {
		String user = SystemManager.getInstance().getCurrentUser();

		Cursor cursor = getPaintPath(user, bookId,String.valueOf(idx));
		BookPaint paint = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				paint = new BookPaint(user, bookId);
				if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))) {
					paint.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
				}
			}
			cursor.close();
		}
		// The paint file is removed and a delete note queued only when at least one row was
		// deleted. Nothing happens when the index matched nothing.
		if (BookDBManager.getInst().deleteBookPaintByBookId(user, bookId, idx) > 0) {
			// A failing file delete is logged and swallowed, so the sync note below is still
			// queued.
			try {
				String paintDir = PersonalLogic.getInstance().getPersonalBookPaintDir();
				File fBookMemoFile = new File(paintDir + fileName);
				if (fBookMemoFile.exists()) {
					fBookMemoFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A paint without a syncId queues no delete note. The same happens when the cursor was
			// null or empty.
			if (paint != null && paint.getSyncId() != null && !paint.getSyncId().equals("")) {
				SyncDeleteNote sdn = new SyncDeleteNote(user, SyncDeleteNote.notetype.BookPaint.ordinal());
				sdn.setSyncId(paint.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(sdn);
			}
		}
	}

	public void updatePaintNoteByIndex(String idx,String note) {
		BookDBManager.getInst().updatePaintNoteByIndex(idx,note);
	}

	public void deleteMemoByIndex(String idx, String bookId,String fileName) {
		String user = SystemManager.getInstance().getCurrentUser();
		// The memo is loaded before the delete so that its syncId is still available.
		BookMemo bookMemoInfoById = getBookMemoInfoById(user,bookId,idx);
		// Only a delete that removed rows touches the file and the sync table.
		if (BookDBManager.getInst().deleteBookMemoByIndex(idx) > 0) {
			try {
				String memoDir = PersonalLogic.getInstance().getPersonalBookMemoDir();
				File fBookMemoFile = new File(memoDir + fileName);
				if (fBookMemoFile.exists()) {
					fBookMemoFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmemo 1 SyncId:" + bookMemoInfoById.getSyncId());

			if (bookMemoInfoById.getSyncId() != null && !bookMemoInfoById.getSyncId().equals("")) {
				SyncDeleteNote sdn = new SyncDeleteNote(user, SyncDeleteNote.notetype.bookMemo.ordinal());
				sdn.setSyncId(bookMemoInfoById.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(sdn);
			}
		}
	}

	/**
	 * Only a row that had a non-empty syncId gets a SyncDeleteNote of type bookMark.
	 */
	public void deleteMarkByIndex(String idx) {
		// The syncId has to be read before the bookmark is deleted.
		String syncId = null;
		Cursor cursor = BookDBManager.getInst().getBookMarkByIndex(idx);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))) {
				syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
			}
		}
		cursor.close();
		if (BookDBManager.getInst().deleteBookMarkByIndex(idx) > 0) {
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmark 2 SyncId: " + syncId);
			if (syncId != null && !syncId.equals("")) {
				SyncDeleteNote sdn = new SyncDeleteNote(SystemManager.getInstance().getCurrentUser(), SyncDeleteNote.notetype.bookMark.ordinal());
				sdn.setSyncId(syncId);
				BookDBManager.getInst().insertSyncDeleteNote(sdn);
			}
		}
	}

	/**
	 * Same order as deleteMarkByIndex: read the syncId, delete the row, then queue a BookDrawLine
	 * delete note only if that syncId is non-empty.
	 */
	public void deleteDrawLineByIndex(String idx) {
		String syncId = null;
		Cursor cursor = BookDBManager.getInst().getBookDrawLineById(idx);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (!cursor.isNull(cursor.getColumnIndexOrThrow("syncId"))) {
				syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
			}
		}
		cursor.close();
		if (BookDBManager.getInst().deleteBookDrawLineByIndex(idx) > 0) {
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookDrawLine 1 SyncId: " + syncId);
			if (syncId != null && !syncId.equals("")) {
				SyncDeleteNote sdn = new SyncDeleteNote(SystemManager.getInstance().getCurrentUser(), SyncDeleteNote.notetype.BookDrawLine.ordinal());
				sdn.setSyncId(syncId);
				BookDBManager.getInst().insertSyncDeleteNote(sdn);
			}
		}
	}

	public void updateMemoNoteByIndex(String idx, String note) {
		Log.i("updateMemoNoteByIndex", "updateMemoNoteByIndex ret: " + BookDBManager.getInst().updateMemoNoteByIndex(idx,note));
	}

	/**
	 * Removes the row, then the cut file only if a row was deleted. No SyncDeleteNote is queued
	 * for cuts.
	 */
	public void deleteCutByIndex(String idx, String fileName) {
		if (BookDBManager.getInst().deleteBookCutByIndex(idx) > 0) {
			try {
				String cutDir = PersonalLogic.getInstance().getPersonalBookCutDir();
				String memoFilePath = cutDir + fileName;
				File fBookMemoFile = new File(memoFilePath);
				if (fBookMemoFile.exists()) {
					fBookMemoFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateCutNoteByIndex(String idx,String note) {
		BookDBManager.getInst().updateCutNoteByIndex(idx,note);
	}

	/**
	 * Returns null when nothing matches. With several matches only the first row is used.
	 */
	public Comment getCommentByChapterPageno(String userId,String bid, String chapter, String pageNo) {
		Cursor cursor = BookDBManager.getInst().getBookMemoByChapterPage(bid, userId, chapter, pageNo);
		Comment comment = null;
		if (cursor.moveToFirst()) {
			comment = new Comment();
			comment.book_id = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
			comment.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
			String percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
			comment.percent = percent;
			comment.percent_overall = percent;
			comment.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
			comment.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
			comment.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
			comment.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
			comment.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
		}
		cursor.close();
		return comment;
	}

	/**
	 * Returns an empty list when no memo falls in the range. The range bounds are passed through
	 * as strings.
	 */
	public List<Comment> getCommentByPercent(String userId, String bid, String chapter, String fromPct, String toPct) {
		Cursor cursor = BookDBManager.getInst().getBookMemoByPercent(bid, userId, chapter, fromPct, toPct);
		List<Comment> comments = new ArrayList<Comment>();

		if (cursor.moveToFirst()) {
			do {
				Comment mi = new Comment();
				mi.book_id =cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
				mi.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				mi.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				mi.percent_overall = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
				mi.create_date = cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime"));
				mi.pageno = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
				mi.msisdn = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
				mi.comment = cursor.getString(cursor.getColumnIndexOrThrow("contents"));
				mi.title = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				comments.add(mi);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return comments;
	}
	public long deleteCommentByPercent(String userId, String bid, String chapter, String fromPct, String toPct) {
		return BookDBManager.getInst().deleteBookMemoByPercentRange(bid, userId, chapter, fromPct, toPct);
	}

	/**
	 * The memo is replaced by deleting every memo at the same book, chapter and page and then
	 * inserting a new one.
	 */
	public void modifyComment(String userId, Comment comment) {
		if (comment == null ) {
			return ;
		}

		deleteComment(userId, comment.book_id, comment.chapter, comment.pageno);

		BookMemo bookMemo = new BookMemo(userId,comment.book_id);
		// chapter, pageno and percent must be numeric. Otherwise NumberFormatException is thrown
		// after the old memo was already deleted, and nothing is inserted.
		bookMemo.setChapter(Integer.parseInt(comment.chapter));
		bookMemo.setContents(comment.comment);
		bookMemo.setLastModifiedTime(comment.create_date);
		bookMemo.setPageNo(Integer.parseInt(comment.pageno));
		// percentInChapter and percent both take comment.percent, and pos is reset to 0.
		bookMemo.setPercentInChapter(Double.parseDouble(comment.percent));
		bookMemo.setPercent(Double.parseDouble(comment.percent));
		bookMemo.setPos(0.0F);
		insertBookMemo(bookMemo);
	}

	public long insertBookMemo(BookMemo memo) {
		return BookDBManager.getInst().insertBookMemo(memo);
	}

	/**
	 * The ints become their decimal strings, for example chapter 3 and page 12 become "3" and
	 * "12".
	 */
	public boolean checkBookMarkExist(String userId, String bid, int chapter, int pageno){
		return checkBookMarkExist(userId,bid,String.valueOf(chapter),String.valueOf(pageno));
	}

	public boolean checkBookMarkExist(String userId, String bid, String chapter, String pageno){
		// Any non-null bookmark counts as existing.
		if(getCurrentUserBookmarkByChapterPageno(userId,bid,chapter,pageno)==null){
			return false;
		}else{
			return true;
		}
	}
}
