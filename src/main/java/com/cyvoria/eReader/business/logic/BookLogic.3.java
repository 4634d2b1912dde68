package com.cyvoria.eReader.business.logic;
import android.database.Cursor;
import android.util.Log;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class BookLogic
{
	/**
	 * Reads one book for the user. The first row gives the main fields, the second row goes to
	 * setExtendInfo and the third to addExtendInfo. Any later rows are ignored. Returns null when
	 * the query gives no cursor or no row; a missing download row still returns the info.
	 */
	public BookInfo getBookInfo(String userId, String bookId)
	{
		long timer = System.currentTimeMillis();
		Cursor c = BookDBManager.getInst().getBookInfo(userId, bookId);
		BookInfo info = null;
		if(c != null){
			if(!c.moveToFirst()){
				c.close();
				return null;
			}
			info = new BookInfo();
			info.setUserId(userId);
			info.setBook_id(bookId);
			
			int index = -1;
			
			index = c.getColumnIndex("orderId");
			if(index > -1){
				info.setOrderId(c.getString(index));
			}
			index = c.getColumnIndex("orderTime");
			if(index > -1){
				info.setOrderTime(c.getString(index));
			}
			index = c.getColumnIndex("orderType");
			if(index > -1){
				info.setOrderType(c.getInt(index));
			}
			
			index = c.getColumnIndex("user_packageId");
			if(index > -1){
				info.setUserPackageId(c.getString(index));
			}
			index = c.getColumnIndex("book_packageId");
			if(index > -1){
				info.setBookPackageId(c.getString(index));
			}
			index = c.getColumnIndex("showPublishTime");
			// An absent column, SQL NULL or the text "null" keeps the BookInfo default rather than
			// reading it as false.
			if(index > -1 && !c.isNull(index) && !"null".equals(c.getString(index))){
				info.setShowPublishTime(c.getInt(index) > 0);
			}
			
			index = c.getColumnIndex("multiMedia");
			if(index > -1){
				int needMedia = c.getInt(index);
				info.setMultiMedia(needMedia == 1);
			}
			
			index = c.getColumnIndex("categoryId");
			if(index > -1 && !c.isNull(index)){
				info.setBook_categoryId(c.getString(index));
			}
			
			index = c.getColumnIndex("available");
			if(index > -1){
				info.setAvailable(c.getInt(index) == 1);
			}
			
			index = c.getColumnIndex("publishTime");
			if(index > -1){
				info.setBook_publistTime(c.getString(index));
			}
			
			index = c.getColumnIndex("unAvailableTime");
			if(index > -1){
				info.setBook_endTime(c.getString(index));
			}
			
			index = c.getColumnIndex("bookName");
			if(index > -1 && !c.isNull(index)){
				String n = c.getString(index);
				info.setBook_name(n);
			}
			index = c.getColumnIndex("ISBNId");
			if(index > -1 && !c.isNull(index)){
				info.setBook_ISBN(c.getString(index));
			}
			index = c.getColumnIndex("ISBNName");
			if(index > -1 && !c.isNull(index)){
				info.setBook_ISBNName(c.getString(index));
			}
			index = c.getColumnIndex("bookAuthor");
			if(index > -1 && !c.isNull(index)){
				String a = c.getString(index);
				info.setBook_author(a);
			}
			index = c.getColumnIndex("bookCP");
			if(index > -1 && !c.isNull(index)){
				String cp = c.getString(index);
				info.setBook_cp(cp);
			}
			index = c.getColumnIndex("bookCoverGiantURL");
			if(index > -1 && !c.isNull(index)){
				info.setBook_cover_giant(c.getString(index));
			}
			index = c.getColumnIndex("bookCoverHugeURL");
			if(index > -1 && !c.isNull(index)){
				info.setBook_cover_huge(c.getString(index));
			}
			index = c.getColumnIndex("bookCoverLargeURL");
			if(index > -1 && !c.isNull(index)){
				info.setBook_cover_large(c.getString(index));
			}
			index = c.getColumnIndex("bookCoverURL");
			if(index > -1 && !c.isNull(index)){
				info.setBook_cover(c.getString(index));
			}
			index = c.getColumnIndex("description");
			if(index > -1 && !c.isNull(index)){
				String text = c.getString(index);
				if(text!= null && !"null".equals(text))
					info.setDescription(text);
			}
			index = c.getColumnIndex("has_ar_images");
			if(index > -1 && !c.isNull(index)){
				String str = c.getString(index);
				if(str != null && !"null".equals(str) && !"".equals(str)){
					info.setHas_ar_images(str);
				}
			}
			index = c.getColumnIndex("fileSize");
			if(index > -1 && !c.isNull(index)){
				info.setFileSize(c.getString(index));
			}
			index = c.getColumnIndex("ttsflag");
			if(index > -1 && !c.isNull(index)){
				String flag = "";
				flag = c.getString(index);
				info.setTtsflag(flag);
			}
			
			index = c.getColumnIndex("serverCacheId");
			if(index > -1 && !c.isNull(index)){
				String id = c.getString(index);
				info.setServerCacheId(id);
			}
			
			index = c.getColumnIndex("isRecommend");
			if(index > -1 && !c.isNull(index)){
				int isRecom = c.getInt(index);
				info.setIsRecommend(isRecom > 0);
			}
			
			index = c.getColumnIndex("picURL");
			if(index > -1 && !c.isNull(index)){
				info.setRecommend_pic(c.getString(index));
			}
			
			index = c.getColumnIndex("recommend_description");
			if(index > -1 && !c.isNull(index)){
				String desc = c.getString(index);
				if(desc != null && !"null".equals(desc))
					info.setRecommend_desc(c.getString(index));
			}
			
			index = c.getColumnIndex("format");
			if(index > -1 && !c.isNull(index)){
				int format = c.getInt(index);
				info.setFormat(format);
			}
			
			index = c.getColumnIndex("special_reader");
			if(index > -1 && !c.isNull(index)){
				String special_reader = c.getString(index);
				info.setSpecial_reader(special_reader);
			}
			
			index = c.getColumnIndex("bookIsTrial");
			if(index > -1 && !c.isNull(index)){
				info.setBookIsTrial(c.getInt(index) == 1);	
			}
			
			index = c.getColumnIndex("bookVersion");
			if(index > -1 && !c.isNull(index)){
				info.setBookVersion(c.getString(index));	
			}
			
			// book order type
			if(info.getOrderType() == 0){
				info.setIsBookTimeOn(true);
			}else if(info.getOrderType() == 1){
				index = c.getColumnIndex("isBookTimeOn");
				if(index > -1){
					int on = c.getInt(index);
					info.setIsBookTimeOn(on == 1);
				}
			}
			index = c.getColumnIndex("CPPublishTime");
			if(index > -1 && !c.isNull(index)){
				String cpTime = c.getString(index);
				info.setCp_publistTime(cpTime);
			}

			// Defaults for the extra rows: empty strings, orderType -1, and both flags true when
			// their column is missing.
			if(c.getCount() > 1 && c.moveToNext()){
				String user_packageId = "";
				String book_packageId = "";
				String orderTime = "";
				int orderType = -1;
				String publishTime = "";
				String unavailableTime = "";
				boolean isBookTimeOn = true;
				boolean showPublishTime = true;
				int ind = -1;
				ind = c.getColumnIndex("user_packageId");
				if(ind > -1 && !c.isNull(ind)){
					user_packageId = c.getString(ind);
				}
				ind = c.getColumnIndex("book_packageId");
				if(ind > -1 && !c.isNull(ind)){
					book_packageId = c.getString(ind);
				}
				ind = c.getColumnIndex("orderTime");
				if(ind > -1 && !c.isNull(ind)){
					orderTime = c.getString(ind);
				}
				ind = c.getColumnIndex("orderType");
				if(ind > -1 && !c.isNull(ind)){
					orderType = c.getInt(ind);
				}
				ind = c.getColumnIndex("publishTime");
				if(ind > -1){
					publishTime = c.getString(ind);
				}
				ind = c.getColumnIndex("unAvailableTime");
				if(ind > -1){
					unavailableTime = c.getString(ind);
				}
				ind = c.getColumnIndex("isBookTimeOn");
				if(ind > -1){
					isBookTimeOn = c.getInt(ind) == 1;
				}
				ind = c.getColumnIndex("showPublishTime");
				if(ind > -1 && !c.isNull(ind) && !"null".equals(c.getString(ind))){
					showPublishTime = c.getInt(ind) > 0;
				}
				info.setExtendInfo(user_packageId, book_packageId, orderTime, orderType, publishTime, unavailableTime, isBookTimeOn, showPublishTime);
			}
			// The cursor already sits on the second row, so this moveToNext reaches the third row.
			if(c.getCount() > 2 && c.moveToNext()){
				String user_packageId = "";
				String book_packageId = "";
				String orderTime = "";
				int orderType = -1;
				String publishTime = "";
				String unavailableTime = "";
				boolean isBookTimeOn = true;
				boolean showPublishTime = true;
				int ind = -1;
				ind = c.getColumnIndex("user_packageId");
				if(ind > -1 && !c.isNull(ind)){
					user_packageId = c.getString(ind);
				}
				ind = c.getColumnIndex("book_packageId");
				if(ind > -1 && !c.isNull(ind)){
					book_packageId = c.getString(ind);
				}
				ind = c.getColumnIndex("orderTime");
				if(ind > -1 && !c.isNull(ind)){
					orderTime = c.getString(ind);
				}
				ind = c.getColumnIndex("orderType");
				if(ind > -1 && !c.isNull(ind)){
					orderType = c.getInt(ind);
				}
				ind = c.getColumnIndex("publishTime");
				if(ind > -1){
					publishTime = c.getString(ind);
				}
				ind = c.getColumnIndex("unAvailableTime");
				if(ind > -1){
					unavailableTime = c.getString(ind);
				}
				ind = c.getColumnIndex("isBookTimeOn");
				if(ind > -1){
					isBookTimeOn = c.getInt(ind) == 1;
				}
				ind = c.getColumnIndex("showPublishTime");
				if(ind > -1 && !c.isNull(ind) && !"null".equals(c.getString(ind))){
					showPublishTime = c.getInt(ind) > 0;
				}
				info.addExtendInfo(user_packageId, book_packageId, orderTime, orderType, publishTime, unavailableTime, isBookTimeOn, showPublishTime);
			}
			// The first cursor is closed before the download query opens a second one. The early
			// return above closes it too when there is no row.
			c.close();
			//get downloaded info
			Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
			if(cursor != null)
			{
				if(cursor.moveToFirst()){
					// A failure part way through keeps the fields already copied. The cursor is
					// still closed because close is outside the try.
					try{
						index = cursor.getColumnIndex("isDownloaded");
						if(index > -1 && !cursor.isNull(index)){
							int isD = cursor.getInt(index);
							info.setIsDownloaded(isD == 1);
						}
						index = cursor.getColumnIndex("downloadState");
						if(index > -1 && !cursor.isNull(index)){
							int state = cursor.getInt(index);
							info.setDownloadState(state);
						}
						index = cursor.getColumnIndex("downloadProgress");
						if(index > -1 && !cursor.isNull(index)){
							int p = cursor.getInt(index);
							info.setDownloadProgress(p);
						}
						index = cursor.getColumnIndex("downloadTime");
						if(index > -1 && !cursor.isNull(index)){
							String dt = cursor.getString(index);
							info.setDownloadTime(dt);
						}
						index = cursor.getColumnIndex("downloadType");
						if(index > -1 && !cursor.isNull(index)){
							int dt = cursor.getInt(index);
							info.setDownloadType(dt);
						}
						index = cursor.getColumnIndex("bookIsTrial");
						if(index > -1 && !cursor.isNull(index)){
							info.setBookDownloadedIsTrial(cursor.getInt(index) == 1);	
						}
						index = cursor.getColumnIndex("isBookReady");
						if(index > -1 && !cursor.isNull(index)){
							boolean ready = cursor.getInt(index) == 1;
							info.setBookReady(ready);
						}
						index = cursor.getColumnIndex("chapter");
						if(index > -1 && !cursor.isNull(index)){
							int chapter = cursor.getInt(index);
							info.setRateChapter(chapter);
						}
						index = cursor.getColumnIndex("rate");
						if(index > -1 && !cursor.isNull(index)){
							float rate = cursor.getFloat(index);
							info.setRate(rate);
						}
						index = cursor.getColumnIndex("customCategoryId");
						if(index > -1 && !cursor.isNull(index)){
							String cusId = cursor.getString(index);
							info.setCustomCategoryId(cusId);
						}
						index = cursor.getColumnIndex("isWarning");
						if(index > -1 && !cursor.isNull(index)){
							info.setIsWarning(cursor.getInt(index) == 1);
						}
						index = cursor.getColumnIndex("orientation");
						if(index > -1 && !cursor.isNull(index)){
							info.setOrientation(cursor.getString(index));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				cursor.close();
			}
		}
		SystemManager.dbgLog("", "get info time = " + (System.currentTimeMillis() - timer));
		return info;
	}
	
	/**
	 * Reads only the download-table fields. Unlike getBookInfo, this returns null when no download
	 * row exists. SQL NULL values are not skipped here.
	 */
	public BookInfo getBookDownloaded(String userId, String bookId)
	{
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		BookInfo info = null;
		if(cursor != null)
		{
			if(cursor.moveToFirst()){
				info = new BookInfo();
				info.setUserId(userId);
				info.setBook_id(bookId);
				int index = -1;
				try{
					index = cursor.getColumnIndex("isDownloaded");
					if(index > -1 ){
						int isD = cursor.getInt(index);
						info.setIsDownloaded((isD == 1));
					}
					index = cursor.getColumnIndex("format");
					if(index > -1 ){
						int type = cursor.getInt(index);
						info.setFormat(type);
					}
					index = cursor.getColumnIndex("downloadState");
					if(index > -1 ){
						int state = cursor.getInt(index);
						info.setDownloadState(state);
					}
					index = cursor.getColumnIndex("downloadProgress");
					if(index > -1 ){
						int p = cursor.getInt(index);
						info.setDownloadProgress(p);
					}
					index = cursor.getColumnIndex("downloadTime");
					if(index > -1 ){
						String dt = cursor.getString(index);
						info.setDownloadTime(dt);
					}
					index = cursor.getColumnIndex("downloadType");
					if(index > -1 ){
						int dt = cursor.getInt(index);
						info.setDownloadType(dt);
					}
					index = cursor.getColumnIndex("bookIsTrial");
					if(index > -1 ){
						info.setBookDownloadedIsTrial(cursor.getInt(index) == 1);	
					}
					index = cursor.getColumnIndex("isBookReady");
					if(index > -1 ){
						boolean ready = cursor.getInt(index) == 1;
						info.setBookReady(ready);
					}
					index = cursor.getColumnIndex("chapter");
					if(index > -1 ){
						int chapter = cursor.getInt(index);
						info.setRateChapter(chapter);
					}
					index = cursor.getColumnIndex("rate");
					if(index > -1 ){
						float rate = cursor.getFloat(index) ;
						info.setRate(rate);
					}
					index = cursor.getColumnIndex("customCategoryId");
					if(index > -1 ){
						String cusId = cursor.getString(index);
						info.setCustomCategoryId(cusId);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return info;
	}
	
	
	
	/**
	 * Formats 0, 6 and 7 map to "ePub", 1 to "CMC", 2 to "*PDF", and 3 and 5 to "PDF". Any other
	 * value, such as 4 or a negative, gives "".
	 */
	public String getBookFormatStr(int book_format)
	{
		String res = "";
		if(book_format == 0 
		|| book_format == 6 || book_format == 7){
			res = "ePub";
		}
		else if(book_format == 1){
			res = "CMC";
		}
		else if(book_format == 2){
			res = "*PDF";
		}else if(book_format == 3 
			|| book_format == 5){
			res = "PDF";
		}
		return res;
	}
	
	/**
	 * Formats 1, 2 and 3 never stream. For the others, download type 0 or -1 keeps the default of
	 * true. Otherwise bit 2 decides: type 3 gives true and type 1 gives false.
	 */
	public boolean haveStreamingFunction(String bookId, int format){
		boolean haveStreaming = true;
		if(format == 3 
		|| format == 1
		|| format == 2){
			haveStreaming = false;
		}else{
			String userId = SystemManager.getInstance().getCurrentUser();
			int dType = BookDBManager.getInst().getBookDownloadType(userId, bookId);
			if(dType == 0 ||  dType == -1){
			}else{
				haveStreaming = (dType & 2) == 2;
			}
		}
		
		return haveStreaming;
	}
	
	/**
	 * Only a download type of exactly 1 counts, so type 3, with bits 1 and 2 set, returns false.
	 */
	public boolean isDownloadAll(String uid, String bookId){
		return BookDBManager.getInst().getBookDownloadType(uid, bookId) == 1;
	}
	
	/**
	 * Formats 1, 2 and 3 always allow it. Otherwise the result is false only when bit 2 is set:
	 * type 2 gives false and type 1 gives true. For types 0 and -1 this and haveStreamingFunction
	 * both return true; for any other type exactly one of them does.
	 */
	public boolean haveDownloadAllFunction(String bookId, int format){
		boolean haveDownloadAll = true;
		if(format == 3 
				|| format == 1
				|| format == 2){
					haveDownloadAll = true;
			}else{
				String userId = SystemManager.getInstance().getCurrentUser();
				int dType = BookDBManager.getInst().getBookDownloadType(userId, bookId);
				if(dType == 0 ||  dType == -1
					|| (dType & 2) != 2){
					haveDownloadAll = true;
				}else{
					haveDownloadAll = false;
				}
			}
		return haveDownloadAll;
	}
	
	/**
	 * Builds a highlight for the current user from a ";;"-separated string read in groups of four:
	 * start offset, end offset, text and color. Offsets that do not parse become 0. Empty text or
	 * color fields are left unset.
	 */
	public BookDrawLine parseHightLightContent(String bookId, String content){
		BookDrawLine line = new BookDrawLine(SystemManager.getInstance().getCurrentUser(), bookId);
		String [] spilted = content.split(";;");
		Log.d("", " parseHightLightContent " + spilted.length /4 + ",spilted.length:" + spilted.length);
		// only the last complete group of four fields is used
		int startIndex = (spilted.length / 4 - 1) * 4;
		String str;
		// With fewer than four fields, only the user and book id are set. String.split drops
		// trailing empty fields, so "1;;5;;text;;" gives three fields and no offsets are parsed.
		if(spilted.length / 4 > 0){
			str = spilted[startIndex];
			if(str != null){
				try{
					line.setStartOffset(Integer.parseInt(str));
				}catch(NumberFormatException e){
					line.setStartOffset(0);
				}
				
			}
			// An empty end field or the literal "undifined" leaves the end offset at its default
			// instead of setting it to 0.
			if(spilted[startIndex + 1] != null && !spilted[startIndex + 1].equals("") && !spilted[startIndex+1].equals("undifined")){
				try{
					line.setEndOffset(Integer.parseInt(spilted[startIndex+1]));
				}catch(NumberFormatException e){
					line.setEndOffset(0);
				}
			}
			if(spilted[startIndex + 2] != null && !spilted[startIndex + 2].equals("")){
				line.setContent(spilted[startIndex + 2]);
			}
			if(spilted[startIndex + 3] != null && !spilted[startIndex + 3].equals("")){
				line.setColor(spilted[startIndex + 3]);
			}
		}
		return line;
	}
	
}
