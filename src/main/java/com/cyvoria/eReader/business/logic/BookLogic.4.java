package com.cyvoria.eReader.business.logic;

import android.database.Cursor;
import android.util.Log;

import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

	/**
	 * Each draw line takes four ";;"-separated fields: start offset, end offset, content and color.
	 */
	public List<BookDrawLine> parseOverLapContent(String bookId, String overLapContent){
		List<BookDrawLine> list = new ArrayList<>();
		String source = overLapContent;
		// String.split drops trailing empty pieces, so a record whose last field is blank shrinks
		// the array. For example, "1;;5;;text;;" yields 3 pieces, not 4.
		String[] array = source.split(";;");
		// Returns null, not an empty list, unless the split gives more than four pieces, so input
		// holding exactly one four-field record also returns null.
		if(array.length <= 4){
			return null;
		}
		// Only whole groups of four are parsed. For example, 9 pieces give 2 draw lines, and the
		// ninth piece is ignored.
		int iLoop = array.length / 4;
		for (int i = 0; i <= iLoop - 1; i++) {
			int firstIndex = i * 4;
			BookDrawLine drawLine = 
				new BookDrawLine(SystemManager.getInstance().getCurrentUser(), bookId);
				
			String tmpString = array[firstIndex];
			if (tmpString != null) {
                try {
                    drawLine.setStartOffset(Integer.parseInt(tmpString));
                } catch (NumberFormatException e) {
                    // A non-numeric start offset is stored as 0 rather than skipping the record.
                    drawLine.setStartOffset(0);
                }
			}
			tmpString = array[firstIndex + 1];
			// An empty end offset or the literal "undifined" leaves the end offset as the
			// constructor set it. Any other non-numeric text becomes 0.
			if (tmpString != null && !tmpString.equals("") && !array[firstIndex + 1].equals("undifined")) {
                try {
                    drawLine.setEndOffset(Integer.parseInt(array[firstIndex + 1]));
                } catch (NumberFormatException e) {
                    drawLine.setEndOffset(0);
                }
            }
			tmpString = array[firstIndex + 2];
			if(tmpString != null && !tmpString.equals("")){
				drawLine.setContent(array[firstIndex + 2]);
			}
			tmpString = array[firstIndex + 3];
			if(tmpString != null && ! tmpString.equals("")){
				drawLine.setColor(array[firstIndex + 3]);
			}
			// Every group of four becomes a draw line, even when its content and color stay unset.
			list.add(drawLine);
		}
		return list;
	}
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getBookDrawLineByPage(String bookId, String pageNo){
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = 
			BookDBManager.getInst().getBookDrawLineByPage(userId, 
					bookId, pageNo);
		return cursor;
	}

    public Cursor getBookDrawLineByChapter(String bookId, String chapter) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByChapter(userId, bookId, chapter);
        return cursor;
    }

    public Cursor getBookDrawLine(String bookId){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookDrawLine(userId, 
    				bookId);
    	return cursor;
    }

    public int saveDrawLineByChapter(BookDrawLine drawLine){
    	// The timestamp is in whole seconds. An id above 0 means the row exists, and only its note
    	// is updated. Otherwise a new row is inserted.
    	drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis() / 1000);
    	long ret;
    	Log.d("", "saveDrawLineByChapter id:" + drawLine.get_id());
    	if (0 < drawLine.get_id()) {
			ret = BookDBManager.getInst().updateDrawLineNoteByIndex(drawLine.note, String.valueOf(drawLine.get_id()));    		
		}else{
			ret = BookDBManager.getInst().insertBookDrawLine(drawLine);
		}
    	// The long result is narrowed to int.
    	return (int)ret;
    }

    public int saveDrawLineByObj(BookDrawLine drawLine, boolean bupdate) {
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(),
                drawLine.getBookId(), String.valueOf(drawLine.getChapter()), String.valueOf(drawLine.getStartOffset()), String.valueOf(drawLine.getEndOffset()));
        // A stored row with the same user, book, chapter and start and end offsets supplies its
        // note and row id, overwriting the note passed in.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String noteContent = cursor.getString(cursor.getColumnIndexOrThrow("note"));
            drawLine.setNote(noteContent);
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id));
            drawLine.set_id(id);
        }
        cursor.close();
        int result;
        // When bupdate is false, a new row is inserted even if a matching row was found above. The
        // new row also carries that row's note.
        if (!bupdate || drawLine.get_id() <= 0) {
            // The timestamp, in whole seconds, is refreshed only on the insert path. The update
            // path keeps whatever the object already holds.
            drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis() / 1000);
            result = (int) BookDBManager.getInst().insertBookDrawLine(drawLine);
            Log.d("", "onInsertHighLight ,save ret:" + result + ",getStartOffset:" + drawLine.getStartOffset());
        } else {
            result = BookDBManager.getInst().updateDrawLineNoteByObj(drawLine);
            Log.d("", "onInsertHighLight ,update ret:" + result + ",getStartOffset:" + drawLine.getStartOffset());
        }
        return result;
    }
    
    public int deleteDrawLineByChapter(BookDrawLine drawLine){
    	// The user id is forced to the current user, so the delete is scoped to that user whatever
    	// the object held.
    	drawLine.setUserId(SystemManager.getInstance().getCurrentUser());
    	long ret = BookDBManager.getInst().deleteBookDrawLine(drawLine);
    	Log.d("", "deleteBookDrawLine ret: " + ret);
    	return (int)ret;
    }

    public int saveMemoByChapter(BookMemo bookMemo){
    	// A _id above 0 updates only the stored note. Otherwise the whole memo is inserted.
    	bookMemo.lastModifiedTime = String.valueOf(System.currentTimeMillis() / 1000);
    	long lret;
    	if(0 < bookMemo._id){
    		lret = 
    			BookDBManager.getInst().updateMemoNoteByIndex(bookMemo.note, 
    					String.valueOf(bookMemo._id));
    	}else{
    		lret = BookDBManager.getInst().insertBookMemo(bookMemo);
    	}
    	Log.d("", "ret: " + lret + "," + bookMemo._id);
    	return (int)lret;
    }

    /**
     * The id argument, not a field of bookPaint, decides between updating the note of an existing
     * row (id above 0) and inserting.
     */
    public int savePaintByChapter(BookPaint bookPaint, long id){
    	bookPaint.lastModifiedTime = String.valueOf(System.currentTimeMillis() / 1000);
    	int ret;
    	if(0 < id){
    		 ret = BookDBManager.getInst().updatePaintNoteByIndex(bookPaint.note, 
    				String.valueOf(id));
    	}else{
    		ret = (int) BookDBManager.getInst().insertPaintPath(bookPaint);
    	}
    	return ret;
    }
    
	public Cursor getBookDrawByPage(String bookId, int page){
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = 
			BookDBManager.getInst().getBookDrawLineByPage(userId,
					bookId, String.valueOf(page));
		return cursor;
	}
	
	public Cursor getBookDrawByPercent(String bookId, int chapter, double percent, double percentEnd){
		String userId = SystemManager.getInstance().getCurrentUser();
		// This query takes bookId before userId, unlike the page and chapter queries.
		Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId,
				userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentEnd));
		return cursor;
	}

	/**
	 * The cursor is closed here. Any row in the range counts as existing.
	 */
	public boolean checkBookDrawLineExistByPercent(String bookId, int chapter, double percent, double percentEnd){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookDrawLineByPercent(bookId,
    				userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentEnd));
    	boolean bexist = false;
    	if(0 < cursor.getCount()){
    		bexist = true;
    	}
    	cursor.close();
    	return bexist;
    }

	 /**
	  * Builds one BookDrawLine per row in the percent range. An empty cursor gives an empty list,
	  * and the cursor is always closed here.
	  */
	 public List<BookDrawLine> getBookDrawLineByPercent(String bookId, int chapter, double percent, double percentEnd){
	    	String userId = SystemManager.getInstance().getCurrentUser();
	    	Cursor cursor = 
	    		BookDBManager.getInst().getBookDrawLineByPercent(bookId,
	    				userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentEnd));
	    	List<BookDrawLine> list = new ArrayList<>();
	 		if(cursor.moveToFirst()){

	 			do {
	 				BookDrawLine drawLine = new BookDrawLine(SystemManager.getInstance().getCurrentUser(), bookId);
	 				long id = cursor
	 						.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id));
	 				drawLine.set_id(id);
	 				int chapter_ = cursor.getInt(cursor
	 						.getColumnIndexOrThrow("chapter"));
	 				drawLine.setChapter(chapter_);
	 				
	 				drawLine.setPercent(cursor.getDouble(cursor
	 						.getColumnIndexOrThrow("percent")));
	 				
	 				drawLine.setNote(cursor.getString(cursor
	 						.getColumnIndexOrThrow("note")));
	 				drawLine.setStartOffset(cursor.getInt(cursor
	 						.getColumnIndexOrThrow("startOffset")));
	 				drawLine.setEndOffset(cursor.getInt(cursor
	 						.getColumnIndexOrThrow("endOffset")));
	 				drawLine.setLastModifiedTime(cursor.getString(cursor
	 						.getColumnIndexOrThrow("lastModifiedTime")));
	 				
	 				drawLine.setColor(cursor.getString(cursor
	 						.getColumnIndexOrThrow("color")));
	 				list.add(drawLine);
	 			}while(cursor.moveToNext());
	 		}
			cursor.close();
			return list;
	    }
	 /**
	  * Same mapping as the percent query, for every draw line of the chapter.
	  */
	 public List<BookDrawLine> getBookDrawLineByChapter(String bookId, int chapter){
	    	String userId = SystemManager.getInstance().getCurrentUser();
	    	Cursor cursor = 
	    		BookDBManager.getInst().getBookDrawLineByChapter(userId,
	    				bookId, String.valueOf(chapter));
	    	List<BookDrawLine> list = new ArrayList<>();
	 		if(cursor.moveToFirst()){

	 			do {
	 				BookDrawLine drawLine = new BookDrawLine(SystemManager.getInstance().getCurrentUser(), bookId);
	 				long id = cursor
	 						.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id));
	 				drawLine.set_id(id);
	 				int chapter_ = cursor.getInt(cursor
	 						.getColumnIndexOrThrow("chapter"));
	 				drawLine.setChapter(chapter_);
	 				
	 				drawLine.setPercent(cursor.getDouble(cursor
	 						.getColumnIndexOrThrow("percent")));
	 				
	 				drawLine.setNote(cursor.getString(cursor
	 						.getColumnIndexOrThrow("note")));
	 				drawLine.setStartOffset(cursor.getInt(cursor
	 						.getColumnIndexOrThrow("startOffset")));
	 				drawLine.setEndOffset(cursor.getInt(cursor
	 						.getColumnIndexOrThrow("endOffset")));
	 				drawLine.setLastModifiedTime(cursor.getString(cursor
	 						.getColumnIndexOrThrow("lastModifiedTime")));
	 				
	 				drawLine.setColor(cursor.getString(cursor
	 						.getColumnIndexOrThrow("color")));
	 				list.add(drawLine);
	 			}while(cursor.moveToNext());
	 		}
			cursor.close();
			return list;
	    }

	public boolean checkBookDrawLineExistByPage(String bookId, int page){
		String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookDrawLineByPage(userId,
    				bookId, String.valueOf(page));
    	boolean bexist = false;
    	if(0 < cursor.getCount()){
    		bexist = true;
    	}
    	Log.d("", "checkBookDrawLineExistByPage " + bookId + "," + page + ",isExist " +bexist);
    	cursor.close();
    	return bexist;
	}

    public boolean checkBookMarkExistByPage(String bookId, int page){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookMarkByPage(bookId,
    				userId, String.valueOf(page));
    	boolean bexist = false;
    	// A null cursor is treated as no bookmark.
    	if(null != cursor){
    		 if(0 < cursor.getCount()){
    	    		bexist = true;
    	    	}
    	    	cursor.close();    		
    	}
    	
    	return bexist;
    }
    
    public boolean checkBookMarkExistByPercent(String bookId, int chapter, double percent, double percentEnd){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookMarkByPercent(bookId,
    				userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentEnd));
    	boolean bexist = false;
    	if(null != cursor){
 		   if(0 < cursor.getCount()){
 	  			bexist = true;
 	  		}
 	  		cursor.close();   		
    	}

    	return bexist;
    }
    
    public boolean checkBookMarkExistByChapterPercent(String bookId, int chapter, double beginPercent, double endPercent){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookMarkByChapterPercent(bookId,
    				userId, String.valueOf(chapter), String.valueOf(beginPercent), String.valueOf(endPercent));
    	boolean bexist = false;
    	if(null != cursor){
 		   if(0 < cursor.getCount()){
 	  			bexist = true;
 	  		}
 	  		cursor.close();   		
    	}

    	return bexist;
    }

    public long insertBookMarkByChapterPage(String bookId, int chapter, int page, String fileName){
    	// A bookmark already on this page for the current user blocks the insert and returns -1,
    	// whatever the chapter.
    	if(checkBookMarkExistByPage(bookId, page)){
    		return -1;
    	}
    	String userId = SystemManager.getInstance().getCurrentUser();
    	// The page's position within its chapter is looked up from the book's data rather than
    	// passed in.
    	int pageInChapter = BookDBManager.getInst().getPageInChapterByBookId(bookId, page);
    	BookMark bookMark = new BookMark(userId, bookId);
		bookMark.pageNo = page;
		bookMark.chapter = chapter;
		bookMark.pageInChapter = pageInChapter;
		bookMark.lastModifiedTime = ((System.currentTimeMillis() / 1000) + "");
		bookMark.fileName = fileName;
		long ret = BookDBManager.getInst().insertBookMark(bookMark);
		return ret;
    }
    public long insertBookMark(String userId, String bookId, int chapter, int page, String fileName){
		long ret = insertBookMarkByChapterPage(bookId, chapter, page, fileName);
		return ret;
    }
    public long deleteCurrentUserBookmarkByPage(String bookId, int chapter, int page){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	// The bookmark is read before the row is deleted, because its syncId is needed afterwards
    	// to queue the server-side delete.
    	Bookmark bookMark = BookLogic.this.getCurrentUserBookmarkByChapterPageno(currentUserId, bookId, String.valueOf(chapter), String.valueOf(page));
    	long ret = BookDBManager.getInst().deleteBookMark(bookId, currentUserId, String.valueOf(chapter), String.valueOf(page));
    	if(0 < ret){
			LogUtil.d("BookLogic", 
					"check serverId and insert syncTable...bookmark 3 syncId:" +
				bookMark.syncId);
			// Only bookmarks that carry a syncId get a SyncDeleteNote. Ones without a syncId are
			// removed locally only.
			if(null != bookMark.syncId && ! bookMark.syncId.equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(currentUserId, SyncDeleteNote.notetype.bookMark.ordinal());
				syncDeleteNote.setSyncId(bookMark.syncId);
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
    	}
		return ret;    	
    }

    /**
     * @return true if delete the book mark file successfully.
     */
    public boolean deleteBookMarkFileByPage(String bookId, int chapter, int page){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	Bookmark bookMark = BookLogic.this.getCurrentUserBookmarkByChapterPageno(currentUserId, bookId, String.valueOf(chapter), String.valueOf(page));
    	boolean ret = false;
    	if(null != bookMark && null != bookMark.fileName && ! bookMark.fileName.equals("")){
    		String path = BookManager.getInstance().getPersonalBookMarkDir() + bookMark.fileName;
    		LogUtil.d("BookLogic", "delete BookMark filePath: " + path);
    		File file = new File(path);
        	if(file.exists()){
        		ret = file.delete();
        	}
    	}
		return ret;    	
    }
    
    /**
     * @return true if delete the book mark file successfully.
     */
    public boolean deleteBookMarkFileByPercent(String bookId, int chapter, double startPercent, double endPercent){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	String fileName = null;
    	Cursor cursor = BookDBManager.getInst().getBookMarkByChapterPercent(bookId, currentUserId, String.valueOf(chapter), String.valueOf(startPercent), String.valueOf(endPercent));
    	if(null != cursor){
    		if(0 < cursor.getCount()){
        		// Only the first matching row's file is deleted, even when several bookmarks fall
        		// in the range.
        		if(cursor.moveToFirst()){
        			fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
        		}    			
    		}
        	cursor.close();
    	}
    	boolean ret = false;
    	if(null != fileName && ! fileName.equals("")){
    		String path = BookManager.getInstance().getPersonalBookMarkDir() + fileName;
    		LogUtil.d("BookLogic", "delete BookMark filePath: " + path);
    		// Any failure while deleting the file is swallowed, and the method returns false.
    		try{
    			File file = new File(path);
            	if(file.exists()){
            		ret = file.delete();
            	}    			
    		}catch(Exception e){
    			
    		}
    	}
		return ret;    	
    }
    
    public long deleteCurrentUserBookmarkById(String bookmarkId){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	Bookmark bookMark = BookLogic.this.getCurrentUserBookmarkById(currentUserId, bookmarkId);
    	long ret = BookDBManager.getInst().deleteBookMarkById(bookmarkId, currentUserId);
    	if(0 < ret){
			LogUtil.d("BookLogic", 
					"check serverId and insert syncTable...bookmark 3 syncId:" +
				bookMark.syncId);
			if(null != bookMark.syncId && ! bookMark.syncId.equals("")){
				SyncDeleteNote syncDeleteNote = new SyncDeleteNote(currentUserId, SyncDeleteNote.notetype.bookMark.ordinal());
				syncDeleteNote.setSyncId(bookMark.syncId);
				BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
			}
    	}
		return ret;    	
    }
	
	public long insertBookMarkByPercent(String bookId, int chapter, double percentInChapter,
			double startPercent, double endPercent, String fileName){
		// A bookmark already in the same chapter and percent range makes this return -1 without
		// inserting. Here startPercent is stored as the bookmark's percent.
		if(checkBookMarkExistByPercent(bookId, chapter, startPercent, endPercent)){
    		return -1;
    	}
		
		String userId = SystemManager.getInstance().getCurrentUser();
		BookMark bookMark = new BookMark(userId, bookId);
		bookMark.chapter = chapter;
		bookMark.percent = startPercent;
		bookMark.percentInChapter = percentInChapter;
		bookMark.lastModifiedTime = ((System.currentTimeMillis() / 1000) + "");
		bookMark.fileName = fileName;
		long ret = BookDBManager.getInst().insertBookMark(bookMark);
		return ret;
	}
    public long deleteCurrentUserBookmarkByPercent(String bookId, int chapter, double startPercent, double endPercent){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	// The affected bookmarks are collected before the range delete so their syncIds can still
    	// be queued once the rows are gone.
    	ArrayList<Bookmark> bookMarks = BookLogic.this.getCurrentUserBookmarkByChapterPercent(currentUserId, bookId,
    			String.valueOf(chapter), startPercent, endPercent);
    	// The SyncDeleteNote entries below are written only when this delete removed at least one
    	// row.
    	long ret = BookDBManager.getInst().deleteBookMarkByPercentRange(bookId, currentUserId, String.valueOf(chapter),
    			String.valueOf(startPercent), String.valueOf(endPercent));
    	if(0 < ret){
    		for(Bookmark bookMark:bookMarks){
				if(null != bookMark.syncId && ! bookMark.syncId.equals("")){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(currentUserId, SyncDeleteNote.notetype.bookMark.ordinal());
					syncDeleteNote.setSyncId(bookMark.syncId);
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
    		}

    	}
		return ret;    	
    }
    
	public long insertBookMarkByPercentInChapter(String bookId, int chapter, double percent,
			double percentInChapter, double endPercentInChapter, String fileName){
		// The duplicate check uses the percent-in-chapter range, while percent is stored unchanged
		// as the book-wide position.
		if(checkBookMarkExistByChapterPercent(bookId, chapter, percentInChapter, endPercentInChapter)){
    		return -1;
    	}
		
		String userId = SystemManager.getInstance().getCurrentUser();
		BookMark bookMark = new BookMark(userId, bookId);
		bookMark.chapter = chapter;
		bookMark.percent = percent;
		bookMark.percentInChapter = percentInChapter;
		bookMark.lastModifiedTime = ((System.currentTimeMillis() / 1000) + "");
		bookMark.fileName = fileName;
		long ret = BookDBManager.getInst().insertBookMark(bookMark);
		return ret;
	}
	
    public long deleteCurrentUserBookmarkByPercentInChapter(String bookId, int chapter, double startPercent, double endPercent){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	ArrayList<Bookmark> bookMarks = BookLogic.this.getCurrentUserBookmarkByChapterPercent(currentUserId, bookId,
    			String.valueOf(chapter), startPercent, endPercent);
    	long ret = BookDBManager.getInst().deleteBookMarkByPercentInChapterRange(bookId, currentUserId, String.valueOf(chapter),
    			String.valueOf(startPercent), String.valueOf(endPercent));
    	if(0 < ret){
    		for(Bookmark bookMark:bookMarks){
				if(null != bookMark.syncId && ! bookMark.syncId.equals("")){
					SyncDeleteNote syncDeleteNote = new SyncDeleteNote(currentUserId, SyncDeleteNote.notetype.bookMark.ordinal());
					syncDeleteNote.setSyncId(bookMark.syncId);
					BookDBManager.getInst().insertSyncDeleteNote(syncDeleteNote);
				}
    		}

    	}
		return ret;    	
    }
	
    /**
     * Checks with order type "0" for the current user.
     */
    public boolean checkBooOrder(String orderId){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = BookDBManager.getInst().getOrderBookByUniqueId(userId, "0", orderId);
    	boolean bexist = false;
    	if(0 < cursor.getCount()){
    		bexist = true; 
    	}
    	cursor.close();
		return bexist;
    }
    
    public boolean checkBooOrder(String orderType, String orderId){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = BookDBManager.getInst().getOrderBookByUniqueId(userId, orderType, orderId);
    	boolean bexist = false;
    	if(0 < cursor.getCount()){
    		bexist = true; 
    	}
    	cursor.close();
		return bexist;
    }
    
    /**
     * The caller must close the returned cursor.
     */
    public Cursor getBookSettingCursor(){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	return BookDBManager.getInst().getBookSetting(userId);
    }
    
    public Cursor getCPBookSettingCursor(){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	return BookDBManager.getInst().getCPBookSetting(userId);    
    }
}
