package com.cyvoria.eReader.business.logic;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.book.data.RecommendBook;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookLimitation;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes bookmarks, reading progress, paint paths, memos and cuts through BookDBManager
 * and BookDBProvider. Cursors opened here are closed here; cursors returned to the caller are the
 * caller's to close.
 */
public class BookLogic {
	
    /**
     * Returns the first matching bookmark, or null. The percentInChapter column goes into
     * percent_overall as mapped here.
     */
    public Bookmark getCurrentUserBookmarkByChapterPageno(String msisdn, String booknumber, String chapter, String pageno) {
        Bookmark bookmark = null;
        Cursor c = BookDBManager.getInst().getBookMarkByChapterPage(booknumber, msisdn, chapter, pageno);

        if (c.moveToFirst()) {
            bookmark = new Bookmark();
            bookmark.book_id = booknumber;
            bookmark.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
            bookmark.percent = c.getString(c.getColumnIndexOrThrow("percent"));
            bookmark.percent_overall = c.getString(c.getColumnIndexOrThrow("percentInChapter"));
            bookmark.create_date = c.getString(c.getColumnIndexOrThrow("lastModifiedTime"));
            bookmark.pageno = c.getString(c.getColumnIndexOrThrow("pageNo"));
            bookmark.msisdn = c.getString(c.getColumnIndexOrThrow("userId"));
            bookmark.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
            // The sync id is assigned only when the column is non-null, so the field otherwise
            // keeps its default.
            if(!c.isNull(c.getColumnIndexOrThrow("syncId")))
            	bookmark.syncId = c.getString(c.getColumnIndexOrThrow("syncId"));
        }
        c.close();

        return bookmark;
    }
    
    /**
     * The range bounds are passed as decimal strings, for example 0.25 becomes "0.25". Returns an
     * empty list when the cursor is null or has no rows.
     */
    public ArrayList<Bookmark> getCurrentUserBookmarkByChapterPercent(String msisdn, String booknumber, String chapter,
                                                                      double rangefrom, double rangeto) {
        ArrayList<Bookmark> data = new ArrayList<Bookmark>();

        Bookmark bookmark = null;
        Cursor c = BookDBManager.getInst().getBookMarkByChapterPercent(booknumber, msisdn, chapter, String.valueOf(rangefrom),
                String.valueOf(rangeto));
        if (c != null && c.moveToFirst())
            do {
            	bookmark = new Bookmark();
                bookmark.book_id = booknumber;
                bookmark.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
                bookmark.percent = c.getString(c.getColumnIndexOrThrow("percent"));
                bookmark.percent_overall = c.getString(c.getColumnIndexOrThrow("percentInChapter"));
                bookmark.create_date = c.getString(c.getColumnIndexOrThrow("lastModifiedTime"));
                bookmark.pageno = c.getString(c.getColumnIndexOrThrow("pageNo"));
                bookmark.msisdn = c.getString(c.getColumnIndexOrThrow("userId"));
                bookmark.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
                if(!c.isNull(c.getColumnIndexOrThrow("syncId")))
                	bookmark.syncId = c.getString(c.getColumnIndexOrThrow("syncId"));
                data.add(bookmark);
            } while(c.moveToNext());
        c.close();

        return data;
    }
    
    public Bookmark getCurrentUserBookmarkById(String msisdn, String bookmarkid) {
        Bookmark bookmark = null;
        Cursor c = BookDBManager.getInst().getBookMarkById(bookmarkid, msisdn);
        if (c.moveToFirst()) {
        	bookmark = new Bookmark();
        	bookmark.book_id = c.getString(c.getColumnIndexOrThrow("bookId"));
        	bookmark.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
        	bookmark.percent = c.getString(c.getColumnIndexOrThrow("percent"));
        	bookmark.percent_overall = c.getString(c.getColumnIndexOrThrow("percentInChapter"));
        	bookmark.create_date = c.getString(c.getColumnIndexOrThrow("lastModifiedTime"));
        	bookmark.pageno = c.getString(c.getColumnIndexOrThrow("pageNo"));
        	bookmark.msisdn = c.getString(c.getColumnIndexOrThrow("userId"));
        	bookmark.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
        	if(!c.isNull(c.getColumnIndexOrThrow("syncId")))
        		bookmark.syncId = c.getString(c.getColumnIndexOrThrow("syncId"));
        }    
        c.close();
        
        return bookmark;
    }
    
	/**
	 * Returns 0 when there is no row or the rate is empty or unparsable. Parse errors are printed
	 * and swallowed.
	 */
	public float getLastReadPercent(String msisdn, String booknumber) {
		float lastpercent = 0;
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(msisdn, booknumber);

		if (cursor.moveToFirst()) {
			try {
				String readrate = cursor.getString(cursor.getColumnIndexOrThrow("rate")); 
				if (readrate != null && !"".equals(readrate)) {
					lastpercent = Float.parseFloat(readrate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		return lastpercent;
	}
	
	/**
	 * Chapter and page go to the database as strings, for example 3 becomes "3". Returns true when
	 * at least one row was updated.
	 */
	public boolean updateLastReadState(String userId,String bookId,int chapter,int pageno,float percent) {
		long flag = BookDBManager.getInst().updateBookLastReadTimeByPage(userId,bookId,chapter+"",pageno+"",percent,"1");		
		return (flag>=1);		
    }
	
	public boolean checkCommentExist(String msisdn, String contentbookid,
			int chapter, int pageNo) {
		return checkCommentExist(msisdn,contentbookid,String.valueOf(chapter),String.valueOf(pageNo));
	}
	
	public boolean checkCommentExist(String msisdn, String contentbookid,
			String chapter, String pageNo) {	
		// True whenever the chapter and page lookup returns a non-null result.
		return (getCommentByChapterPageno(msisdn,contentbookid,chapter,pageNo)!=null)?true:false;
	}

	/**
	 * The returned cursor must be closed by the caller.
	 */
	public Cursor getSubscriptionDetailByISBN(String msisdn, String contentbookid) {
		return BookDBManager.getInst().getSubscriptionDetailByISBN(contentbookid,msisdn);
	}
	
	/**
	 * Defaults to true when there is no download row. It is false only for a null, empty or "0"
	 * rate, so a rate of "0.0" counts as read.
	 */
	public boolean isReaded(String userId,String bookId) {
		boolean result=true;
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		if (cursor.moveToFirst()) {		
			try {
				String readrate = cursor.getString(cursor.getColumnIndexOrThrow("rate"));
				if(readrate==null||readrate.equals("")||readrate.equals("0"))
					result=false;				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return result;
	}

	public int insertBookSetting(BookSetting data){
		return BookDBManager.getInst().insertBookSetting(data);
	}
	
	/**
	 * Returns null when the cursor is null or empty. Title and picture URL fill both the display
	 * fields and the db_ fields. Chapter and page are set only when a limit row exists for the
	 * book.
	 */
	public RecommendBook getRecommendBookByBookID(String msisdn,String booknumber) {

        RecommendBook book = null;
        Cursor c = BookDBManager.getInst().getRecommendByBookId(booknumber,msisdn);
        if(c!=null){
	        if (c.moveToFirst()) {
	        	book = new RecommendBook();
	        	book.id = c.getString(c.getColumnIndexOrThrow("recommendId"));
	        	book.productId = c.getString(c.getColumnIndexOrThrow("bookId"));
	        	book.title = c.getString(c.getColumnIndexOrThrow("title"));
	        	book.desc = c.getString(c.getColumnIndexOrThrow("description"));
	        	book.pic = c.getString(c.getColumnIndexOrThrow("picURL"));
	        	book.start_date = c.getString(c.getColumnIndexOrThrow("startTime"));
	        	book.end_date = c.getString(c.getColumnIndexOrThrow("endTime"));
	        	book.priority = c.getString(c.getColumnIndexOrThrow("priority"));
	        	book.db_title = c.getString(c.getColumnIndexOrThrow("title"));
	        	book.db_pic = c.getString(c.getColumnIndexOrThrow("picURL"));
	        	book.user = c.getString(c.getColumnIndexOrThrow("userId"));
	    		BookLimitation bl = getBookLimit(book.productId);
	    		if(bl != null){
	    			book.chapter = String.valueOf(bl.getChapter());
	    			book.page = String.valueOf(bl.getPage());	
	    		}
	        	
	        }
	        c.close();
        }
        
        
        return book;
    }

	
	/**
	 * Returns null when the book has no limit row. The cursor is closed on both paths.
	 */
	public BookLimitation getBookLimit(String bookId){
        BookLimitation bookSetting = null;
 	
		Cursor cursor = BookDBManager.getInst().getBookLimit(bookId);
		
		if(cursor.moveToFirst()) {
			bookSetting = new BookLimitation(bookId);
			bookSetting.setChapter(cursor.getInt(cursor.getColumnIndexOrThrow("chapter")));
			bookSetting.setPage(cursor.getInt(cursor.getColumnIndexOrThrow("page")));
			cursor.close();
			return bookSetting;
		}
		cursor.close();
		return null;
	}
	
	public CursorLoader getBookSettingCursorLoader(Context context, String msisdn) {
		// excludes setting types 1 and 2
		String selection = "userId = ? AND ( type <> 1 AND type <> 2 ) ";
		String[] selectionArgs = {msisdn};
		CursorLoader cursorLoader = new CursorLoader(context, BookDBProvider.URI_BookSetting, null, selection, selectionArgs, null);
		// Limits reloads after data changes to at most one per second.
		cursorLoader.setUpdateThrottle(1000L);
		return cursorLoader;
	}
	
	public Cursor getPaintPath(String user, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintPath(bookId, user, pageNo);
	}

	public Cursor getPaintNote(String user, String bookId, String pageNo){
		return BookDBManager.getInst().getPaintNote(bookId, user, pageNo);
	}
	
	public Cursor getPaintPathLastSeqId(String user, String bookId, String pageNo) {
		return BookDBManager.getInst().getPaintPathLastSeqId(bookId, user, pageNo);
	}

	public long insertPaintPath(BookPaint data) {
		return BookDBManager.getInst().insertPaintPath(data);
	}

	/**
	 * All items are taken to share the first item's user, book and page. An empty list returns 0
	 * without touching the database.
	 */
	public long insertPaintPath(List<BookPaint> Datas){
		if(Datas.size()<1) return 0;
		Cursor cursor = getPaintPath(Datas.get(0).getUserId(), Datas.get(0).getBookId(), String.valueOf(Datas.get(0).getPageNo()));
		BookPaint p = null;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				p = new BookPaint(Datas.get(0).getUserId() , Datas.get(0).getBookId());
				p.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
			}
			cursor.close();
		}
		cursor = getPaintNote(Datas.get(0).getUserId(), Datas.get(0).getBookId(), String.valueOf(Datas.get(0).getPageNo()));
		if(cursor!=null){
			if(cursor.moveToLast()){//only last record!!!
				if(p!=null){
					p.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
				}
				
			}
			cursor.close();
		}
		if(p!=null){//if this page have paint also have sync id
			for(int i=0;i<Datas.size();i++){
				// Only the first item carries the page note taken from the last note record, so
				// the note is stored once per batch.
				if(i==0)
					Datas.get(i).setNote(p.getNote());
				// When the page already has a sync id, every new item inherits it and is flagged
				// modified. Without a sync id the items are stored without one.
				if(p.getSyncId()!=null&&!p.getSyncId().equals("")){
					Datas.get(i).setSyncId(p.getSyncId());
					Datas.get(i).setIsModified(true);
				}
			}	
		}
		return BookDBManager.getInst().insertPaintPath(Datas);
		
	}
	/**
	 * The sync id is read before the rows are deleted, because afterwards there is nothing left to
	 * read it from.
	 */
	public int deletePaintPath(String userId,String bookId,int page){
		Cursor cursor = getPaintPath(userId, bookId, String.valueOf(page));
		BookPaint p = null;
		if(cursor!=null){
			if(cursor.moveToFirst()){
				p = new BookPaint(userId,bookId);
				if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
					p.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
			}
			cursor.close();
		}
		int res = BookDBManager.getInst().deletePaintPath(bookId, userId, String.valueOf(page));
		// A delete record is queued for sync only when rows were removed and the page carried a
		// non-empty sync id. Never-synced paint leaves no record.
		if(res>0&&p.getSyncId()!=null&&!p.getSyncId().equals("")){
			SyncDeleteNote note = new SyncDeleteNote(userId,SyncDeleteNote.notetype.BookPaint.ordinal());
			note.setSyncId(p.getSyncId());
			BookDBManager.getInst().insertSyncDeleteNote(note);
		}
		return res;
	}
	
	/**
	 * The user is always the current user from SystemManager. Returns 0 when there is no row or
	 * the page number is empty or unparsable.
	 */
	public int getLastReadPage(String bookId){
		int rt = 0;
		String userId = SystemManager.getInstance().getCurrentUser();
			Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					try{
						String s = cursor.getString(cursor.getColumnIndexOrThrow("pageNo"));
						if(s!=null&&!"".equals(s))
							rt = Integer.parseInt(s);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				cursor.close();
			}
		return rt;
	}

	/**
	 * The memo is loaded before the delete so its sync id is still available for the delete
	 * record.
	 */
	public void deleteBookMemoInfo(ContentResolver contentResolver, String userId, String bookId, long bookMemoId){
		BookMemo bookMemo = getBookMemoInfoById(userId, bookId, String.valueOf(bookMemoId));
		
		int res = deleteBookMemoInfo(contentResolver, bookMemoId);
		if(res > 0){
			LogUtil.d("BookLogic", "check serverId and insert syncTable...bookmemo 2 SyncId:"+bookMemo.getSyncId());
			if(bookMemo.getSyncId() != null && !bookMemo.getSyncId().equals("")){
				SyncDeleteNote p = new SyncDeleteNote(userId,SyncDeleteNote.notetype.bookMemo.ordinal());
				p.setSyncId(bookMemo.getSyncId());
				BookDBManager.getInst().insertSyncDeleteNote(p);
			}
		}
		
		
		
	}
	
	/**
	 * Deletes by row id only and returns the number of rows removed. No sync record is made here.
	 */
	public int deleteBookMemoInfo(ContentResolver contentResolver, long bookMemoId){
		return contentResolver.delete(BookDBProvider.URI_BookMemo, BookMemoTable._id + " = ? ", new String[]{"" + bookMemoId});
	}
	
	/**
	 * A null cut is ignored.
	 */
	public void insertBookCutInfo(ContentResolver contentResolver, BookCut bookCut){
		if(bookCut == null)
			return ;
		
		ContentValues values = new ContentValues();
		values.put("BDId", bookCut.getBDId());
		values.put("userId", bookCut.getUserId());
		values.put("bookId", bookCut.getBookId());

		values.put("chapter", bookCut.chapter);
		values.put("pageNo", bookCut.pageNo);
	
		values.put("fileName", bookCut.fileName);
		values.put("lastModifiedTime", bookCut.lastModifiedTime);
		// The page number is unboxed here, so it must be set. pageInChapter is derived from the
		// stored book data, not from the cut.
		values.put("pageInChapter", BookDBManager.getInst().getPageInChapterByBookId(bookCut.getBookId(), bookCut.pageNo.intValue()));
		contentResolver.insert(BookDBProvider.URI_BookCut, values);
	}
	
	/**
	 * This is a partial update. Chapter and page are written only when above 0, and strings only
	 * when non-empty. Coordinates, scale and note are never changed here.
	 */
	public void updateBookMemoInfo(ContentResolver contentResolver, BookMemo bookMemo){
		String where = BookMemoTable._id + " = ? ";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = "" + bookMemo._id;
		
		ContentValues values = new ContentValues();
		values.put("BDId", bookMemo.getBDId());
		values.put("userId", bookMemo.getUserId());
		values.put("bookId", bookMemo.getBookId());
		
		if(bookMemo.chapter > 0)
			values.put("chapter", bookMemo.chapter);
		if(bookMemo.pageNo > 0)	
			values.put("pageNo", bookMemo.pageNo);
		if(bookMemo.maskColor != null && !"".equals(bookMemo.maskColor)){
			values.put("maskColor", bookMemo.maskColor);
		}
		if(bookMemo.lastModifiedTime != null && !"".equals(bookMemo.lastModifiedTime)){
			values.put("lastModifiedTime", bookMemo.lastModifiedTime);
		}
		if(bookMemo.fileName != null && !"".equals(bookMemo.fileName)){
			values.put("fileName", bookMemo.fileName);
		}
		// Writing a sync id also sets isModified to 1, marking an already-synced memo as changed.
		if(bookMemo.syncId != null && !"".equals(bookMemo.syncId)){
			values.put("syncId", bookMemo.syncId);
			values.put("isModified", 1);
		}

		contentResolver.update(BookDBProvider.URI_BookMemo, values, where, selectionArgs);
	}
	
	/**
	 * The user and book ids are only copied into the result; the query uses the memo id alone. If
	 * several rows come back, the last one wins. Returns null when none match.
	 */
	public BookMemo getBookMemoInfoById(String userId,String bookId, String bookMemoId) {
		BookMemo bookMemo = null;
		Cursor cursor = BookDBManager.getInst().getBookMemoById(bookMemoId);
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        do {
		        	bookMemo = new BookMemo(userId,bookId);
		        	bookMemo._id = cursor.getInt(cursor.getColumnIndexOrThrow(BookMemoTable._id));
		        	bookMemo.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
		        	bookMemo.scale  = cursor.getFloat(cursor.getColumnIndexOrThrow("scale"));
		        	bookMemo.pageNo  = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
		        	bookMemo.left = cursor.getFloat(cursor.getColumnIndexOrThrow("left"));
		        	bookMemo.top = cursor.getFloat(cursor.getColumnIndexOrThrow("top"));
		        	bookMemo.right = cursor.getFloat(cursor.getColumnIndexOrThrow("right"));
		        	bookMemo.bottom = cursor.getFloat(cursor.getColumnIndexOrThrow("bottom"));
		        	bookMemo.maskColor = cursor.getString(cursor.getColumnIndexOrThrow("maskColor"));
		        	bookMemo.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
		        	bookMemo.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
		        	if(!cursor.isNull(cursor.getColumnIndexOrThrow("syncId")))
		        			bookMemo.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));
		        } while(cursor.moveToNext());
		    }
		    cursor.close();
		}
		return bookMemo;
	}
	
	public List<BookMemo> getBookMemoInfo(ContentResolver contentResolver, String userId,String bookId, int pageno) {
		String[] selectionArgs = new String[2];
		// BDId is matched as user id, "_", book id. For example "u1" and "b9" give "u1_b9". The
		// page is matched as a string.
		selectionArgs[0] = userId + "_" + bookId;
		selectionArgs[1] = "" + pageno;
		
		Cursor cursor = contentResolver.query(BookDBProvider.URI_BookMemo, null, "BDId = ?"+
				" AND "+ "pageNo = ?"
				, selectionArgs, null);
		
		List<BookMemo> bookMemoList = new ArrayList<BookMemo>();
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        do {
		            BookMemo bookMemo = new BookMemo(userId,bookId);
		            
		            bookMemo._id = cursor.getInt(cursor.getColumnIndexOrThrow(BookMemoTable._id));
		        	bookMemo.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
		        	bookMemo.scale  = cursor.getFloat(cursor.getColumnIndexOrThrow("scale"));
		        	bookMemo.pageNo  = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
		        	bookMemo.left = cursor.getFloat(cursor.getColumnIndexOrThrow("left"));
		        	bookMemo.top = cursor.getFloat(cursor.getColumnIndexOrThrow("top"));
		        	bookMemo.right = cursor.getFloat(cursor.getColumnIndexOrThrow("right"));
		        	bookMemo.bottom = cursor.getFloat(cursor.getColumnIndexOrThrow("bottom"));
		        	bookMemo.maskColor = cursor.getString(cursor.getColumnIndexOrThrow("maskColor"));
		        	bookMemo.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
		        	bookMemo.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
		        	// Unlike getBookMemoInfoById, a null sync id is copied through as null.
		        	bookMemo.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));    
		            
		            bookMemoList.add(bookMemo);
		        } while(cursor.moveToNext());
		    }
		    cursor.close();
		}
		return bookMemoList;
	}
	
	public int getLastBookMemoInfoId(ContentResolver contentResolver, String userId, String bookId, int pageNo) {
		int id = -1;
		String where = "userId = ?"+
			" AND "+ "bookId = ?"+
			" AND "+ "pageNo = ?";
		String[] selectionArgs = new String[3];
		selectionArgs[0] = userId;
		selectionArgs[1] = bookId;
		selectionArgs[2] = "" + pageNo;
		
		// The LIMIT rides in the sort order because this query call takes no limit argument.
		// Returns -1 when no memo matches.
		String sortOrder = BookMemoTable._id + " DESC" + " LIMIT 1";
		Cursor cursor = contentResolver.query(BookDBProvider.URI_BookMemo, null, where, selectionArgs, sortOrder);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndexOrThrow(BookMemoTable._id));
			}
			cursor.close();
		}
		return id;
	}
	
	/**
	 * A null memo is ignored.
	 */
	public void insertBookMemoInfo(ContentResolver contentResolver, BookMemo bookMemo){
		if(bookMemo == null)
			return ;
		
		ContentValues values = new ContentValues();
		values.put("BDId", bookMemo.getBDId());
		values.put("userId", bookMemo.getUserId());
		values.put("bookId", bookMemo.getBookId());
	
		values.put("chapter", bookMemo.chapter);
		values.put("pageNo", bookMemo.pageNo);
		values.put("maskColor", bookMemo.maskColor);
		values.put("left", bookMemo.left);
		values.put("top", bookMemo.top);
		values.put("right", bookMemo.right);
		values.put("bottom", bookMemo.bottom);
		values.put("scale", bookMemo.scale);
		values.put("lastModifiedTime", bookMemo.lastModifiedTime);
		values.put("fileName", bookMemo.fileName);
		values.put("note", bookMemo.note);
		values.put("pageInChapter", BookDBManager.getInst().getPageInChapterByBookId(bookMemo.getBookId(), bookMemo.pageNo)); 
		// The generated row id is read from the last segment of the returned URI and written back
		// into the memo. Sync id and isModified are not written on insert.
		bookMemo._id = ContentUris.parseId(contentResolver.insert(BookDBProvider.URI_BookMemo, values));	
	}

}
