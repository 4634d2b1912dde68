/*
 * Manages a user's collected articles of two kinds: type 1 rows tied to a book chapter, and type 2
 * web articles. One shared instance builds download items for the download machinery. Each item
 * comes either from a pending real-time article set by syncArticleContent or from the first
 * collect row waiting to download. Progress, finish and error callbacks then update the collect
 * table, report state to the server, notify registered listeners and write book logs. Removal
 * moves article folders into a timestamped trash folder on a background thread and then empties
 * the whole trash. Other methods open articles in a reader, parse highlight replies, store
 * settings and build cursor loaders.
 */
package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadErrorType;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.event.WebArticlesContentEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * One lazily created instance, bound to the application context, serves every caller through
 * getInstance.
 */
public class CollectArticleLogic {
	private static final String TAG = "CollectArticleLogic";
	/**
	 * Given to every cursor loader below as its update throttle, which CursorLoader counts in
	 * milliseconds, so a content change reloads at most once per 10 ms.
	 */
	private static final int UPDATE_THROTTLE = 10;
	private Context cxt;
	private static CollectArticleLogic collectLogic = null;
	/**
	 * Listener of the latest removal batch. deleteCollerctArticleFile takes a copy when it starts
	 * its thread. The field is reset to null when a batch fails, or when that thread ends while
	 * the field still holds the same listener.
	 */
	private DeleteArticlesListener tmpListener = null;
	/**
	 * Main-thread handler that receives posts after finish and error callbacks; setUIHandler can
	 * replace it with another handler.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Article waiting for an immediate real-time download. syncArticleContent sets it for type 1
	 * and clears it for type 2. getDownLoadItem consumes it before it falls back to queued rows.
	 */
	private RecommendArticle waitDownload_Article;
	/**
	 * Listeners told of collect finish and error, in registration order. The list is a plain
	 * ArrayList with no locking of its own.
	 */
	private ArrayList<CollectArticleListener> collectListeners;
	private static final boolean isSyncCancelCollect = false;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized CollectArticleLogic getInstance() {
    	if (collectLogic == null)
			collectLogic = new CollectArticleLogic(HBApplication.getAppContext());
		return collectLogic;
    }
    
    /**
     * The constructor registers the instance on the event bus as soon as it exists, and nothing
     * here unregisters it.
     */
    private CollectArticleLogic(Context cxt) {
    	this.cxt = cxt;
    	collectListeners = new ArrayList<CollectArticleListener>();
    	BusProvider.getInstance().register(this);
    }

	/**
	 * Replaces the handler that downloadFinish and downloadError post to. It must be bound to a
	 * looper that runs for those posts to execute.
	 */
	public void setUIHandler(Handler handler){
		mHandler = handler;
	}
    
    /**
     * Returns the next item for the download queue, or null when nothing is waiting. A pending
     * real-time article comes first and yields an item flagged isRealTime, whose content is later
     * posted on the bus. Otherwise the first row of the waiting-download query is read, given a
     * URL by type, and marked downloading before it is returned. A type other than 1 or 2, or a
     * type 1 row whose book info is missing, gives null.
     */
    public DownLoadItem getDownLoadItem(final String userId) {
        
        BookDBManager.getInst().updateCollectIsWaitDownload(userId);

        if (waitDownload_Article != null) {
            DownLoadItem downLoadItem = null;
            // pending captures the article checked above, so the failure path clears the field
            // only if no newer article replaced it in the meantime.
            RecommendArticle pending = waitDownload_Article;
            // Any exception while building the real-time item is logged, the pending article is
            // dropped, and the method then falls through to the queued rows below.
            try {
                synchronized (waitDownload_Article) {
                	RecommendArticle r = waitDownload_Article;
                	downLoadItem = new DownLoadItem();
					// Real-time items are always type 1 and reuse the recommend id as both item id
					// and file name.
					downLoadItem.articleType = 1;
					downLoadItem.userId = userId;
					// VIP
					downLoadItem.itemId = r.recommendId;
					downLoadItem.fileName = downLoadItem.itemId;
					downLoadItem.isCollectArticle = true;
					downLoadItem.isRealTime = true;
					downLoadItem.isDownloadAll = true;
					downLoadItem.bookName = r.title;
					downLoadItem.bookId = r.bookId;
					downLoadItem.chapter = r.chapter;
					// Unlike the queued type 1 path below, this save path ends with a slash.
					downLoadItem.saveFilePath = BookManager.getInstance().getCollectVipArticleDir(userId, downLoadItem.itemId) + "/";
					downLoadItem.urlFileName = "" + downLoadItem.chapter;
					// The cache file is named '<itemId>_<articleType>', the same name
					// deleteCollerctArticleFile matches when clearing cache. For item id 'a9' the
					// path ends in 'a9_1'.
					downLoadItem.cacheFilePath = BookManager.getInstance().getBookCacheDir()
							+ downLoadItem.itemId + "_" + downLoadItem.articleType;

					BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, downLoadItem.bookId);

					// get epub download url;
					String sessionId = UserPreferencesManager.getInstance().getSessionId();
					int window = SystemManager.getInstance().findWindowResolution();
					StringBuilder url = new StringBuilder();
					Formatter formatter = new Formatter(url);
					// The page URL template is filled in order with session id, book id, format,
					// window resolution, the trial flag as '1' or '0', and the chapter number.
					// format and isTrial keep whatever values a new DownLoadItem starts with.
					formatter.format(FeedApiURL.GetBookByPagesUrl(), sessionId, downLoadItem.bookId, downLoadItem.format, window,
							(downLoadItem.isTrial ? "1" : "0"), downLoadItem.urlFileName);
					formatter.close();

					downLoadItem.url = url.toString();
					SystemManager.dbgLog(TAG, "waitDownload Article url=" + url.toString());
					// 非試讀則加上觀看的權限號碼
					if (!downLoadItem.isTrial) {
						downLoadItem.url += "&pkgid=" + bookInfo.getBookPackageId();
					}
                }
                try {
                	// The field is cleared only if it still holds the same recommend id. An
                	// article set by syncArticleContent while this item was being built is
                	// therefore kept for the next call.
                	synchronized (this) {
                	if (waitDownload_Article != null) {
	                	if (downLoadItem.itemId.equals(waitDownload_Article.recommendId)) {
	                        waitDownload_Article = null;
	                	}
                	}
                	}
                } catch (Exception e) {
                }
                return downLoadItem;
				
            } catch (Exception e) {
            	e.printStackTrace();
            	synchronized (this) {
            		if (waitDownload_Article == pending) {
            			waitDownload_Article = null;
            		}
            	}
            }
        }
        
        DownLoadItem downLoadItem = null;    

       	// Only the cursor's first row is used, so each call hands out at most one queued article.
       	Cursor c = BookDBManager.getInst().getCollectArticlesWaittingDownload(userId);
    	if (c != null) {
    		if (c.moveToFirst()) {
    			downLoadItem = new DownLoadItem();
    			// Columns are read with getColumnIndexOrThrow, so a cursor missing any of these
    			// columns throws out of this method.
    			downLoadItem.articleType = c.getInt(c.getColumnIndexOrThrow("type"));
    			downLoadItem._id = c.getInt(c.getColumnIndexOrThrow(CollectArticlesTable._id));
    			downLoadItem.userId = c.getString(c.getColumnIndexOrThrow("userId"));
    			downLoadItem.itemId = c.getString(c.getColumnIndexOrThrow("articleId"));
    			downLoadItem.downloadState = c.getInt(c.getColumnIndexOrThrow("downloadState"));
    			downLoadItem.fileName = downLoadItem.itemId;
    			downLoadItem.isCollectArticle = true;
    			downLoadItem.isDownloadAll = true;
				downLoadItem.bookName = c.getString(c.getColumnIndexOrThrow("title"));
				downLoadItem.shelftype = c.getInt(c.getColumnIndexOrThrow("logType"));

     			String sessionId = UserPreferencesManager.getInstance().getSessionId();
    			
    	    	// Type 1 articles are book chapters. DownloadLogic builds the URL for a single
    	    	// chapter from the book id, format and package id.
    	    	if (downLoadItem.articleType == 1) {
					String bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
					downLoadItem.chapter = c.getInt(c.getColumnIndexOrThrow("chapter"));
					downLoadItem.saveFilePath = BookManager.getInstance().getCollectVipArticleDir(userId, downLoadItem.itemId);
					downLoadItem.urlFileName = "" + downLoadItem.chapter;

					// get Book Chapter url;
					BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
					if (bookInfo == null) {
						c.close();
						return null;
					}
					// bookId becomes '<articleId>_1', the key used in the download table. The real
					// book id moves to articleBookId, which downloadFinish passes to
					// extractZipFile.
					downLoadItem.bookId = downLoadItem.itemId + "_" + downLoadItem.articleType;
    				downLoadItem.format = bookInfo.getFormat();
					downLoadItem.articleBookId = bookId;
					downLoadItem.orderType = 1;
					downLoadItem.url = DownloadLogic.getInstance().getPdfOnlyChapterDownloadUrl(bookId,
							downLoadItem.chapter, downLoadItem.format, bookInfo.getBookPackageId());
    				SystemManager.dbgLog(TAG, "url=" + downLoadItem.url);
	    	    } else if (downLoadItem.articleType == 2) {
	    	    	// Type 2 web articles are fetched from the web-article download URL, filled
	    	    	// with the item id and then the session id.
	    	    	downLoadItem.saveFilePath = BookManager.getInstance().getCollectWebArticleDir(userId, downLoadItem.itemId);

					StringBuilder url = new StringBuilder();
					Formatter formatter = new Formatter(url);
					formatter.format(FeedApiURL.GetWebArticleDownloadUrl(), downLoadItem.itemId, sessionId);
					formatter.close();
				downLoadItem.url = url.toString();
	    	    } else {
					c.close();
	    	    	return null;
	    	    }
    	    	
				downLoadItem.cacheFilePath = BookManager.getInstance().getBookCacheDir() + downLoadItem.itemId + "_" + downLoadItem.articleType;
    	    	// The row is marked downloading only after the URL is built, so the early null
    	    	// returns above leave the row in its waiting state.
    	    	BookDBManager.getInst().updateCollectDownloading(userId, downLoadItem.itemId, downLoadItem.articleType);
				SystemManager.dbgLog(TAG, "url=" + downLoadItem.url);
    		}
    		
    		// The cursor is closed on every path that opened it, including the two early null
    		// returns.
    		c.close();
    	}
		return downLoadItem;
    }

    /**
     * Only an item whose downloadState is 1 is finished here at once; any other state does
     * nothing.
     */
    public void startDownload(DownLoadItem downLoadItem) {
    	if (downLoadItem == null)
    		return;
    	if (downLoadItem.downloadState == 1) {
    		downloadFinish(downLoadItem);
    	}
    }
    
    /**
     * n is either a percentage or a byte count. Values above 1000 are taken as bytes and scaled by
     * fileSize, for example n=5000 with fileSize=20000 gives 25. A fileSize of 0 then throws
     * ArithmeticException.
     */
    public void downloading(DownLoadItem downLoadItem, int n) {
    	if (downLoadItem == null)
    		return;
    	int totalSize = downLoadItem.fileSize;
    	if (n > 1000) {
    		// The multiplication is done in long, so large byte counts do not overflow before the
    		// division.
    		n = (int) ((n * 100L) / totalSize);
    	}
    	// Progress of 99 or more is not written. For example, 2000 bytes of 2000 gives 100 and is
    	// skipped, which leaves the final state to downloadFinish.
    	if (n < 99)
        	BookDBManager.getInst().updateCollectDownloadrogress(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType, n);
    }
    
    public void downloadFinish(final DownLoadItem downLoadItem) {
    	if (downLoadItem == null)
    		return;
    	
    	String cacheFilePath = downLoadItem.cacheFilePath;
    	String savePath = downLoadItem.saveFilePath;
    	// Captured before the try so that the log written at the end uses the item's shelf type.
    	final int shelftype = downLoadItem.shelftype;
    	
		// Real-time items only extract, read the content and post it on the bus. They skip all
		// collect-table updates and listener notification, and remove the cache only on failure.
		if (downLoadItem.isRealTime) {
			try {
				DownloadLogic.extractZipFile(downLoadItem.articleBookId, savePath, cacheFilePath);
				String content = getArticleContent(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType);
				SystemManager.dbgLog(TAG, "content=" + content);
				// The event carries the item URL, the id and the body HTML from getArticleContent.
				// downloadError posts the same event type with -1 in place of content.
				BusProvider.getInstance().post(new WebArticlesContentEvent(downLoadItem.url, downLoadItem.itemId, content));
			} catch (Exception e) {
				e.printStackTrace();
				removeCacheFile(cacheFilePath);
				downloadError(downLoadItem, DownloadErrorType.DOWNLOAD_ERROR, e);
			}
			return;
		}
    	
    	try {
			if (downLoadItem.articleType == 1) {
				BookDBManager.getInst().updateCollectIsExtract(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType);

				DownloadLogic.extractZipFile(downLoadItem.articleBookId, savePath, cacheFilePath);

				DownloadLogic.getInstance().obfuscateBook(downLoadItem);
				DownloadDBManager.getInst().deleteByBookId(downLoadItem.bookId);

				SyncDataLogic.getInstance().laterVipArticle(downLoadItem.itemId);
			} else if (downLoadItem.articleType == 2) {
				SyncDataLogic.getInstance().laterWebArticle(downLoadItem.itemId);
			}

	    	// Cache removal and the downloaded state come after all type-specific work. A failure
	    	// above therefore never marks the row downloaded and goes to the catch instead.
	    	removeCacheFile(downLoadItem.cacheFilePath);
			BookDBManager.getInst().updateCollectIsDownloaded(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType);
	
        	// Listeners receive itemId as their bookid argument and the item's bookId field as
        	// their chapterid argument.
        	notifyCollectedFinish(downLoadItem.itemId, downLoadItem.bookId, downLoadItem.userId, downLoadItem.shelftype);

	    	mHandler.post(new Runnable() {
				@Override
				public void run() {
		    		if (downLoadItem.userId != null && 
		    			downLoadItem.userId.equals(SystemManager.getInstance().getCurrentUser())) {
		    			
		    		}
				}
			});
		// add book log
		saveCollectStateLog(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType, true, true, shelftype);

    	} catch (Exception e) {
    		e.printStackTrace();
    		
    		// A fresh trash folder named by the current milliseconds receives the failed article's
    		// files.
    		String trashPathTmp = BookManager.getInstance().getBookTrashDir() + "/" + System.currentTimeMillis();
			DownloadDBManager.getInst().deleteByBookId(downLoadItem.bookId);
    		// removeArticleById passes doDelete true and no listener. The collect row and
    		// collected state are removed and the folder is moved to trash. The log's shelf type
    		// is 23 when the id contains an underscore and 2 otherwise.
    		removeArticleById(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType, trashPathTmp, null);
			removeCacheFile(downLoadItem.cacheFilePath);
    		downloadError(downLoadItem, DownloadErrorType.DOWNLOAD_ERROR, e);
    	}
    	
    }
    
    /**
     * For real-time items, only a failure event with -1 as content is posted. A queued item is
     * paused through pauseCollect, which pauses the running download only when a row changed, and
     * listeners are told the given error type.
     */
    public void downloadError(DownLoadItem downLoadItem, DownloadLogic.DownloadErrorType error, Exception e) {
    	if (downLoadItem == null)
    		return;

		if (downLoadItem.isRealTime) {
			try {
				BusProvider.getInstance().post(new WebArticlesContentEvent(downLoadItem.url, downLoadItem.itemId, -1));
			} catch (Exception ex) {
				e.printStackTrace();
			}
			return;
		}

    	pauseCollect(downLoadItem.userId, downLoadItem.itemId, downLoadItem.articleType);

    	notifyCollectedError(downLoadItem.itemId, downLoadItem.bookId, downLoadItem.userId, error, downLoadItem.shelftype);

    	mHandler.post(new Runnable() {
			@Override
			public void run() {
	    		if (downLoadItem.userId != null && 
	    			downLoadItem.userId.equals(SystemManager.getInstance().getCurrentUser())) {
	    			
	    		}
			}
		});
    }
	/**
	 * Deletes one file and ignores both the result and any exception. A missing file is not an
	 * error, and a null path throws NullPointerException inside the try, which is swallowed.
	 */
	private void removeCacheFile(String filename){
		try
		{
			File f = new File(filename);
			f.delete();
		}
		catch (Exception e)
		{
			// do nothing
		}
	}

    /**
     * Gets the article content.
     * 
     * @param userId
     * @param articleId
     * @param articleType
     * @return string
     */
    public String getArticleContent(String userId, String articleId, int articleType) {
    	String file = "";
    	
    	if (articleType == 1) {
    		// For type 1, the first entry ending in .html or .htm is used, in the unsorted order
    		// File.list returns. If no entry matches or the folder is missing, the path stays the
    		// folder itself, the parse throws and the result is empty.
    		file = BookManager.getInstance().getCollectVipArticleDir(userId, articleId) + "/OEBPS/";
    		try {
    			File d = new File(file);
    			if (d.exists()) {
	    			String[] files = d.list();
	    			String f;
	        		for (int i = 0; i < files.length; i++) {
						f = files[i];
	        			if (f.endsWith(".html") || f.endsWith(".htm")) {
	        				file += f;
	        				break;
	        			}
	        		}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    	} else if (articleType == 2) {
    		// Web articles always use the fixed file name content.html.
    		file = BookManager.getInstance().getCollectWebArticleDir(userId, articleId) + "/OEBPS/content.html";
    	} else {
			return "";
    	}

    	String body = "";
    	
    	try {
    		Document html = Jsoup.parse(new File(file), "UTF-8");
    		// Grab whole body
    		Element body_els = html.body();
    		body = body_els.toString();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return body;
    }
    
    // 查詢文章是否已有被收藏
    public boolean hasCollectArticles(String userId) {
    	// True when the user has at least one collect row.
    	return BookDBManager.getInst().getCollectArticlesCount(userId) > 0;
    }
    
    public boolean isCollectArticleExist(String userId, String articleId, int articleType){
    	return BookDBManager.getInst().isCollectArticleExist(userId, articleId, articleType);
    }
    
    public boolean isCollectArticleByBookId(String userId, String bookId, int articleType, CollectArticle collectArticle) {
    	return BookDBManager.getInst().isCollectArticleByBookId(userId, bookId, articleType, collectArticle);
    }

    public CollectArticle getArticleByBookId(String userId, String bookId, int articleType) {
    	return BookDBManager.getInst().getArticleByBookId(userId, bookId, articleType);
    }
    
    public boolean isArticleCollecting(String userId, String articleId, int articleType){
    	return BookDBManager.getInst().isArticleCollecting(userId, articleId, articleType);
    }

    public boolean isArticleCollected(String userId, String articleId, int articleType) {
    	return BookDBManager.getInst().isArticleCollected(userId, articleId, articleType);
    }
    
    /**
     * The database row is paused first. The running download, keyed '<articleId>_<type>', is
     * paused only when at least one row was updated.
     */
    public void pauseCollect(String userId, String articleId, int articleType) {
        String id = articleId+"_"+articleType;
        int ret = BookDBManager.getInst().updateCollectIsDownloadStatePause(userId, articleId, articleType);   
        if (ret > 0) {
        	DownloadLogic.getInstance().pauseDownload(userId, id);
        }
    }

    /**
     * Moves the row back to waiting. Only if a row changed is the download task started, so
     * getDownLoadItem can pick the row up.
     */
    public void startCollect(String userId, String articleId, int articleType) {
        int ret = BookDBManager.getInst().updateCollectIsDownloadStateWait(userId, articleId, articleType);   
        if (ret > 0) {
        	DownloadLogic.getInstance().startDownloadTask();
        }
    }
	    
//-----------------------------------------------------------------------------
	// --------------------- Start Collect -------------------------------------
//-----------------------------------------------------------------------------
    // 網頁文章收藏
    public synchronized void startCollectWebArticle(String userId, String articleId, BookSelfType bookSelftype) {
    	if (isArticleCollecting(userId, articleId, 2)) {
    		return;
    	}
    	int shelfType = BookLogic.getInstance().convertLogShelfType(bookSelftype);
 	   	BookDBManager.getInst().updateWebArticleCollectStateAutoPlus(userId, articleId);
 	   	BookDBManager.getInst().insertOrUpdateCollectArticle(userId, articleId, 2, shelfType);
		DownloadLogic.getInstance().startDownloadTask();
    }
    
    /**
     * Same steps as the web version but with type 1, and all of the user's downloads are paused
     * before the download task starts.
     */
    public synchronized void startCollectVIPArticle(String userId, String articleId, BookSelfType bookSelftype) {
    	if (isArticleCollecting(userId, articleId, 1)) {
    		return;
    	}
    	int shelfType = BookLogic.getInstance().convertLogShelfType(bookSelftype);
 	   	BookDBManager.getInst().updateVIPArticleCollectStateAutoPlus(userId, articleId);
 	   	BookDBManager.getInst().insertOrUpdateCollectArticle(userId, articleId, 1, shelfType);
		DownloadLogic.getInstance().pauseAllDownload(userId);
		DownloadLogic.getInstance().startDownloadTask();
    }
    
///-----------------------------------------------------------------------------
	// ---------------------- VIP local Collect --------------------------------
///-----------------------------------------------------------------------------
	// 收藏文章並開始下載指定書籍
	public synchronized void startCollectVIPArticle(String userId, String articleId,BookSelfType bookSelftype, String bookId) {
		if (isArticleCollecting(userId, articleId, 1)) {
			return;
		}
		int shelfType = BookLogic.getInstance().convertLogShelfType(
				bookSelftype);
		BookDBManager.getInst().updateVIPArticleCollectStateAutoPlus(userId,
				articleId);
		BookDBManager.getInst().insertOrUpdateCollectArticle(userId, articleId,
				1, shelfType);
		DownloadLogic.getInstance().pauseAllDownload(userId);
		DownloadLogic.getInstance().startDownloadTask(bookId);
	}

	// 確認章節是否可以下載
    public synchronized boolean isVIPFree(Activity lanchActivity, String articleId) {
    	boolean isFree = true;
    	if (PersonalLogic.getInstance().isTrialUser() || PersonalLogic.getInstance().isFictionOnlyUser()) {	
			if (UserPreferencesManager.getInstance().setArticleFreeRead(articleId)) {
            	isFree = true;
            } else {
					BookLogic.getInstance().showArticleFreeLimit(lanchActivity, "PKG_10001");
            	isFree = false;    	    			
    		}    
    	}    	
		return isFree;		
	}
    
    // 開啟 VIP 文章設定/下載
    public synchronized void syncArticleContent(String userId, String articleId, int articleType) {
    	if (articleType == 1) {
			waitDownload_Article = BookDBManager.getInst().getVIPArticleById(userId, articleId);
			DownloadLogic.getInstance().startDownloadTask();
    	} else if (articleType == 2) {
			waitDownload_Article = null;
			SyncDataLogic.getInstance().syncWebArticleContent(articleId);
    	}
    }

//-----------------------------------------------------------------------------
	// --------------------------- Like ----------------------------------------
//-----------------------------------------------------------------------------
    public void pressLikeArticle(String userId, String articleId, int articleType) {
        if (articleType == 1) {
    		RecommendArticle article = BookDBManager.getInst().getVIPArticleById(userId, articleId);

			if (article.isLike) {
 	            BookDBManager.getInst().updateVIPArticleLikeStateAutoMinus(userId, articleId);
	            SyncDataLogic.getInstance().unLikeVipArticle(articleId);
   			} else {
 			   BookDBManager.getInst().updateVIPArticleLikeStateAutoPlus(userId, articleId);
 			   SyncDataLogic.getInstance().likeVipArticle(articleId);
   			}
        
     		
	    } else if (articleType == 2) {
    		WebArticle article = BookDBManager.getInst().getWebArticleById(userId, articleId);
			if (article.isLike) {
 		    	BookDBManager.getInst().updateWebArticleLikeStateAutoMinus(userId, articleId);
 		    	SyncDataLogic.getInstance().unLikeWebArticle(articleId);
		    } else {
 		    	BookDBManager.getInst().updateWebArticleLikeStateAutoPlus(userId, articleId);
 		    	SyncDataLogic.getInstance().likeWebArticle(articleId);
		    }	
	    }
    }
    
//-----------------------------------------------------------------------------
	// -------------------------- VIP Articles  --------------------------------
//-----------------------------------------------------------------------------
	@SuppressWarnings("ConstantConditions")
	public  void removeCollerctArticle(String userId, String articleId,  int articleType, Context context, DeleteArticlesListener listener) {
		// Wraps the single id and type into one-element lists for the batch removal.
		ArrayList<String> articleIds = new ArrayList<String>();
		ArrayList<Integer> articleTypes = new ArrayList<Integer>();
		articleIds.add(articleId);
		articleTypes.add(articleType);
	    removeCollerctArticle(userId, articleIds, articleTypes, context, listener);
	}

	// 從收藏夾移除收藏文章
    // Move file to a special trash folder, and delete them as needed later.
    public synchronized void removeCollerctArticle(String userId, List<String> articleIds, List<Integer> articleTypes, Context context, final DeleteArticlesListener listener) {
    	if (articleIds ==null || articleTypes ==null || articleIds.size() < 1 || articleTypes.size() < 1) {
    		return;
    	}
		// The latest listener is held here; each background delete keeps the one it started
		// with.
		tmpListener = listener;
    	int articleType = 0, size = articleIds.size();
    	String articleId = "";
    	try {
    		String vipArticleIds = "", webArticleIds = "";
    		for (int i=0; i<size; ++i) {
    			articleId = articleIds.get(i);
    			articleType = articleTypes.get(i);
    			
				DownloadDBManager.getInst().deleteByBookId(articleId + "_" + articleType);
    			
		    	if (articleType == 1) {
	            	   vipArticleIds = vipArticleIds + articleId + ",";
		    	   BookDBManager.getInst().updateVIPArticleCollectStateAutoMinus(userId, articleId);
		    	   
		    	} else if (articleType == 2) {
	                webArticleIds = webArticleIds + articleId + ",";
                	BookDBManager.getInst().updateWebArticleCollectStateAutoMinus(userId, articleId);
	            }
    		} // end for
    		
    		
    		// Strips the trailing comma, so type 1 ids 'a' and 'b' give 'a,b'.
    		if (!"".equals(vipArticleIds)&&vipArticleIds.charAt(vipArticleIds.length()-1)==','){
    			vipArticleIds = vipArticleIds.substring(0, vipArticleIds.length()-1);
    		}

    		if (!"".equals(webArticleIds)&&webArticleIds.charAt(webArticleIds.length()-1)==','){
    			webArticleIds = webArticleIds.substring(0, webArticleIds.length()-1);
    		}

	            // A single article uses the per-type unlater call. More than one uses a single
	            // combined call with both id lists, either of which may be empty.
	            if (articleIds.size()==1){
	            	if (articleTypes.get(0) == 1) {
        				SyncDataLogic.getInstance().unLaterVipArticle(vipArticleIds);
        			} else if (articleTypes.get(0) == 2) {
        				SyncDataLogic.getInstance().unLaterWebArticle(webArticleIds);
        			}
	            } else {
	                SyncDataLogic.getInstance().unCollectArticles(vipArticleIds, webArticleIds);
	            }
	            
				// File removal starts after the server calls are issued and uses the listener
				// stored in tmpListener above.
				deleteCollerctArticleFile(userId, articleIds, articleTypes);
    	        
    		} catch (Exception e) {
    			e.printStackTrace();
				// On failure the stored listener is dropped, so a delete thread started afterwards
				// does not report to it.
				tmpListener = null;
    		}
	}
    
    /**
     * Only drops the stored delete listener; the id and type lists are ignored.
     */
    public void deleteCollerctArticleFileErrorForResponse(String userId, final List<String> articleIds, final List<Integer> articleTypes) {
		tmpListener = null;
    }

	/**
	 * Copies the current listener, then removes each article's local data on a new thread for the
	 * current user rather than the userId argument. If no other user has the article collected,
	 * its folder is moved into a trash folder named by the current second and its cache file is
	 * deleted. Otherwise only the rows are removed and logged. Finally, every entry in the trash
	 * folder is deleted, including leftovers of earlier runs.
	 */
	public void deleteCollerctArticleFile(String userId, final List<String> articleIds, final List<Integer> articleTypes) {
		final DeleteArticlesListener deleteListener = tmpListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A looper is prepared on this thread so that listener callbacks which create
				// handlers can do so. Looper.loop is not called here.
				Looper.prepare();
				try {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String timeStamp = df.format(c.getTime());
					// Two batches started within the same second share one trash folder name.
					String trashPathTmp = BookManager.getInstance().getBookTrashDir() + "/" + timeStamp;
					for (int j = 0; j < articleIds.size(); ++j) {
						String articleId = articleIds.get(j);
						int articleType = articleTypes.get(j);
						String userID = SystemManager.getInstance().getCurrentUser();

						// The count query receives the type as a string, for example '1' for VIP
						// articles.
						boolean isOtherCollectedArticle = BookDBManager.getInst().getArticleCollectedCountByOtherID(userID, articleId, articleType + "") > 0;

						// The last argument is true only when no other user holds the article.
						// Shared files stay in place, while this user's rows are still removed and
						// logged.
						removeArticleByIdV2(userID, articleId, articleType, trashPathTmp, deleteListener, !isOtherCollectedArticle);
						// remove all cache files with this article
						if (!isOtherCollectedArticle) {
							String cachePath = BookManager.getInstance().getBookCacheDir();
							File cacheDir = new File(cachePath);
							File[] files = cacheDir.listFiles();
							if (files != null && files.length > 0) {
								for (File file : files) {
									// Only the cache file named
									// "<articleId>_<type>" is deleted.
									if (file != null && articleId != null && file.getName().equals(articleId + "_" + articleType)) {
										file.delete();
										break;
									}

								}
							}
						}
					}

					int removeCnt = 0;
					// Emptying the whole trash folder also deletes folders left by earlier batches
					// and by downloadFinish failures. removeCnt counts only the entries deleteTree
					// reports as removed.
					File trashDir = new File(BookManager.getInstance().getBookTrashDir());
					File[] trashFiles = trashDir.listFiles();
					// If the trash folder is missing, listFiles returns null. The loop then throws
					// into the outer catch and the count log is skipped.
					for (File f : trashFiles) {
						if (f != null && f.exists()) {
							try {
								if (FileUtil.deleteTree(f)) {
									++removeCnt;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					SystemManager.dbgLog(TAG, "moveCollerctArticle 實際trash資料夾刪除:" + removeCnt +  "/" + trashFiles.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This thread's listener is cleared when it ends, unless a later call replaced it.
				synchronized (CollectArticleLogic.this) {
					if (tmpListener == deleteListener) {
						tmpListener = null;
					}
				}
			}
		}).start();
    }
    
    public void deleteCollerctArticleFileForResponse(String userId, final List<String> articleIds, final List<Integer> articleTypes) {
    	
    }
    
	// 從本機移除收藏文章
	private void removeArticleById(String userId, String articleId, int articleType, final String trashPathTmp, final DeleteArticlesListener listener) {
		_removeArticleById(userId, articleId, articleType, trashPathTmp, listener, true);
	}

	private void removeArticleByIdV2(String userId, String articleId, int articleType, final String trashPathTmp, final DeleteArticlesListener listener, boolean onGoingDelete) {
		_removeArticleById(userId, articleId, articleType, trashPathTmp, listener, onGoingDelete);
	}

	/**
	 * Writes an uncollect log, deletes the collect row and clears the per-type collected state.
	 * When doDelete is true, it also moves the article folder into trashPathTmp and reports
	 * success or failure to the listener. The log must come first: saveCollectStateLog reads the
	 * collect row and returns without logging once that row is deleted.
	 */
	private void _removeArticleById(String userId, String articleId, int articleType, final String trashPathTmp, final DeleteArticlesListener listener, boolean doDelete) {
		// save book log: shelf type
		int bookLogShelfType = 0;
		if (listener != null) {
			bookLogShelfType = listener.getBookLogShelf();
		}
		else {
			// Without a listener, the log shelf type is 23 for ids containing an underscore and 2
			// otherwise.
			bookLogShelfType = articleId.contains("_") ? 23 : 2;
		}
		saveCollectStateLog(userId, articleId, articleType, true, false, bookLogShelfType);
		BookDBManager.getInst().deleteCollectArticle(userId, articleId, articleType);

		String path = "";
		if (articleType == 1) {
			path = BookManager.getInstance().getCollectVipArticleDir(userId, articleId);
			BookDBManager.getInst().removeVIPArticleCollectState(userId, articleId);

	    } else if (articleType == 2) {
			path = BookManager.getInstance().getCollectWebArticleDir(userId, articleId);
    		BookDBManager.getInst().removeWebArticleCollectState(userId, articleId);

		}
		// With doDelete false, the folder stays and the listener is not called at all. Callers
		// therefore receive no callback for articles still held by another user.
		if (doDelete) {
			File dir = new File(path);
			BookManager.getInstance().createDir(trashPathTmp); // important!
			boolean b = FileUtil.moveFile(dir, trashPathTmp);
			if (b) {
				if (listener != null) {
					listener.deleteSuccess(articleId, articleType);
				}
			} else {
				if (listener != null) {
					listener.deleteFail(articleId, articleType);
				}

			}
		}
	}
    /**
     * Wraps the single id for the list version.
     */
    public void deleteVIPArticleTempFile(String userId, final String articleId) {
    	ArrayList<String> articleIds = new ArrayList<String>();
    	articleIds.add(articleId);
    	deleteVIPArticleTempFile(userId, articleIds);
    }
    
    /**
     * On a new thread, moves each VIP article folder of the given user into a trash folder named
     * by the current second, then deletes everything in the trash folder. Collect rows are not
     * touched. Null or empty lists do nothing.
     */
    public synchronized void deleteVIPArticleTempFile(String userId, final List<String> articleIds) {
    	if (articleIds ==null || articleIds.size() < 1)
    		return; 
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String timeStamp = df.format(c.getTime());
					String trashPathTmp = BookManager.getInstance().getBookTrashDir() + "/" + timeStamp;
					
					BookManager.getInstance().createDir(trashPathTmp);
					for (int j =0; j<articleIds.size(); ++j) {
						String articleId = articleIds.get(j);
						String path = BookManager.getInstance().getCollectVipArticleDir(userId, articleId);
						File dir = new File(path);
						FileUtil.moveFile(dir, trashPathTmp); 
					}
					
					File trashDir = new File(BookManager.getInstance().getBookTrashDir());
					for (File f : trashDir.listFiles()) {
						if (f!=null && f.exists()) {
							try {
								FileUtil.deleteTree(f);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}).start();
    }
    
    /**
     * Loader over the provider's web-article query for the current user, with no projection,
     * selection or sort order. The only selection argument is the user id.
     */
    public CursorLoader getWebArticlesLoader() {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] selectionArgs = new String[]{userId};
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetWebArticles, null, null,
				selectionArgs, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
    }

    public CursorLoader getVIPArticlesLoader() {
       	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] selectionArgs = new String[]{userId};
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetVIPArticles, null, null,
				selectionArgs, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
    }
    /**
     * The selection arguments are user id, null and type, in that order; the provider's query
     * decides how each slot is used.
     */
    public CursorLoader getWebArticlesLoader(String type) {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] selectionArgs = new String[]{userId, null, type};
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetWebArticles, null, null,
				selectionArgs, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
    }

    public CursorLoader getVIPArticlesLoader(String type) {
       	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] selectionArgs = new String[]{userId, null, type};
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetVIPArticles, null, null,
				selectionArgs, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
    }
    
    /**
     * The selection arguments are the current user id and the package id; the provider's
     * banner-article query applies them.
     */
    public CursorLoader getBannerArticlePackageLoader(String packageId) {
       	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] selectionArgs = new String[]{userId, packageId};
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetBannerArticles, null, null,
				selectionArgs, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
    }
    
    /**
     * Selects the current user's banners whose start time is before now and whose end time is
     * after now, both compared as integer Unix seconds against strftime('%s','now'). The platform
     * must also differ from the given value. Rows are ordered by priority as an integer, and the
     * LIMIT 8 appended to the sort order caps the result at eight rows.
     */
    public CursorLoader getBannerInfoLoader() {
		String selection = "userId" + " = ? " + "AND CAST(" + "startTime" + " as integer) < strftime('%s','now') "
				+ "AND CAST(" + "endTime" + " as integer) > strftime('%s','now') "
				+ "AND " + "platform" + " <> ? ";
		// The excluded platform value is 2 when the API app-name string equals the compared value,
		// and 1 otherwise.
		boolean isSgHami = HBApplication.getAppContext().getString(R.string.app_name_for_api).equals("HamiBook");
		String[] selectionArgs = new String[] { SystemManager.getInstance().getCurrentUser(), String.valueOf(isSgHami ? 2: 1)};
		// sortOrder
		String sortOrder = "CAST(" + "priority" + " AS INTEGER) " + " ASC" + " LIMIT 8 ";
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BannerInfo, null, selection,
				selectionArgs, sortOrder);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
    }
    
	/**
	 * Filters by user and package, plus a fixed device value of 2 written directly into the
	 * selection.
	 */
	public CursorLoader getHomeBannerLoader(String userId, String packageId) {
		String selection = "userId" + " = ? AND " + "packageId" + " = ? " + "AND "
				+ "device" + " = 2 ";
		String[] selectionArgs = new String[] { userId, packageId };
		CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_HomeBanner, null, selection,
				selectionArgs, null);
		cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
		return cursorLoader;
	}

    public CursorLoader getCollectArticlesLoader() {
    	String userId = SystemManager.getInstance().getCurrentUser();
    	String[] selectionArgs = new String[]{userId};
    	CursorLoader cursorLoader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCollectArticles, null, null,
    			selectionArgs, null);
    	cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
    	return cursorLoader;
    }

    // 開啟書籍/文章
    public void openArticle(String userId, String articleId, int articleType, BookSelfType bookSelfType, Activity activity) {
    	// The convenience forms pass -1 for the page and -1.0 for the ratio; a page of -1 is
    	// treated as absent below.
    	openArticle(userId, articleId, articleType, -1, -1.0, bookSelfType, activity, false);
    }
    public void openArticle(String userId, String articleId, int articleType, int pageNo, double ratio, BookSelfType bookSelfType, Activity activity) {
    	openArticle(userId, articleId, articleType, pageNo, ratio, bookSelfType, activity, false);
    }
    /**
     * forReader true makes the private openArticle read the id list and index back from
     * preferences instead of rebuilding them.
     */
    public void openCollectedArticleByReader(String articleId, Activity activity) {
    	openArticle(SystemManager.getInstance().getCurrentUser(), articleId, 1, -1, -1.0, BookSelfType.Collect_Article,
    			activity, true, true);
    }

    public void openArticle(String userId, String articleId, int articleType, BookSelfType bookSelfType, Activity activity , boolean isRealCollected) {
		openArticle(userId, articleId, articleType, -1, -1.0, bookSelfType, activity, false, isRealCollected);
	}
	public void openArticle(String userId, String articleId, int articleType, int pageNo, double ratio, BookSelfType bookSelfType, Activity activity, boolean isRealCollected) {
		openArticle(userId, articleId, articleType, pageNo, ratio, bookSelfType, activity, false, isRealCollected);
	}
	public void openCollectedArticleByReader(String articleId, Activity activity, boolean isRealCollected) {
		openArticle(SystemManager.getInstance().getCurrentUser(), articleId, 1, -1, -1.0, BookSelfType.Collect_Article,
				activity, true, isRealCollected);
	}

	/**
	 * Only type 1 is handled; other types do nothing. The free-read check runs first. A collected
	 * article opens in the PDF or EPUB3 reader according to its book format. The intent carries
	 * the collected id list and this article's position in it. An uncollected article falls back
	 * to opening the recommended chapter through BookLogic. The last time is updated after either
	 * branch, except when the book info is missing.
	 */
	private void openArticle(String userId, String articleId, int articleType, int pageNo, double ratio, BookSelfType bookSelfType,
                             Activity activity, boolean forReader, boolean isRealCollected) {
        if (articleType == 1) { // 免費文章限制

	            if (!isVIPFree(activity, articleId)) {
	            	return;
			} 
			
	        CollectArticle collectArticle = BookDBManager.getInst().getCollectArticleById(userId, articleId, articleType);
	        if(collectArticle != null) {
	        	
    			String bookId = collectArticle.bookId;
    			int chapter = collectArticle.chapter;
				BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
				if(bookInfo == null) {
					LogUtil.w(TAG, "BookInfo is null!");
					Toast.makeText(HBApplication.getAppContext(), "\u67e5\u7121\u6b64\u66f8\u7c4d\u76f8\u95dc\u8a0a\u606f!", Toast.LENGTH_LONG).show();
					return;
				}
    			int format = bookInfo.getFormat();

    			String collectedPath = BookManager.getInstance().getCollectVipArticleDir(userId, articleId);
    			
    			int n = BookLogic.getInstance().convertLogShelfType(bookSelfType);
    			ArrayList<String> articleIds = null;
    			int indexArticle = 0;
    			// Outside the reader, the collected id list is rebuilt from the database and saved
    			// to preferences. The index is the first match, or 0 if the id is absent; for ids
    			// 'x', 'y', 'z' and article 'y' it is 1.
    			if (!forReader) {
    				articleIds =getInstance().getCollectedArticleIds(userId);
    				indexArticle=0;
    				for (int i = 0; i < articleIds.size(); i++) {
    					if (articleId.equals(articleIds.get(i))) {
    						indexArticle = i;
    						break;
    					}
    				}
    				UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleList (articleIds); 
    			} else {
    				// From the reader, the index and list are read back from preferences, as saved
    				// by an earlier open.
    				indexArticle=UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleIdIndex();
        			articleIds = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleList(); // 目前有開的list
    			}
                
				Intent intent = new Intent();
                Bundle extras = new Bundle();			
	            
            	// Format 5 goes to the PDF reader and format 6 to the EPUB3 reader. Any other
            	// format starts nothing but still updates the read state and last time.
            	if (format == 5) {//pdf
            		extras.putInt("BookLogShelfType", n);
            		extras.putString("bookid", bookId);
            		extras.putBoolean("isEDM", false);
            		extras.putBoolean("isCollected", true);
					extras.putBoolean("isRealCollected", isRealCollected);
            		extras.putString("collectedPath", collectedPath);
            		extras.putBoolean("isImportBook", false);
            		extras.putBoolean("isCatalog", false);
            		extras.putBoolean("isClassical", true);
					// check book recommendation
					extras.putBoolean("isRecommenBook", false);

 					extras.putString("articleID", collectArticle.articleId);
            		extras.putInt("articleType", collectArticle.type);
            		extras.putStringArrayList("collect_article_ids", articleIds); 
            		extras.putInt("collect_article_id_index", indexArticle);
            		extras.putString("collect_article_pic", collectArticle.pic);
            		extras.putString("collect_artile_title", collectArticle.title);
					extras.putString("package", bookInfo.getBookPackageId());
				// A chapter or page of -1 means absent, so that extra is left out of the bundle.
				if (chapter != -1) {
            			extras.putInt("chapter", chapter);
            		}
            		if (pageNo != -1) {
            			extras.putInt("pageNo", pageNo);  
            		}

            		intent.putExtras(extras);
					if(!BuildFlag.OPEN_NEW_PDF_READER) {
						intent.setClass(activity, NewPurePdfActivity.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

					activity.startActivity(intent);
					
				} else if (format == 6) {// epub3

            		extras.putInt("BookLogShelfType", n);
            		extras.putString("bookid", bookId);
            		extras.putBoolean("isEDM", false);
            		extras.putBoolean("isCollected", true);
					extras.putBoolean("isRealCollected", isRealCollected);
            		extras.putString("collectedPath", collectedPath);
            		extras.putBoolean("isImportBook", false);
            		extras.putBoolean("isCatalog", false);
            		extras.putBoolean("isClassical", true);
					// check book recommendation
					extras.putBoolean("isRecommenBook", false);

 					extras.putString("articleID", collectArticle.articleId);
            		extras.putInt("articleType", collectArticle.type);
            		extras.putStringArrayList("collect_article_ids", articleIds); 
            		extras.putInt("collect_article_id_index", indexArticle);
            		extras.putString("collect_article_pic", collectArticle.pic);
            		extras.putString("collect_artile_title", collectArticle.title);
            		if (chapter != -1) {
            			extras.putInt("chapter", chapter);
            		}
            		if (pageNo != -1) {
            			extras.putInt("pageNo", pageNo);  
            		}

            		intent.putExtras(extras);
					intent.setClass(activity, NewEPub3ReaderActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

					activity.startActivity(intent);
				}
            	
            	// if is not read, update collect table isRead state
            	if (!collectArticle.isRead) {
					updateCollectArticleReadState(userId, articleId, articleType);
	        	}	 
	
	        } else {
		        // Without a collect row, the recommended article is opened as a book chapter. It
		        // is marked read only if openBook reports success.
		        RecommendArticle article = getVIPArticleById(userId, articleId);
		        boolean isOpen = false;
		        if(article != null) {
		        	isOpen = BookLogic.getInstance().openBook(article.bookId, article.chapter, BookSelfType.Recommend_Article, true, activity);
		        }
		    if(article != null && !article.isRead && isOpen) {
			    	updateCollectArticleReadState(userId, articleId, articleType);
		    }
    	}
	        // update lastTime
	        BookDBManager.getInst().updateCollectArticleLastTime(userId, articleId, articleType);
    	
    	}
       
    }
    
    /**
     * Reports the read state to the server by type, then updates the local collect row. Types
     * other than 1 and 2 are updated locally only.
     */
    private void updateCollectArticleReadState(String userId, String articleId, int articleType) {
    	if (articleType == 1) {
		    SyncDataLogic.getInstance().readedVipArticle(articleId);
		} else if (articleType == 2) {
		    SyncDataLogic.getInstance().readedWebArticle(articleId);
		}
    	BookDBManager.getInst().updateCollectArticleReadState(userId, articleId, articleType);
    }

    /**
     * Parses a reply of ';;'-separated fields in groups of four: start offset, end offset, content
     * and color. Only the last full group is used. For 'a;;b;;c;;d;;1;;9;;text;;red' the start is
     * 1, the end 9, the content 'text' and the color 'red'. A non-numeric offset becomes 0. An end
     * that is empty or 'undifined' stays unset, and empty content or color is skipped. Fewer than
     * four fields make the index negative and throw.
     */
    public BookDrawLine parseArticleHightLightContent(String bookId, String articleId, int articleType, String reply) {
		BookDrawLine currHighLight = new BookDrawLine(bookId, "");
		currHighLight.articleId = articleId;
		currHighLight.type = articleType;
		// String.split drops trailing empty fields, so a reply ending in an empty color has fewer
		// fields, and the grouping shifts.
		String tempContent[] = reply.split(";;");

		// only the last group of four fields is parsed
		int dataCount = tempContent.length / 4;
		int nextIndex = dataCount - 1;
		int i = nextIndex * 4;
		String sTemp = tempContent[i];						
		
		if (sTemp != null) {
			try {
				currHighLight.setStartOffset(Integer.valueOf(sTemp));
			} catch (NumberFormatException e) {
				currHighLight.setStartOffset(0);
            }
		}

		sTemp = tempContent[++i];
		if (sTemp != null && !sTemp.equals("") && !tempContent[i].equals("undifined")) {
			try {
				currHighLight.setEndOffset(Integer.valueOf(tempContent[i]));
			} catch (NumberFormatException e) {
				currHighLight.setEndOffset(0);
            }
		} 
		sTemp = tempContent[++i];
		if (sTemp != null && !sTemp.equals("")) {
			currHighLight.setContent(tempContent[i]);
		}
		
		sTemp = tempContent[++i];
		if (sTemp != null && !sTemp.equals("")) {
			currHighLight.setColor(tempContent[i]);
		}				
 		
		return currHighLight;
    }
	
	// 多重反白
	public List<BookDrawLine> parseArticleOverLapContent(String bookId, String articleId, int articleType, String reply) {
		List<BookDrawLine> currHighLightArr = new ArrayList<BookDrawLine>();
		String tempContent[] = reply.split(";;");
		String sTemp = "";

		if (tempContent != null && tempContent.length > 4) {
			int dataCount = tempContent.length / 4;
			int nextIndex = dataCount - 1;
			int i = 0;
			for (int loop = 0; loop <= nextIndex; loop++) {
				i = loop * 4;
				BookDrawLine currHighLight = new BookDrawLine(bookId, "");
				currHighLight.articleId = articleId;
				currHighLight.type = articleType;

				sTemp = tempContent[i];

				if (sTemp != null) {
					try {
						currHighLight.setStartOffset(Integer.valueOf(sTemp));
					} catch (NumberFormatException e) {
						currHighLight.setStartOffset(0);
					}
				}

				sTemp = tempContent[++i];
				if (sTemp != null && !sTemp.equals("")
						&& !tempContent[i].equals("undifined")) {
					try {
						currHighLight.setEndOffset(Integer
								.valueOf(tempContent[i]));
					} catch (NumberFormatException e) {
						currHighLight.setEndOffset(0);
					}

				}
				sTemp = tempContent[++i];
				if (sTemp != null && !sTemp.equals("")) {
					currHighLight.setContent(tempContent[i]);
				}

				sTemp = tempContent[++i];
				if (sTemp != null && !sTemp.equals("")) {
					currHighLight.setColor(tempContent[i]);
				}
				currHighLightArr.add(currHighLight);
			}
		} else {
			return null;
		}
		return currHighLightArr;
	}
    
    
    /**
     * Inserts or updates the article's highlight. Only when the returned id is positive is the
     * matching collect row inserted or updated, with -1 as the last argument. Returns the id from
     * the insert, or -1 if it stays unset.
     */
    public int saveDrawLineByObj(BookDrawLine drawLine, String articleId, int articleType) {
		int id = -1;
        String userId = drawLine.getUserId();
        id = BookDBManager.getInst().insertOrUpdateArticleDrawLine(userId, articleId, articleType, drawLine);
        
        if (id > 0) {
        	BookDBManager.getInst().insertOrUpdateCollectArticleForDrawLine(userId, articleId, articleType, -1);
        }
		
		return id;
    }
    
    /**
     * A null highlight returns -1. One with a positive _id only has its note updated; a new one is
     * saved whole through saveDrawLineByObj.
     */
    public int updateArticleDrawLineNote(BookDrawLine drawLine) {
		if (drawLine == null)
			return -1;
    	
		int n = -1;	
		if (drawLine._id > 0) {
	        n = BookDBManager.getInst().updateArticleDrawLineNote(String.valueOf(drawLine._id),  drawLine.note);
		} else {
			n = saveDrawLineByObj(drawLine, drawLine.articleId,  drawLine.type);
		}
		return n;
	}
    
    
    /**
     * After a successful delete, the collect row kept for highlights is removed once the article
     * has no highlight left. A null drawLine throws NullPointerException.
     */
    public int deleteDrawLine(BookDrawLine drawLine) {
        String userId = drawLine.getUserId();
        String articleId = drawLine.articleId; 
        int articleType = drawLine.type; 

        int n = BookDBManager.getInst().deleteArticleDrawLine(userId, articleId, drawLine);
        if (n > 0) {
            boolean b = BookDBManager.getInst().isBookDrawLineExist(userId, articleId, articleType);
        	if (!b)
        		BookDBManager.getInst().deleteCollectArticleForDrawLine(userId, articleId, articleType);
        }

        return n;
    }
    
    /**
     * Builds a setting from the first row, or returns null when there is no cursor or no row. The
     * vertical flags are true only for the string '1'.
     */
    public BookSetting getArticleSetting(String bookId) {
		BookSetting bookSetting = null;
		Cursor c = null;
		c = BookDBManager.getInst().getArticleSetting(bookId);
		if (c != null) {
			if (c.moveToFirst()) {
				bookSetting = new BookSetting(bookId);
				String fontSize = c.getString(c.getColumnIndexOrThrow("fontSize"));
				bookSetting.setFontSize(fontSize);
				bookSetting.setBackgroundColor(c.getString(c.getColumnIndexOrThrow("backgroundColor")));
				bookSetting.setFontColor(c.getString(c.getColumnIndexOrThrow("fontColor")));
				bookSetting.setVertical("1".equals(c.getString(c.getColumnIndexOrThrow("isVertical"))));
				bookSetting.setBLVertical("1".equals(c.getString(c.getColumnIndexOrThrow("isBLVertical"))));
				bookSetting.setLineHeight(c.getFloat(c.getColumnIndexOrThrow("lineHeight")));
				bookSetting.setMargin(c.getInt(c.getColumnIndexOrThrow("margin")));

                bookSetting.setFontLevel(c.getInt(c.getColumnIndexOrThrow("fontLevel")));
                bookSetting.setBlFontLevel(c.getInt(c.getColumnIndexOrThrow("blFontLevel")));
			}
			c.close();
		}
		return bookSetting;
	}
    
    public int insertOrUpdateArticleSetting(String articleId, BookSetting setting, int type) {
		return BookDBManager.getInst().insertOrUpdateArticleSetting(articleId, setting, type);
    }
    
//-----------------------------------------------------------------------------
	// -------------------------- get Data  -----------------------------------
//-----------------------------------------------------------------------------

    public List<RecommendArticle> getVIPArticles(String userId){
    	return BookDBManager.getInst().getVIPArticles(userId);
    }
    
    public RecommendArticle getVIPArticleById(String userId, String articleId){
    	return BookDBManager.getInst().getVIPArticleById(userId, articleId);
    }
    
    public List<CollectArticle> getCollectArticles(String userId){
    	return BookDBManager.getInst().getCollectArticles(userId);
    }
    
    public CollectArticle getCollectArticleById(String userId, String articleId, int articleType){
    	return BookDBManager.getInst().getCollectArticleById(userId, articleId, articleType);
    }
    
    public List<WebArticle> getWebArticles(String userId){
    	return BookDBManager.getInst().getWebArticles(userId);
    }
    
    public WebArticle getWebArticleById(String userId, String articleId){
    	return BookDBManager.getInst().getWebArticleById(userId, articleId);
    }
    
    /**
     * Gathers source name, category and read state from the collect row when isFavorite is true,
     * or else from the VIP or web article table. It returns without logging when that record is
     * missing. Type 1 source names are '<bookId>_<chapter>', for example 'b7_3'. An unread article
     * is marked read before the log is saved.
     */
    public void saveReadTimeLog(String userId, String articleId, int articleType, boolean isFavorite, long readTime, int bookLogShelfType) {
        boolean isRead = true;
    	String sourceName = "", categoryId = "";
    	if (isFavorite) {
            CollectArticle article = getCollectArticleById(userId, articleId, articleType);
            if (article == null)
            	return;
            
        	categoryId = article.categoryId;
        	if (articleType == 1) {
        		sourceName = article.bookId + "_" + article.chapter;
 			} else if (articleType == 2) {
     			sourceName = article.sourceName;
			}
        	isRead = article.isRead;
        } else {
        	if (articleType == 1) {
           		RecommendArticle article = getVIPArticleById(userId, articleId);
                if (article == null)
                	return;
                
      			sourceName = article.bookId + "_" + article.chapter;
      			categoryId = article.categoryId;
      			isRead = article.isRead;
     		} else if (articleType == 2) {
           		WebArticle article = getWebArticleById(userId, articleId);
                if (article == null)
                	return;
                
 				sourceName = article.sourceName;
          		categoryId = article.categoryId;
   				isRead = article.isRead;
     		}
        }
    	
    	if (!isRead) {
    		updateCollectArticleReadState(userId, articleId, articleType) ;
		}
    	BookLogManager.getInstance().saveArticleReadingLog(articleType, articleId, "", sourceName, categoryId, isFavorite, readTime, bookLogShelfType);
    }
    
    /**
     * Uses the same lookup as saveReadTimeLog. isSame is true when the pressed link equals the
     * article's stored link; for VIP articles read outside the collection it stays false.
     */
    public void saveLinkUrlLog(String userId, String articleId, int articleType, boolean isFavorite, String linkUrl) {
        boolean isSame = false;
    	String sourceName = "", categoryId = "";
    	if (isFavorite) {
            CollectArticle article = getCollectArticleById(userId, articleId, articleType);
            if (article == null)
            	return;
            
        	categoryId = article.categoryId;
        	if (articleType == 1) {
        		sourceName = article.bookId + "_" + article.chapter;
 			} else if (articleType == 2) {
     			sourceName = article.sourceName;
			}
            if (linkUrl != null && linkUrl.equals(article.link))
            	isSame = true;
        } else {
        	if (articleType == 1) {
           		RecommendArticle article = getVIPArticleById(userId, articleId);
                if (article == null)
                	return;
                
      			sourceName = article.bookId + "_" + article.chapter;
      			categoryId = article.categoryId;
     		} else if (articleType == 2) {
           		WebArticle article = getWebArticleById(userId, articleId);
                if (article == null)
                	return;
                
 				sourceName = article.sourceName;
          		categoryId = article.categoryId;
 	            if (linkUrl != null && linkUrl.equals(article.link))
 	            	isSame = true;
    		}
        }
    	
    	BookLogManager.getInstance().saveArticlePressLinkLog(articleType, articleId, "", sourceName, linkUrl, categoryId, isFavorite, isSame);
    }
    
    /**
     * Uses the same lookup, then writes a collect or uncollect log unless the shelf type equals
     * the one for Book_Chapter. Every exception is printed and swallowed, so logging problems do
     * not reach the caller.
     */
    public void saveCollectStateLog(String userId, String articleId, int articleType, boolean isFavorite, boolean isCollect, int bookLogShelfType) {
    	try {
        	String sourceName = "", categoryId = "";
	    	if (isFavorite) {
	            CollectArticle article = getCollectArticleById(userId, articleId, articleType);
	            if (article == null)
	            	return;
	            
	        	categoryId = article.categoryId;
	        	if (articleType == 1) {
	        		sourceName = article.bookId + "_" + article.chapter;
	 			} else if (articleType == 2) {
	     			sourceName = article.sourceName;
				}
	        } else {
	        	if (articleType == 1) {
	           		RecommendArticle article = getVIPArticleById(userId, articleId);
	                if (article == null)
	                	return;
	                
	      			sourceName = article.bookId + "_" + article.chapter;
	      			categoryId = article.categoryId;
	     		} else if (articleType == 2) {
	           		WebArticle article = getWebArticleById(userId, articleId);
	                if (article == null)
	                	return;
	                
	 				sourceName = article.sourceName;
	          		categoryId = article.categoryId;
	    		}
	        }
	    	int linkId = BookLogic.getInstance().convertLogShelfType(BookSelfType.Book_Chapter);
	        if (bookLogShelfType != linkId) // skip book chapter shelf type
	        	BookLogManager.getInstance().saveCollectStateLog(articleType, articleId, "", sourceName, categoryId, isCollect, bookLogShelfType);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }	
    }
    
    public void sendVisitWebSite(String url) {
    	SyncDataLogic.getInstance().sendVisitWebSite(url);
    }
    
    /**
     * Returns a file URL ending in the article's OEBPS folder, so that a web view can resolve
     * relative paths there. Unknown types give an empty string.
     */
    public String getArticleBasePathForWebView(String userId, String articleId, int articleType) {
    	if (articleType == 1) {
    		return "file:///" + BookManager.getInstance().getCollectVipArticleDir(userId, articleId) + "/OEBPS/";
    	} else if (articleType == 2) { 
    		return "file:///" + BookManager.getInstance().getCollectWebArticleDir(userId, articleId) + "/OEBPS/";
    	}
    	
    	return "";
    }
    
    /**
     * Reads articleId from every row of the collected query, in cursor order. A missing column
     * gives empty strings, and a null cursor gives an empty list.
     */
    public ArrayList<String> getCollectedArticleIds(String userId) {
        ArrayList<String> collectedArticleIds = new ArrayList<String>();
    	String articleId;
    	int index;

    	Cursor c = BookDBManager.getInst().getCollectedArticle(userId);
    	if (c != null) {
    		if (c.moveToFirst()) {
        		do {
	        		index = c.getColumnIndex("articleId");
	        		articleId = index > -1? c.getString(index): "";
	        			    		
	    			collectedArticleIds.add(articleId);
        		} while(c.moveToNext());
        	}
        	
        	c.close();
    	}
    	
    	return collectedArticleIds;
    }

    /**
     * Duplicates are not checked, so a listener registered twice receives each event twice.
     */
    public void registerCollectArticleListener(CollectArticleListener listener) {
    	this.collectListeners.add(listener);
    }

    public void unRegisterCollectArticleListener(CollectArticleListener listener) {
    	this.collectListeners.remove(listener);
    }
    
    /**
     * Iterates the shared list directly. Registering or removing a listener from inside a callback
     * makes ArrayList's iterator throw ConcurrentModificationException.
     */
    private void notifyCollectedFinish(String bookid, String chapterid, String userid, int shelftype){
    	if (collectListeners.size() > 0) {
	    	for (CollectArticleListener ll : collectListeners) {
    			ll.onCollectArticleFinish(bookid, chapterid, userid,shelftype);
	    	}
    	}
    }
    
    private void notifyCollectedError(String bookid, String chapterid, String userid, DownloadErrorType error, int shelftype){
    	if (collectListeners.size() > 0) {
	    	for (CollectArticleListener ll : collectListeners) {
    			ll.onCollectArticleError(bookid, chapterid, userid, error,shelftype);
	    	}
    	}
    }
	/**
	 * Banner 文章相關資訊
	 * 
	 * @param userId
	 * @param bookId
	 * @return
	 */
	public BannerArticleRelatedInfo getBannerArticleRelatedInfo(String userId, String bookId) {
		// An object is returned in every case; its fields stay unset when there is no cursor or no
		// row.
		Cursor c = BookDBManager.getInst().getBannerArticleRelatedInfo(userId, bookId);
		BannerArticleRelatedInfo articleInfo = new BannerArticleRelatedInfo();
		if (c != null) {
			if (c.moveToFirst()) {
				int orderUrl = c.getColumnIndex("order_url");
				int themeDescription = c.getColumnIndex("theme_description");
				int buttonName = c.getColumnIndex("button_name");
				articleInfo.setOrderUrl(c.getString(orderUrl));
				articleInfo.setThemeDescription(c.getString(themeDescription));
				articleInfo.setButtonName(c.getString(buttonName));
			}
			c.close();
		}
		return articleInfo;
	}

	public int insertBookChapterInVIPArticleTable(BookChapterData data){
		return BookDBManager.getInst().insertBookChapterInVIPArticleTable(data);
	}
	public int deleteBookChapterRecord(String bookId, String packageId){
		return BookDBManager.getInst().deleteBookChapterRecord(bookId, packageId);
	}

	//interface
    public interface CollectArticleListener {
    	public void onCollectArticleFinish(String bookid, String chapterid, String userid, int shelftype);
    	public void onCollectArticleError(String bookid, String chapterid, String userid, DownloadErrorType error, int shelftype);
    }
    
    /**
     * Passed to removeCollerctArticle. getBookLogShelf supplies the shelf type for the removal
     * log. deleteSuccess or deleteFail is called from the background delete thread for each
     * article whose folder move was attempted.
     */
    public interface DeleteArticlesListener {
    	/**
    	 * 傳回 book log 的 shelf type
    	 * @return
    	 */
    	public int getBookLogShelf();
    	public void deleteSuccess(String articleID, int article_type_vip);
    	public void deleteFail(String articleID, int article_type_vip);
    }
}
