/*
 * Coordinates book downloads and streaming: it turns rows of the download queue table into
 * DownLoadItem objects with request URLs, records each item's start, progress, completion or
 * failure, and keeps book, chapter and item download state in the database consistent. One lazily
 * created instance shares a single static StreamingTask with every caller. The start methods write
 * the book record and queue rows first and only then start the task. getDownloadQueueItem hands
 * out the next row, and the queueItem* methods record what happened to it. Completed zips are
 * restored if needed, extracted and parsed, and a finished meta row queues that book's content
 * rows. Listeners receive page, finish and error events, and user messages are posted through a
 * Handler.
 */
package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.table.BookDownloadedTable;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.downloader.streaming.pdf.StreamingPdf;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.ZipUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.viewer.pdf.PDFMeta;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;

/**
 * Singleton. Apart from the listener list and the synchronized start methods, nothing here guards
 * the instance state (streaming book id, finished pages, cached parser) against concurrent access.
 */
public class DownloadLogic {

    private static final String TAG = "DownloadLogic";
    /**
     * Overwritten from SystemManager.DBG_MSG in the constructor, so the initial true only holds
     * until the first instance exists; it gates the private Log helper.
     */
    private static boolean DEBUG = true;
    private static DownloadLogic downloadLogic = null;
    /**
     * Static and shared by every instance; the constructor creates it only when still null, using
     * the context of the first construction.
     */
    private static StreamingTask task = null;
    /**
     * Milliseconds handed to setUpdateThrottle on every CursorLoader below, so a monitored query
     * is redelivered at most about once per second.
     */
    private static final int UPDATE_THROTTLE = 1000;
    private DownloadLogicListener mLogicListener;
    /**
     * Starts bound to the main looper so posted toasts run on the UI thread; setUIHandler can
     * replace it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written into the notes column of the whole-book queue row built by
     * addBookDownloadQueueByDownloadAll.
     */
    public final static String QUEUE_NOTES_DOWNLOAD_ALL = "DOWNLOAD_ALL :";
    /**
     * Written into a meta row's notes with the chapter appended, e.g. chapter 3 gives
     * "ONLY_STREAMING_CHAPTER :3"; queueItemDownloadCompleted splits on this prefix and parses
     * element 1 back into the chapter.
     */
    public final static String QUEUE_NOTES_ONLY_STREAMING_CHAPTER = "ONLY_STREAMING_CHAPTER :";
    private Context cxt;
    /**
     * Set true only by pauseDownloadTask; onDownloadTaskFinish reads it to choose the pause
     * callbacks over the stop callbacks, and the start, stop and pause-by-book methods reset it to
     * false.
     */
    private boolean isPause = false;
    /**
     * Read by cursorToBean in place of a BookLogic lookup when its user id and book id match the
     * queue row being mapped.
     */
    private BookInfo tmpInfo;
    private String tempFilePath = null;
    private Object tempStructure = null;
    /**
     * Non-null while a book is being streamed; set at the end of startStreaming and used to pick
     * streaming versus download listener callbacks and to decide whether finished item ids are
     * recorded.
     */
    private String streamingBookId;
    /**
     * Item ids completed during the current streaming session; getDownloadQueueItem uses it to
     * drop queue rows of type 0 for items that already finished and replaces the list when a
     * different book is streamed.
     */
    private ArrayList<String> finishPages;
    /**
     * Guarded by synchronizing on the list itself; notification iterates a copy made under that
     * lock.
     */
    private ArrayList<DownloadingListener> mListenerList;

    /**
     * Package id sent with the download log when an item's orderType is 1; set by
     * startDownloadTask(String) and by the main startDownload.
     */
    private String mPkgId = "";


    /**
     * Order-type codes for the book download URL, chosen by getServerBookOrderType.
     */
    public static final String SERVER_BOOK_TYPE_RECOMMEND = "r";
    public static final String SERVER_BOOK_TYPE_MONTHLY = "m";
    public static final String SERVER_BOOK_TYPE_GENERAL = "n";

    /**
     * Reads the debug flag, creates the shared task if no earlier instance did, and asks
     * BookDBManager to pause all streaming tasks as the instance is built.
     */
    private DownloadLogic(Context context) {
        DEBUG = SystemManager.DBG_MSG;
        Log(TAG, "Create DownloadLogic");
        if (task == null) {
            task = StreamingTask.getInstance(context);
        }
        mListenerList = new ArrayList<DownloadingListener>();
        this.cxt = context;
        finishPages = new ArrayList<String>();
        pauseAllStreamingTask();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the application context
     * is used.
     */
    public synchronized static DownloadLogic getInstance() {
        if (downloadLogic == null) {
            downloadLogic = new DownloadLogic(HBApplication.getAppContext());
        }
        return downloadLogic;
    }

    /**
     * Lets a caller redirect the toast Runnables posted on completion and on error to a different
     * Handler.
     */
    public void setUIHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Passed to DownloadingListener.onDownloadError; updateQueueItemDownloadError also uses it to
     * flag a session failure and to choose the message and clean-up path.
     */
    public static enum DownloadErrorType {
        STRUCTURE_ERROR,
        DOWNLOAD_ERROR,
        UNZIP_ERROR,
        DOWNLOAD_TIMEOUT,
        SESSION_KEY_FAIL_ERROR,
        ERROR_ORDER_FAIL,
        ERROR_FILE_SIZE_FAIL,
        ERROR_STORAGE_SPACE
    }

    /**
     * Logs at debug level only while DEBUG is true.
     */
    private static void Log(String tag, String msg) {
        if (DEBUG)
            Log.d(tag, msg);
    }

    /**
     * Start and stop differ from pause only in isPause, which decides whether onDownloadTaskFinish
     * later reports a pause or a stop.
     */
    public void startDownloadTask() {
        isPause = false;
        task.start();
    }

    /**
     * Also remembers the package id later sent by sendUserDownloadLog.
     */
    public void startDownloadTask(String pkgId) {
        mPkgId = pkgId;
        isPause = false;
        task.start();
    }

    public void stopDownloadTask() {
        isPause = false;
        task.stop();
    }

    public void pauseDownloadTask() {
        isPause = true;
        task.stop();
    }

    /**
     * Reports false when no task exists yet.
     */
    public boolean isRunning() {
        return task != null ? task.isRunning() : false;
    }

    public void setDownloadLogicListener(DownloadLogicListener listener) {
        mLogicListener = listener;
    }

    /**
     * Receives coarse task state; each event comes as a download variant or a streaming variant
     * depending on whether streamingBookId is set.
     */
    public interface DownloadLogicListener {
        public void startDownload();

        public void stopDownload();

        public void startStreaming();

        public void stopStreaming();

        public void pauseDownload();

        public void pauseStreaming();
    }

    /**
     * Registration and removal lock the list so they cannot interleave with copyListeners.
     */
    public void registerDownloadingListener(DownloadingListener listener) {
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }

    public void unRegisterDownloadingListener(DownloadingListener listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Notification iterates this snapshot, so a listener may register or unregister during a
     * callback without breaking the loop.
     */
    private ArrayList<DownloadingListener> copyListeners() {
        synchronized (mListenerList) {
            return new ArrayList<DownloadingListener>(mListenerList);
        }
    }

    /**
     * Per-item events; chapter and page are 0 for a PDF meta finish and -1 where the streaming
     * request named no chapter or page.
     */
    public interface DownloadingListener {
        public void onDownloadFinish(String bookId, int chapter, int pageNo);
        public void onDownloadError(String bookId, int chapter, int pageNo, DownloadErrorType errorType);
        public void pageIsFinish(String bookId, int chapter, int pageNo, boolean isFinish);
    }


    private void notifypageIsFinish(String bookId, int chapter, int pageNo, boolean isFinish) {
        SystemManager.dbgLog(TAG, "notifypageIsFinish chapter=" + chapter + ", pageNo=" + pageNo + ", isFinish=" + isFinish);
        // The size check reads the list without the lock; it only skips building a copy when
        // nobody is registered.
        if (mListenerList.size() > 0) {
            for (DownloadingListener listener : copyListeners()) {
                listener.pageIsFinish(bookId, chapter, pageNo, isFinish);
            }
        }
    }

    private void notifyDownloadingFinish(String bookId, int chapter, int pageNo) {
        SystemManager.dbgLog(TAG, "notifyDownloadingFinish chapter=" + chapter + ", pageNo=" + pageNo);
        if (mListenerList.size() > 0) {
            for (DownloadingListener listener : copyListeners()) {
                listener.onDownloadFinish(bookId, chapter, pageNo);
            }
        }
    }

    private void notifyDownloadError(String bookId, int chapter, int pageNo, DownloadErrorType errorType) {
        SystemManager.dbgLog(TAG, "notifyDownloadError chapter=" + chapter + ", pageNo=" + pageNo);
        if (mListenerList.size() > 0) {
            for (DownloadingListener listener : copyListeners()) {
                listener.onDownloadError(bookId, chapter, pageNo, errorType);
            }
        }
    }

    /**
     * Picks one of four callbacks: with isPause set, pauseStreaming or pauseDownload; otherwise
     * stopStreaming or stopDownload; the streaming variant is used whenever streamingBookId is
     * non-null.
     */
    public void onDownloadTaskFinish() {
        if (mLogicListener != null) {
            if (this.isPause) {
                if (streamingBookId != null) {
                    mLogicListener.pauseStreaming();
                } else {
                    mLogicListener.pauseDownload();
                }
            } else {
                if (streamingBookId != null) {
                    mLogicListener.stopStreaming();
                } else {
                    mLogicListener.stopDownload();
                }
            }
        }
    }

    /**
     * Mirrors onDownloadTaskFinish: startStreaming when a streaming book is set, startDownload
     * otherwise; nothing happens without a logic listener.
     */
    public void onStartDownloadTask() {
        if (mLogicListener != null) {
            if (streamingBookId == null) {
                mLogicListener.startDownload();
            } else {
                mLogicListener.startStreaming();
            }
        }
    }

    private void pauseAllStreamingTask() {
        BookDBManager.getInst().pauseAllStreamingTask();
    }

    public boolean isStreaming() {
        return streamingBookId != null;
    }

    /**
     * Finishes a PDF meta row: marks the book ready, sends the download log and notifies listeners
     * with chapter 0 and page 0; queueItemDownloadCompleted skips those ready and log steps for
     * format 5 meta rows.
     */
    public void PPDFMetaIsFinish(DownLoadItem executeItem) {
        final String userId = executeItem.userId;
        final String bookId = executeItem.bookId;
        BookDBManager.getInst().updateBookDownloadedIsReady(userId, bookId);
        sendUserDownloadLog(executeItem, mPkgId);
        notifyDownloadingFinish(executeItem.bookId, 0, 0);
    }

    /**
     * Records a finished queue item. Optionally extracts and parses the cached zip, marks items,
     * chapters and the book as downloaded, updates progress, queues content after a meta row,
     * deletes the queue row, sends logs and toasts for whole-book downloads, removes the cache
     * file and notifies listeners. Any exception turns into an error report, and a whole-book
     * failure is first cancelled and re-queued.
     */
    public void queueItemDownloadCompleted(final DownLoadItem executeItem, boolean needUpZip) {
        SystemManager.dbgLog(TAG, "queueItemDownloadCompleted");
        // Collected articles are handled entirely by CollectArticleLogic; only the download log is
        // sent from here.
        if (executeItem.isCollectArticle) {
            CollectArticleLogic.getInstance().downloadFinish(executeItem);
            sendUserDownloadLog(executeItem, mPkgId);
            return;
        }
        final String userId = executeItem.userId;
        final String bookId = executeItem.bookId;
        int format = executeItem.format;
        final String cacheFilePath = executeItem.cacheFilePath;
        String saveFilePath = executeItem.saveFilePath;
        int shelftype = executeItem.shelftype;
        try {
            // 解壓縮
            if (needUpZip) {
                // A whole-book item sets the book state to 1 before extraction starts.
                if (executeItem.isDownloadAll) {
                    BookDBManager.getInst().UpdateBookDownloadedState(userId, bookId, 1);
                }
                // Throws IOException when restoring or unzipping fails, which skips every later
                // step and lands in the catch at the end.
                extractZipFile(bookId, saveFilePath, cacheFilePath);

                // 解析檔案
                if (!(executeItem.queueType == 2 && !executeItem.isDownloadAll)) {
                    boolean paringReuslt = obfuscateBook(executeItem);
                    if (!paringReuslt) {
                        throw new IOException("obfuscateBook Error");
                    }
                }
            }

            // A whole-book item marks every item downloaded at once and drops the book's queue
            // rows.
            if (executeItem.isDownloadAll) {
                BookDBManager.getInst().completedAllBookItemIsDownloaded(userId, bookId);
                BookDBManager.getInst().deleteDownloadItemByBookId(bookId);
            } else {
                // Format 6 items are tracked per chapter, so the whole chapter is marked as
                // downloaded; every other format marks the single item, both at progress 100.
                if (executeItem.format == 6) {
                    int chapter = executeItem.chapter;
                    BookDBManager.getInst().updateItemDetailIsDownloadedByChapter(bookId, chapter, true, 100);
                } else {
                    BookDBManager.getInst().updateItemDetailIsDownloaded(executeItem.itemId, true, 100);
                }
                // Completion cascades upward: once all items of the chapter are done the chapter
                // is marked, and once all chapters are done the book is completed and its queue
                // rows are deleted.
                if (BookDBManager.getInst().allItemDetailIsDownloaded(executeItem.chapterId)) {
                    BookDBManager.getInst().updateChapterIsDownloaded(userId, bookId, executeItem.chapterId, true);
                    if (BookDBManager.getInst().allChapterIsDownloaded(userId, bookId)) {
                        BookDBManager.getInst().completedBookDownloaded(userId, bookId);
                        BookDBManager.getInst().deleteDownloadItemByBookId(bookId);
                    }
                }
                //更新下載進度
                if (executeItem.queueType != 2) {
                    Cursor cursor = BookDBManager.getInst().getBookDownloadProgress(bookId);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            try {
                                int totalNum = cursor.getInt(cursor.getColumnIndexOrThrow("totalNum"));
                                int downloadNum = cursor.getInt(cursor.getColumnIndexOrThrow("downloadNum"));
                                int downloadProgress = 0;
                                if (totalNum > 0) {
                                    downloadProgress = downloadNum * 100 / totalNum;
                                }
                                BookDBManager.getInst().updateBookDownloadedProgress(userId, bookId, downloadProgress);
                                if (downloadProgress == 100) {
                                    BookDBManager.getInst().completedBookDownloaded(userId, bookId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                    }
                }
            }

            // 判斷是否為META檔
            if (executeItem.queueType == 2 && !executeItem.isDownloadAll) {
                boolean parseResult = parseMetaFile(executeItem);
                if (!parseResult) {
                    throw new IOException("parseEpubMata Error");
                }
                if (executeItem.notes != null) {
                    if (executeItem.notes.indexOf(QUEUE_NOTES_ONLY_STREAMING_CHAPTER) > -1) {
                        try {
                            // For the note "ONLY_STREAMING_CHAPTER :3" the split yields ["", "3"],
                            // so element 1 is "3".
                            String chapter = executeItem.notes.split(QUEUE_NOTES_ONLY_STREAMING_CHAPTER)[1];
                            addChapterDownloadQueueByStreaming(bookId, Integer.valueOf(chapter), shelftype);
                        } catch (Exception e) {
                            addBookDownloadQueueByStreaming(bookId, shelftype);
                        }
                    }
                } else {
                    addBookDownloadQueueByStreaming(bookId, shelftype);
                }
            }

            // Item ids are remembered only while a book is streaming, so getDownloadQueueItem can
            // discard duplicate rows for them.
            if (streamingBookId != null && !"".equals(streamingBookId)) {
                finishPages.add(executeItem.itemId);
            }

            // Format 6 removes all queue rows of the chapter, matching the chapter-wide marking
            // above; other formats remove only this row by its primary key.
            if (executeItem.format == 6) {
                int chapter = executeItem.chapter;
                BookDBManager.getInst().deleteDownloadItemByChapter(bookId, chapter);
            } else {
                BookDBManager.getInst().deleteDownloadItemById(executeItem._id);
            }
            // A meta row of any format except 5 marks the book ready and sends the log; for format
            // 5, PPDFMetaIsFinish performs those two steps.
            if (executeItem.queueType == 2 && format != 5) {
                BookDBManager.getInst().updateBookDownloadedIsReady(userId, bookId);
                sendUserDownloadLog(executeItem, mPkgId);
            }

            // Whole-book completion also clears the book from DownloadDBManager, triggers a
            // last-read sync for the current user and posts a toast that appears only if the
            // item's user is still the current user when the Runnable runs.
            if (executeItem.isDownloadAll) {
                BookDBManager.getInst().updateBookDownloadedIsReady(userId, bookId);
                sendUserDownloadLog(executeItem, mPkgId);

                DownloadDBManager.getInst().deleteByBookId(bookId);
                SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String currentUserId = SystemManager.getInstance().getCurrentUser();
                        if (userId != null && userId.equals(currentUserId)) {
                            String downloadFinishMsg = executeItem.bookName + cxt.getResources().getString(R.string.download_finish_msg);
                            Toast.makeText(cxt, downloadFinishMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // The cached zip is deleted only when it was extracted in this call; a failure to
            // delete is ignored.
            if (needUpZip) {
                try {
                    new File(cacheFilePath).delete();
                } catch (Exception e) {
                }
            }
            notifyDownloadingFinish(executeItem.bookId, executeItem.chapter, executeItem.pageNo);
        } catch (Exception e) {
            e.printStackTrace();
            if (executeItem.isDownloadAll) {
                cancelDownload(userId, bookId);
                startDownload(userId, bookId);
                updateQueueItemDownloadError(executeItem, DownloadErrorType.UNZIP_ERROR, e);
            } else {
                updateQueueItemDownloadError(executeItem, DownloadErrorType.DOWNLOAD_ERROR, e);
            }
        }
    }

    /**
     * Returns false when the book's downloadState is already 1: the item is then completed at
     * once, extracting from the existing cache file, and no transfer is needed. Otherwise it
     * returns true after the book's queue rows are set to 1, this item to 2 and the book record to
     * waiting and then 2.
     */
    public boolean queueItemStartDownload(DownLoadItem executeItem) {
        SystemManager.dbgLog(TAG, "queueItemStartDownloading");
        if (executeItem.isCollectArticle) {
            CollectArticleLogic.getInstance().startDownload(executeItem);
            return true;
        }
        final String userId = executeItem.userId;
        boolean result = true;
        if (executeItem.downloadState == 1) {
            queueItemDownloadCompleted(executeItem, true);
            result = false;
        } else {
            BookDBManager.getInst().updateDownloadQueueItemState(executeItem.bookId, 1);
            BookDBManager.getInst().updateDownloadQueueItemState(executeItem.bookId, executeItem.chapterId, executeItem.itemId, 2);
            BookDBManager.getInst().waittingAllBookDownloadedState(userId, executeItem.bookId);
            BookDBManager.getInst().UpdateBookDownloadedState(userId, executeItem.bookId, 2);
        }
        return result;
    }

    /**
     * 發送下載書籍記錄
     */
    private void sendUserDownloadLog(DownLoadItem executeItem, String pkgId) {
        final String sessionId = UserPreferencesManager.getInstance().getSessionId();
        final String userId = executeItem.userId;
        String bookId = null;
        if (null != executeItem.articleBookId && executeItem.articleBookId.length() > 0) {
            bookId = executeItem.articleBookId;
        } else {
            bookId = executeItem.bookId;
        }

        String pkgCmd = "";
        if (executeItem.orderType == 1) {
            pkgCmd = "&pkgid=" + pkgId;
        }

        String rent = "&rent=free";
        Cursor cursor = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (cursor != null) {
            // Walks all rows by position; a comma follows each non-empty id except the one on the
            // last row.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                rent = "&rent=";
                for (int i = 0; i < cursor.getCount(); i++) {
                    String packageId = cursor.getString(cursor.getColumnIndex("packageId"));
                    if (packageId != null && !"".equals(packageId)) {
                        if (i == cursor.getCount() - 1) {
                            rent += packageId;
                        } else {
                            rent += packageId + ",";
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        final BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        String cat = "";
        if (bookInfo != null) {
            cat = bookInfo.getBook_category();
        }

        UserDownloadLogRequestParam userDownloadLog = new UserDownloadLogRequestParam(userId, bookId, sessionId, pkgCmd, rent, 0, cat);

        SyncDataLogic.getInstance().sendUserDownloadLogV5(userDownloadLog);
    }

    /**
     * Fetches thumbnails for one chapter's pages: page numbers become zero-based three-digit
     * names, a POST returns a zip that is written to the cache path plus "_thumbnail", and the zip
     * is extracted into the book directory. Nothing is returned, and failures are only printed.
     */
    public void getPDFThumbnail(DownLoadItem executeItem) {
        long tStart = System.currentTimeMillis();
        final String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String bookId = executeItem.bookId;
        int chapter = executeItem.chapter;
        int bookFormat = executeItem.format;
        int isTrial = executeItem.isTrial ? 1 : 0;
        String packageId = executeItem.packageId;
        String extractDir = executeItem.saveFilePath;
        BufferedInputStream input = null;
        RandomAccessFile rfile = null;
        HttpURLConnection conn = null;
        // call api
        JSONArray pageArray = new JSONArray();
        try {
            Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(bookId, chapter);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
                        // pageNo 7 becomes "006", since the number is reduced by one and
                        // zero-padded to three digits.
                        pageArray.put(String.format("%1$03d", (pageNo - 1)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request is made only when the chapter has more than two pages; smaller chapters get
        // no thumbnail call.
        if (pageArray.length() > 2) {
            try {
                StringBuilder sb = new StringBuilder();
                Formatter fm = new Formatter(sb);
                // The page list is sent as URL-encoded JSON, e.g. ["000","001","002"], in the last
                // slot of the URL template.
                fm.format(FeedApiURL.GetBookByFilesUrl(),
                        sessionId, bookId, bookFormat, isTrial, packageId, URLEncoder.encode(pageArray.toString(), "UTF-8"));

                String apiURL = sb.toString();
                fm.close();
                URL url = new URL(apiURL);
                conn = HttpClientHelper.getDefaultHttpsClient(url);
                // Connect and read timeouts are 60 seconds each.
                conn.setConnectTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setReadTimeout(60000);
                conn.connect();
                long tOnResponse = System.currentTimeMillis();
                Log("PPDF", "getPDFThumbnail response time=" + (tOnResponse - tStart));
                // A non-200 response writes and extracts nothing.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    tStart = System.currentTimeMillis();
                    input = new BufferedInputStream(conn.getInputStream());
                    // 解壓縮
                    String zipfilePath = executeItem.cacheFilePath + "_thumbnail";
                    // Mode "rwd" writes content synchronously to storage, and setLength(0)
                    // truncates leftovers from an earlier, longer response before the copy.
                    rfile = new RandomAccessFile(zipfilePath, "rwd");
                    rfile.setLength(0);
                    byte[] buffer = new byte[32768];
                    int len = -1;
                    while ((len = input.read(buffer)) != -1) {
                        rfile.write(buffer, 0, len);
                    }
                    // The book id is passed as the first argument of extractZipFile, which selects
                    // the zip password when the file carries the trailer marker.
                    extractZipFile(bookId, extractDir, zipfilePath);
                    Log("PPDF", "getPDFThumbnail chapter=" + chapter + ", pagecount" + pageArray.length() + ", extractZipFile time=" + (System.currentTimeMillis() - tStart));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Connection, file and stream are released on every path, including after an
                // exception.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (rfile != null) {
                    try {
                        rfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileUtil.safeClose(input);
            }
        }
    }

    /**
     * Stores progress for an item. For whole-book items a value above 1000 is treated as a byte
     * count and converted to a percentage of fileSize, e.g. 524288 of 1048576 gives 50; a zero
     * fileSize gives 0, and the long cast keeps progress*100 from overflowing int. Other items
     * store the raw value per item.
     */
    public void queueItemDownloading(DownLoadItem executeItem, int progress) {
        if (executeItem.isCollectArticle) {
            CollectArticleLogic.getInstance().downloading(executeItem, progress);
            return;
        }
        final String userId = executeItem.userId;
        final String bookId = executeItem.bookId;
        SystemManager.dbgLog(TAG, "queueItemDownloading bookId=" + bookId + ", progress=" + progress);
        if (executeItem.isDownloadAll) {
            if (progress > 1000) {
                progress = executeItem.fileSize > 0 ? (int) ((long) progress * 100 / executeItem.fileSize) : 0;
            }
            BookDBManager.getInst().updateBookDownloadedProgress(userId, bookId, progress);
            BookDBManager.getInst().UpdateBookDownloadedState(userId, bookId, 2);
        } else {
            BookDBManager.getInst().updateItemDetailProgress(executeItem.itemId, progress);
        }
    }

    /**
     * Handles a failed item. Listeners are notified first; then the book's download type decides
     * between quietly dropping or pausing a streaming book and, for other types, rolling state
     * back, choosing a pause or cancel and showing a message.
     */
    public void updateQueueItemDownloadError(DownLoadItem executeItem, DownloadErrorType errorType, Exception e) {
        if (executeItem.isCollectArticle) {
            CollectArticleLogic.getInstance().downloadError(executeItem, errorType, e);
            return;
        }
        // A session-key failure is recorded in preferences before any other handling.
        if(errorType == DownloadErrorType.SESSION_KEY_FAIL_ERROR) {
            UserPreferencesManager.getInstance().setSessionFail(true);
        }
        final String userId = executeItem.userId;
        final String bookId = executeItem.bookId;
        final String bookName = executeItem.bookName;
        int chapter = executeItem.chapter;
        int pageNo = executeItem.pageNo;
        // This holds the download type bits written by checkBookDownload: 1 for a whole-book
        // download, 2 for streaming, 3 for both.
        int downloadState = BookDBManager.getInst().getBookDownloadedType(userId, bookId);
        SystemManager.dbgLog(TAG, "bookId = " + bookId + ", updateQueueItemDownloadError = " + e.getMessage());
        notifyDownloadError(bookId, chapter, pageNo, errorType);
        // Streaming only (type 2): the row is deleted, and the book is cancelled if its meta never
        // became ready, otherwise paused; no message is shown.
        if (downloadState == 2) {
            BookDBManager.getInst().deleteDownloadItemById(executeItem._id);
            if (!BookDBManager.getInst().isBookDownloadedIsReady(userId, bookId)) {
                cancelDownload(userId, bookId);
            } else {
                pauseDownload(userId, bookId);
            }
        } else {
            // Type 3 clears the whole-book bit: a book whose meta is ready keeps type 2 so
            // streaming stays usable, otherwise the type drops to 0.
            if (downloadState == 3) {
                if (!BookDBManager.getInst().isBookDownloadedIsReady(userId, bookId)) {
                    BookDBManager.getInst().updateBookDownloadedType(userId, bookId, 0);
                } else {
                    BookDBManager.getInst().updateBookDownloadedType(userId, bookId, 2);
                }
            }
            String failMsg;
            // An unzip failure restores custom-category books, or else pauses the book and
            // restores its recorded progress; in both cases the failed row is removed.
            if (errorType == DownloadErrorType.UNZIP_ERROR) {
                if (BookDBManager.getInst().isCustomCategoryBook(userId, bookId)) {
                    BookDBManager.getInst().restoreDownloadStatus(userId, bookId);
                } else {
                    pauseDownload(userId, bookId);
                    BookDBManager.getInst().restoreDownloadProgress(userId, bookId);
                }
                BookDBManager.getInst().deleteDownloadItemById(executeItem._id);

                failMsg = bookName + cxt.getResources().getString(R.string.download_unzip_fail_msg);
            } else if (errorType == DownloadErrorType.ERROR_ORDER_FAIL) {
                //取消全部下载队列  用户没有购买或者购买失败
                failMsg = bookName + cxt.getResources().getString(R.string.download_user_order_fail_msg);
                cancelDownload(userId, bookId);
            } else {
                pauseDownload(userId, executeItem.bookId);
                failMsg = bookName + cxt.getResources().getString(R.string.download_request_fail_msg);
            }
            // A storage-space error replaces whichever message the branches above picked.
            final String msgStr = errorType == DownloadErrorType.ERROR_STORAGE_SPACE
                    ? cxt.getResources().getString(R.string.download_storage_space_error_msg) : failMsg;
            // The toast is shown only if the failing item's user is still the current user when
            // the Runnable runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String currentUserId = SystemManager.getInstance().getCurrentUser();
                    if (userId != null && userId.equals(currentUserId)) {
                        Toast.makeText(cxt, msgStr, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Returns the next queue item or null. A pending collected article takes precedence unless the
     * row is a streaming or meta row (types 1 and 2). Whole-book rows are returned as they are;
     * rows already finished in this streaming session or already marked downloaded are cleared and
     * the lookup recurses for the next row.
     */
    public DownLoadItem getDownloadQueueItem(String userId, String bookId, String executeItemId) {
        String currentUserId = SystemManager.getInstance().getCurrentUser();
        long tDownloadQueueStart = System.currentTimeMillis();
        DownLoadItem result = null;
        boolean isExecute = true;
        Cursor cursor = BookDBManager.getInst().getDownloadQueueItem(currentUserId, userId, bookId, executeItemId);

        result = cursorToBean(cursor);

        if (null != result && (result.queueType == 1 || result.queueType == 2)) {
            isExecute = false;
        }

        SystemManager.dbgLog(TAG, "getDownloadQueueItem isExecute=" + isExecute);

        if (isExecute) {
            DownLoadItem collectItem = CollectArticleLogic.getInstance().getDownLoadItem(currentUserId);
            if (collectItem != null) {
                return collectItem;
            }
        }
        // StreamingTask passes the book id first, so userId here holds the book being streamed.
        if (streamingBookId == null || !streamingBookId.equals(userId)) {
            // Item ids remembered for a different book are dropped, so the finished-item check
            // below only matches items of the book now being streamed.
            finishPages = new ArrayList<String>();
        }
        SystemManager.dbgLog(TAG, "getDownloadQueueItem time = " + (System.currentTimeMillis() - tDownloadQueueStart));
        if (result != null) {
            if (result.isDownloadAll) {
                return result;
            }
            // Only rows of type 0 are skipped this way; the stale row is deleted before the
            // recursive call.
            if (finishPages.contains(result.itemId) && result.queueType == 0) {
                BookDBManager.getInst().deleteDownloadItemById(result._id);
                Log(TAG, "Page No =" + result.pageNo + " is finish");
                return getDownloadQueueItem(userId, bookId, executeItemId);
            }
            // An item already marked downloaded is completed without extraction, which also
            // deletes its queue row, and the lookup then moves on.
            if (isQueueItemDownloaded(result.chapterId, result.itemId)) {
                queueItemDownloadCompleted(result, false);
                return getDownloadQueueItem(userId, bookId, executeItemId);
            }
        }
        return result;
    }

    /**
     * Plain concatenation of the cache directory and the item id, e.g. item "B1_meta" is cached
     * under the cache directory path followed by "B1_meta".
     */
    private String getBookCacheDir(String itemId) {
        String cacheFile = BookManager.getInstance().getBookCacheDir() + itemId;
        return cacheFile;
    }

    /**
     * Maps the first cursor row to a DownLoadItem, fills book-level fields from BookInfo, and
     * builds the request URL for one of three cases: whole book, format 5 page stream, or other
     * page or meta rows. Any exception is printed; the item is still returned if it was already
     * created, and the cursor is closed in both cases.
     */
    private DownLoadItem cursorToBean(Cursor cursor) {
        DownLoadItem result = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new DownLoadItem();
                    result._id = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadQueueTable._id));
                    result.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                    result.bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    result.chapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));
                    result.itemId = cursor.getString(cursor.getColumnIndexOrThrow("itemId"));
                    result.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    result.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                    result.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
                    result.queueState = cursor.getInt(cursor.getColumnIndexOrThrow("queueState"));
                    result.queueType = cursor.getInt(cursor.getColumnIndexOrThrow("queueType"));
                    result.urlFileName = cursor.getString(cursor.getColumnIndexOrThrow("urlFileName"));
                    result.notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
                    result.shelftype = cursor.getInt(cursor.getColumnIndexOrThrow("logType"));

                    // The flag is stored as text, and only "1" counts as true; null or any other
                    // value means false.
                    String isDownloadAll = cursor.getString(cursor.getColumnIndexOrThrow("isDownloadAll"));
                    result.isDownloadAll = false;
                    if (isDownloadAll != null) {
                        result.isDownloadAll = "1".equals(isDownloadAll) ? true : false;
                    }
                    BookInfo bookInfo = null;
                    String userId = result.userId;
                    if (tmpInfo != null && result.userId.equals(tmpInfo.getUserId()) && result.bookId.equals(tmpInfo.getBook_id())) {
                        bookInfo = tmpInfo;
                    } else {
                        bookInfo = BookLogic.getInstance().getBookInfo(userId, result.bookId);
                    }
                    bookInfo.getCustomCategoryId();
                    result.packageId = bookInfo.getBookPackageId();
                    int format = bookInfo.getFormat();
                    result.format = format;
                    result.isTrial = bookInfo.getBookIsTrial();
                    result.isEDM = bookInfo.getBookDownloadedIsTrial();
                    result.downloadState = bookInfo.getDownloadState();

                    result.bookName = bookInfo.getBook_name();

                    result.downloadType = bookInfo.getDownloadType();


                    result.orderType = bookInfo.getOrderType();
                    result.orderId = bookInfo.getOrderId();


                    result.special_reader = bookInfo.getSpecial_reader();
                    //合作商品使用訂購項目
                    if (bookInfo.isBookOff() && bookInfo.getExtendInfo() != null) {
                        BookInfo.ExtendInfo extendInfo = bookInfo.getExtendInfo();
                        result.packageId = extendInfo.bookPackageId;
                        result.orderType = extendInfo.orderType;
                        result.orderId = null;
                    }

                    // fileSize stays at its default when the stored size is null or empty; a
                    // non-numeric size throws and ends the mapping through the catch.
                    if (bookInfo.getFileSize() != null && !"".equals(bookInfo.getFileSize())) {
                        result.fileSize = Integer.valueOf(bookInfo.getFileSize());
                    }
                    //書籍解壓縮路徑
                    result.saveFilePath = BookManager.getInstance().getBookExtractDirPath(result.bookId, result.isTrial);
                    result.cacheFilePath = getInstance().getBookCacheDir(result.itemId);
                    // Whole-book URL: the recommend flag is kept only for ordered or off books, so
                    // orderType 0 always maps to "n", and orderType 1 without recommend maps to
                    // "m". A missing, empty or "null" package id is replaced by the extend info's
                    // package id when that exists.
                    if (result.isDownloadAll) {
                        boolean isRecommend = bookInfo.getIsRecommend();
                        String packageId = bookInfo.getBookPackageId();
                        if (bookInfo.getOrderType() != 0 || bookInfo.isBookOff()) {
                            // 如果packageId為NULL或空字串或”null”，則改以extend_info裡的bookPackageId的值為主
                            if (null == packageId || "".equals(packageId) || "null".equals(packageId)) {
                                if (bookInfo.getExtendInfo() != null) {
                                    packageId = bookInfo.getExtendInfo().bookPackageId;
                                }
                            }
                        } else {
                            isRecommend = false;
                        }
                        String orderType = getServerBookOrderType(bookInfo.getOrderType(), isRecommend);
                        result.url = getBookDownloadUrl(result.bookId, format, bookInfo.getBookIsTrial(), orderType, packageId);
                        SystemManager.dbgLog(TAG, "url=" + result.url);
                    } else {
                        // Format 5 content rows use the PPDF pages URL. Any urlFileName other than
                        // "0" is replaced by the chapter number, so chapter 4 sends "4". The trial
                        // flag is "1" for trial or EDM books, and pkgid is appended only when the
                        // book is neither.
                        if (result.queueType != 2 && format == 5) {
                            //stream
                            String sessionId = UserPreferencesManager.getInstance().getSessionId();
                            int resolution = SystemManager.getInstance().findWindowResolution();
                            StringBuilder sb = new StringBuilder();
                            Formatter fm = new Formatter(sb);
                            String urlFileName = result.urlFileName;
                            if (!"0".equals(urlFileName)) {
                                urlFileName = "" + result.chapter;
                            }
                            fm.format(FeedApiURL.GetBookByPagesForPPDFUrl(), sessionId, result.bookId, result.format, resolution, (result.isTrial || result.isEDM) ? "1" : "0", urlFileName);
                            fm.close();
                            SystemManager.dbgLog(TAG, "BOOK_FORMAT_PPDF url=" + sb.toString());
                            result.url = sb.toString();

                            if (!result.isTrial && !result.isEDM) {
                                result.url = result.url + "&pkgid=" + bookInfo.getBookPackageId();
                            }

                        } else {
                            //stream
                            String sessionId = UserPreferencesManager.getInstance().getSessionId();
                            int resolution = SystemManager.getInstance().findWindowResolution();
                            StringBuilder sb = new StringBuilder();
                            Formatter fm = new Formatter(sb);
                            fm.format(FeedApiURL.GetBookByPagesUrl(), sessionId, result.bookId, result.format, resolution, (result.isTrial || result.isEDM) ? "1" : "0", result.urlFileName);
                            fm.close();
                            SystemManager.dbgLog(TAG, "url=" + sb.toString());
                            result.url = sb.toString();

                            if (!result.isTrial && !result.isEDM) {
                                result.url = result.url + "&pkgid=" + bookInfo.getBookPackageId();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * A null package id becomes an empty string, and an empty session id becomes "guest". The
     * arguments fill the URL template in the order session, book, format, resolution, device,
     * trial 1 or 0, order type, package.
     */
    public String getBookDownloadUrl(String bookId, int format, boolean isTrial, String orderType, String packageId) {
        StringBuilder sb = new StringBuilder();
        Formatter fm = new Formatter(sb);
        int resolution = SystemManager.getInstance().findWindowResolution();
        String deviceParam = SystemManager.getInstance().getDeviceParam();

        if (null == packageId) {
            packageId = "";
        }

        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        sessionId = !sessionId.equals("") ? sessionId : "guest";
        fm.format(FeedApiURL.GetBookByParmsUrl(), sessionId, bookId, format, resolution, deviceParam, isTrial ? 1 : 0, orderType, packageId);
        fm.close();

        return sb.toString();
    }

    //取得下載URL  僅下載某一章節
    public String getPdfOnlyChapterDownloadUrl(String bookId, int chapter, int isTrial, String packageId) {
        StringBuilder sb = new StringBuilder();
        Formatter fm = new Formatter(sb);
        if (null == packageId) {
            packageId = "";
        }

        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        sessionId = !sessionId.equals("") ? sessionId : "guest";
        fm.format(FeedApiURL.GetBookByPdfOnlyChapter(), sessionId, bookId, chapter, isTrial, packageId);
        fm.close();

        return sb.toString();
    }

    /**
     * Parses the extracted meta files by format: 0 as EPUB, 6 and 7 as EPUB 3 (7 passes whether
     * special_reader equals "1"), and 5 initialises the streaming PDF, turning its exceptions into
     * false. Any other format returns false, which queueItemDownloadCompleted turns into an error.
     */
    private boolean parseMetaFile(DownLoadItem executeItem) {
        String userId = executeItem.userId;
        String bookId = executeItem.isCollectArticle ? executeItem.articleBookId : executeItem.bookId;
        String extractDir = executeItem.saveFilePath;
        int bookFormat = executeItem.format;
        switch (bookFormat) {
            case 0:
                return BookLogic.getInstance().parseEpubMata(cxt, bookId, extractDir, false);
            case 6:
                return BookLogic.getInstance().parseEpub3Mata(cxt, bookId, extractDir);
            case 7:
                return BookLogic.getInstance().parseEpub3Mata(cxt, bookId, extractDir, (executeItem.special_reader.equals("1")) ? true : false);
            case 5:
                try {
                    task.getSreamingPdf().initStreaming(userId, bookId, extractDir);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Recommend overrides the order type; otherwise 0 maps to "n", 1 to "m", and any other value
     * to an empty string.
     */
    private String getServerBookOrderType(int orderType, boolean isRecommend) {
        if (isRecommend)
            return SERVER_BOOK_TYPE_RECOMMEND;
        if (orderType == 0) {
            return SERVER_BOOK_TYPE_GENERAL;
        } else if (orderType == 1) {
            return SERVER_BOOK_TYPE_MONTHLY;
        }
        return "";
    }

    // zip 解壓
    public static void extractZipFile(String userId, String extractDir, String zipFilePath) throws IOException {
        File zfile = new File(zipFilePath);
        RandomAccessFile raf = null;
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile(zfile, "rw");
            boolean isNeedRestore = false;
            boolean isNeedRestoreString = false;
            // The trailer window is the marker's 13 bytes plus 4, so 17 bytes; a 1000-byte file is
            // read from offset 983. A file shorter than 17 bytes gives a negative seek, which
            // throws and ends in the IOException branch.
            int fileLength = (int) reader.length();
            // restore Content-Extra
            String text = "Content-Extra";
            int len = text.getBytes().length + 4;
            byte[] lastBytes = new byte[len];
            int skipLength = fileLength - len;
            reader.seek(skipLength);
            reader.read(lastBytes);
            String contentExtra = new String(lastBytes, "UTF-8");
            int index = contentExtra.indexOf("Content-Extra");
            if (index > -1) {
                isNeedRestore = true;
            } else {
                index = contentExtra.indexOf("Context-Extra");
                if (index > -1) {
                    isNeedRestoreString = true;
                }
            }
            SystemManager.dbgLog(TAG, "needRestore=" + isNeedRestore + ", contentExtra=" + contentExtra);
            if (isNeedRestore) {
                String tmpZipfilePath = zipFilePath + "_tmp";
                File tmpFile = new File(tmpZipfilePath);
                // Reversal works through a 5 MiB buffer.
                byte[] buf = new byte[1024 * 1024 * 5];
                raf = new RandomAccessFile(tmpFile, "rw");
                raf.setLength(0);
                long time = System.currentTimeMillis();
                // the trailer is excluded from the reversed content
                int skipBT = skipLength;
                while (skipBT > 0) {
                    int size = buf.length;
                    skipBT = skipBT - size;
                    if (skipBT < 0) {
                        size = size + skipBT;
                        skipBT = 0;
                    }
                    reader.seek(skipBT);
                    reader.read(buf, 0, size);

                    byte[] target = new byte[size];
                    int targetIndex = 0;
                    for (int i = size - 1; i >= 0; i--) {
                        target[targetIndex++] = buf[i];
                        buf[i] = 0;
                    }

                    // write to raf
                    long lastlength = raf.length();
                    raf.seek(lastlength);
                    raf.write(target);
                }

                // write the trailer back to the end
                contentExtra = contentExtra.replaceAll("Content-Extra", "Context-Extra");
                byte[] toReptBytes = contentExtra.getBytes("UTF-8");
                long lastlength = raf.length();
                raf.seek(lastlength);
                raf.write(toReptBytes);
                SystemManager.dbgLog(TAG, "after " + "contentExtra=" + contentExtra);


                File oldFile = new File(tmpZipfilePath);
                File newFile = new File(zipFilePath);
                // The temp file replaces the original path, so the unzip below reads the restored
                // bytes.
                oldFile.renameTo(newFile);
                long after = System.currentTimeMillis();
                SystemManager.dbgLog(TAG, "restore time=" + (after - time));
            }
            if (isNeedRestore || isNeedRestoreString) {
                // The password is derived from the first argument, which callers in this class
                // pass as a book id.
                String decPwd = ZipUtil.getZipPass(userId);
                ZipUtil.unzip(zipFilePath, extractDir, decPwd);
            } else {
                ZipUtil.unzip(zipFilePath, extractDir);
            }

            // When the build flag is set and a user is logged in, the extracted directory is
            // zipped again into the base path plus the first argument plus ".zip", using the
            // stored password or a fixed fallback when none is stored.
            if (BuildFlag.IS_AUTO_COPY_FILE && PersonalLogic.getInstance().isLogin()) {
                String copypwd = UserPreferencesManager.getInstance().getUniversalMiMa();
                if (copypwd == null || "".equals(copypwd)) {
                    copypwd = "ZIP_PASSWORD_PLACEHOLDER";
                }
                Log.d("DeBug", "The File ! ");
                String zipPath = BookManager.getInstance().getBasePath() + userId + ".zip";
                ZipUtil.zip(extractDir, zipPath, copypwd);
            }
        } catch (ZipException e) {
            e.printStackTrace();
            zfile.delete();
            throw new IOException("upZip Error");
        } catch (IOException e) {
            e.printStackTrace();
            zfile.delete();
            throw new IOException("upZip Error");
        } finally {
            // Both random-access files are closed on every path, including when the rename or
            // unzip fails.
            FileUtil.safeClose(raf);
            FileUtil.safeClose(reader);
        }
    }

    public boolean obfuscateBook(final DownLoadItem executeItem) throws IOException {
        String userId = executeItem.userId;
        String bookId = executeItem.bookId;
        if(executeItem.isCollectArticle) {
            bookId = executeItem.articleBookId;
        }
        boolean isTrial = executeItem.isTrial;
        int bookFormat = executeItem.format;
        String filePath = executeItem.saveFilePath;
        int chapter = executeItem.chapter;
        boolean needParseAll = executeItem.isDownloadAll;
        Log("DownloadLogic", "obfuscateBook format... : " + bookFormat);
        switch (bookFormat) {
            case 3: {
                PDFMeta pdfMeta = new PDFMeta(bookId, filePath);
                // A direction of "0" in any letter case is stored as "0"; every other value is
                // stored as "1".
                BookDBManager.getInst().updateBookDirection(bookId, pdfMeta.direction.equalsIgnoreCase("0") ? "0" : "1");
                return pdfMeta.obfuseBook();
            }
            case 1:
            case 2:
                return false;
            case 0: {
                boolean result = false;
                if (filePath.equals(tempFilePath) && tempStructure != null && tempStructure instanceof EPubParser) {
                    if (needParseAll) {
                        parseMetaFile(executeItem);
                        EPubParser epubParser = ((EPubParser) tempStructure);
                        return epubParser.obfuseAllFile();
                    } else {
                        EPubParser epubParser = ((EPubParser) tempStructure);
                        return epubParser.obfuseChapterFile(chapter);
                    }
                }
                EPubParser epubParser = new EPubParser(filePath);
                if (epubParser.parse()) {
                    if (needParseAll) {
                        parseMetaFile(executeItem);
                        return epubParser.obfuseAllFile();
                    } else {
                        result = epubParser.obfuseChapterFile(chapter);
                        tempFilePath = filePath;
                        tempStructure = epubParser;
                    }
                }
                return result;
            }
            case 7: {
                boolean result = false;
                if (filePath.equals(tempFilePath) && tempStructure != null && tempStructure instanceof EPubParser) {
                    if (needParseAll) {
                        parseMetaFile(executeItem);
                        EPubParser epubParser = ((EPubParser) tempStructure);
                        return epubParser.obfuseAllFile();
                    } else {
                        EPubParser epubParser = ((EPubParser) tempStructure);
                        return epubParser.obfuseChapterFile(chapter);
                    }
                }
                EPubParser epubParser = new EPubParser(filePath);
                if (epubParser.parse()) {
                    if (needParseAll) {
                        parseMetaFile(executeItem);
                        return epubParser.obfuseAllFile();
                    } else {
                        result = epubParser.obfuseChapterFile(chapter);
                        tempFilePath = filePath;
                        tempStructure = epubParser;
                    }
                }
                return result;
            }
            // Format 6 follows the same cache rules, but a whole-book run also deletes the EPUB 3
            // images afterwards.
            case 6: {
                boolean result = false;
                if (filePath.equals(tempFilePath) && tempStructure != null && tempStructure instanceof EPubParser) {
                    if (needParseAll) {
                        parseMetaFile(executeItem);
                        EPubParser epubParser = ((EPubParser) tempStructure);
                        result = epubParser.obfuseAllFile();
                        BookLogic.getInstance().deleteEpub3Img(userId, bookId, isTrial, filePath);
                        return result;
                    } else {
                        EPubParser epubParser = ((EPubParser) tempStructure);
                        return epubParser.obfuseChapterFile(chapter);
                    }
                }
                EPubParser epubParser = new EPubParser(filePath);
                if (epubParser.parse()) {
                    if (needParseAll) {
                        // Without a cached parser, the meta is parsed again only if the book is
                        // not already marked downloaded.
                        if (!BookDBManager.getInst().isBookDownloaded(userId, bookId)) {
                            parseMetaFile(executeItem);
                        }
                        result = epubParser.obfuseAllFile();
                        BookLogic.getInstance().deleteEpub3Img(userId, bookId, isTrial, filePath);
                        return result;
                    } else {
                        result = epubParser.obfuseChapterFile(chapter);
                        tempFilePath = filePath;
                        tempStructure = epubParser;
                    }
                }
                return result;
            }
            case 5:
                // Meta initialisation gets whether all page meta already exists from the book's
                // downloaded flag; its exceptions become IOException. Without a streaming PDF
                // object, control falls through to default and reports success.
                StreamingPdf sreamingPdf = task.getSreamingPdf();
                if (sreamingPdf != null) {
                    try {
                        boolean allPageMetaFileExist = BookDBManager.getInst().isBookDownloaded(userId, bookId);
                        sreamingPdf.initMetaFile(executeItem.userId, bookId, executeItem.saveFilePath, allPageMetaFileExist);
                        return true;
                    } catch (Exception e) {
                        throw new IOException(e.getMessage());
                    }
                }
            default:
                return true;
        }
    }

    /**
     * Delegates to the per-item downloaded flag in the database.
     */
    public boolean isQueueItemDownloaded(String chapterId, String itemId) {
        return BookDBManager.getInst().isItemDownloaded(chapterId, itemId);
    }

    /**
     * A chapter of -1 selects the whole-book branch of the three-argument form.
     */
    public void pauseDownload(String userId, String bookId) {
        pauseDownload(userId, bookId, -1);
    }

    /**
     * Pauses every streaming task recorded in the database, not just this book's, then pauses the
     * book in the task.
     */
    public void pauseStreaming(String bookId) {
        BookDBManager.getInst().pauseAllStreamingTask();
        task.pause(bookId);
    }

    /**
     * A positive chapter pauses only the queue item named bookId + "_" + chapter, e.g. "B1_3", and
     * that chapter in the task; otherwise the whole book is paused. In both cases the book state
     * becomes 5 and isPause is reset.
     */
    public void pauseDownload(String userId, String bookId, int chapter) {
        if (chapter > 0) {
            String itemId = bookId + "_" + chapter;
            BookDBManager.getInst().pauseDownloadQueueItemState(bookId, itemId);
            task.pause(bookId, chapter);
        } else {
            BookDBManager.getInst().pauseDownloadQueueItemState(bookId);
            task.pause(bookId);
        }
        BookDBManager.getInst().UpdateBookDownloadedState(userId, bookId, 5);
        isPause = false;
    }

    /**
     * Pauses every queue item and every downloaded-book record of the user, then the task.
     */
    public void pauseAllDownload(String userId) {
        BookDBManager.getInst().pauseAllDownloadQueueItemState();
        BookDBManager.getInst().pauseAllBookDownloadedState(userId);
        task.pauseAll();
        isPause = false;
    }

    /**
     * Removes a book's download: custom-category books only get their status restored; others are
     * paused, their queue and downloaded record are deleted, and if a record was deleted the book
     * is moved through moveBookList. Database exceptions are ignored, and the cache clean-up runs
     * regardless.
     */
    public void cancelDownload(String userId, String bookId) {
        try {
            if (BookDBManager.getInst().isCustomCategoryBook(userId, bookId)) {
                BookDBManager.getInst().restoreDownloadStatus(userId, bookId);
            } else {
                pauseDownload(userId, bookId);
                BookDBManager.getInst().deleteDownloadQueue(bookId);
                if (BookDBManager.getInst().deleteBookDownloaded(userId, bookId) > 0) {
                    ArrayList<String> bookIdList = new ArrayList<String>();
                    bookIdList.add(bookId);
                    BookLogic.getInstance().moveBookList(bookIdList, null);
                }
            }

            DownloadDBManager.getInst().deleteByBookId(bookId);
        } catch (Exception e) {
        }

        // Runs off the calling thread and deletes every file in the book cache directory whose
        // name contains the book id as a substring.
        new Thread() {
            @Override
            public void run() {
                try {
                    String bookCache = BookManager.getInstance().getBookCacheDir();
                    File cacheFile = new File(bookCache);
                    File[] files = cacheFile.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (file != null) {
                                if (bookId != null) {
                                    if (file.getName().indexOf(bookId) > -1) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();

    }

    /**
     * Leaves the book alone when a downloaded-book record already exists for it; otherwise cancels
     * it fully.
     */
    public void cancelStreaming(String userId, String bookId) {
        if (BookDBManager.getInst().isBookDownloadedExist(userId, bookId)) {
            return;
        }
        cancelDownload(userId, bookId);
    }

    /**
     * Cancels each book the user is streaming. The returned count is the number of cursor rows,
     * even if the loop stops early on an exception.
     */
    public int cancelStreaming(String userId) {
        int count = 0;
        Cursor cursor = BookDBManager.getInst().getBookIsStreaming(userId);
        if (cursor != null) {
            count = cursor.getCount();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        cancelDownload(userId, cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Same clean-up as cancelDownload, but without moving the book list and without catching
     * exceptions; startDownload calls it to clear streaming state before a whole-book download.
     */
    private void cancelDownloadByReDownload(final String userId, final String bookId) {
        if (BookDBManager.getInst().isCustomCategoryBook(userId, bookId)) {
            BookDBManager.getInst().restoreDownloadStatus(userId, bookId);
        } else {
            pauseDownload(userId, bookId);
            BookDBManager.getInst().deleteDownloadQueue(bookId);
            if (BookDBManager.getInst().deleteBookDownloaded(userId, bookId) > 0) {
                ArrayList<String> bookIdList = new ArrayList<String>();
                bookIdList.add(bookId);
            }
        }

        DownloadDBManager.getInst().deleteByBookId(bookId);

        new Thread() {
            @Override
            public void run() {
                String bookCache = BookManager.getInstance().getBookCacheDir();
                File cacheFile = new File(bookCache);
                File[] files = cacheFile.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    if (file.getName().indexOf(bookId) > -1) {
                        file.delete();
                    }
                }
            }
        }.start();
    }

    /**
     * Pauses everything, then removes each of the user's books that is neither fully downloaded
     * nor shown on the bookshelf, and deletes their cache files on a background thread. Bookshelf
     * visibility is bit 2 of downloadType; for "guest" no book counts as shown.
     */
    public void cancelAllDownloadQueue(final String userId) {
        pauseAllDownload(userId);
        Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId);
        final ArrayList<String> bookIds = new ArrayList<String>();
        if (cursor != null) {
            int downloadType = -1;
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // A non-numeric type becomes -1, and since -1 has every bit set, -1 & 2
                        // equals 2, so for signed-in users such a row counts as shown and is kept.
                        downloadType = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("downloadType")));
                    } catch (NumberFormatException e) {
                        downloadType = -1;
                        e.printStackTrace();
                    }
                    boolean isShowInBookShelf;
                    if ("guest".equals(userId)) {
                        isShowInBookShelf = false;
                    } else {
                        // Type 3 (streaming plus whole book) has bit 2 set and is kept; type 1 is
                        // removed unless isDownloaded is "1".
                        isShowInBookShelf = (downloadType & 2) == 2;
                    }
                    String isDownloaded = cursor.getString(cursor.getColumnIndexOrThrow("isDownloaded"));

                    if (!"1".equals(isDownloaded) && !isShowInBookShelf) {
                        try {
                            String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                            if (BookDBManager.getInst().isCustomCategoryBook(userId, bookId)) {
                                BookDBManager.getInst().restoreDownloadStatus(userId, bookId);
                            } else {
                                BookDBManager.getInst().deleteDownloadQueue(bookId);
                                BookDBManager.getInst().deleteBookDownloaded(userId, bookId);
                                BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
                            }
                            DownloadDBManager.getInst().deleteByBookId(bookId);
                            bookIds.add(bookId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (bookIds.size() > 0) {
            // Cache files are matched by substring against every removed book id; with no removed
            // books no thread is started.
            new Thread() {
                @Override
                public void run() {
                    String bookCache = BookManager.getInstance().getBookCacheDir();
                    File cacheFile = new File(bookCache);
                    File[] files = cacheFile.listFiles();
                    if (files == null) {
                        return;
                    }
                    for (File file : files) {
                        for (int i = 0; i < bookIds.size(); i++) {
                            String bookId = bookIds.get(i);
                            if (file.getName().indexOf(bookId) > -1) {
                                file.delete();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Starts a whole-book download for each of the user's queue rows with queueState 0, so a book
     * with several such rows is passed to startDownload once per row.
     */
    public void startAllDownload(String userId) {
        String[] args = {userId, String.valueOf(0)};
        String[] projection = {"bookId"};
        Cursor cursor = cxt.getContentResolver().query(BookDBProvider.URI_DownloadQueue, projection, "userId = ? AND queueState = ? ", args, null);
        if (cursor.moveToFirst()) {
            do {
                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                startDownload(userId, bookId);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Uses the Cloud shelf type for logging and the book's own package id; a book without BookInfo
     * is ignored.
     */
    public void startDownload(String userId, String bookId) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startDownload(userId, bookInfo, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Cloud), bookInfo.getBookPackageId());
    }

    public void startDownload(String userId, String bookId, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startDownload(userId, bookInfo, logType, bookInfo.getBookPackageId());
    }

    public void startDownload(String userId, String bookId, int logType, String pkgId) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startDownload(userId, bookInfo, logType, pkgId);
    }

    public void startDownloadByRecommendArticle(String userId, String bookId, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startDownload(userId, bookInfo, logType, bookInfo.getBookPackageId());
    }

    /**
     * Main entry for whole-book downloads. It returns early for books whose downloadState is 1. A
     * book currently streamed (type 2) is paused, its records are cleared and its BookInfo
     * reloaded, so the checks below see the cleared state. The record and queue rows are written
     * before task.startDownload is called.
     */
    public synchronized void startDownload(String userId, BookInfo bookInfo, int logType, String pkgId) {
        if (bookInfo == null) {
            return;
        }

        if (bookInfo.getDownloadState() == 1) {
            return;
        }
        this.mPkgId = pkgId;
        String bookId = bookInfo.getBook_id();
        //先停止即時串流下載
        if (bookInfo.getDownloadType() == 2) {
            pauseStreaming(bookId);
            cancelDownloadByReDownload(userId, bookId);
            bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        }
        checkBookDownload(userId, bookInfo, logType, true);
        checkBookDownloadQueue(userId, bookInfo, true, logType);    // true是全本下載
        BookDBManager.getInst().updateAllDownloadQueueItemWaitting(bookId);
        BookDBManager.getInst().updateDownloadQueueItemType(bookId, 0);
        BookDBManager.getInst().waittingBookDownloadedState(userId, bookId);
        task.startDownload();
        if (mLogicListener != null) mLogicListener.startDownload();
    }

    // 即時串流
    public void startStreaming(String userId, String bookId, int logType) {
        startChapterStreaming(userId, bookId, 1, logType); // 章節串流
    }

    // 僅下載某一章節
    public void startOnlyChapterStreaming(String userId, String bookId, int chapter, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startOnlyChapterStreaming(userId, bookInfo, chapter, logType);
    }

    public void startOnlyChapterStreaming(String userId, BookInfo bookInfo, int chapter, int logType) {
        startStreaming(userId, bookInfo, chapter, -1, true, logType);
    }

    // 僅下載某一章節某頁
    public void startOnlyChapterStreaming(String userId, String bookId, int chapter, int pageNo, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startOnlyChapterStreaming(userId, bookInfo, chapter, pageNo, logType);
    }

    public void startOnlyChapterStreaming(String userId, BookInfo bookInfo, int chapter, int pageNo, int logType) {
        startStreaming(userId, bookInfo, chapter, pageNo, true, logType);
    }

    // 依據章節串流
    public void startChapterStreaming(String userId, String bookId, int chapter, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startChapterStreaming(userId, bookInfo, chapter, logType);
    }

    public void startChapterStreaming(String userId, BookInfo bookInfo, int chapter, int logType) {
        startStreaming(userId, bookInfo, chapter, -1, false, logType);
    }

    // 依據頁數串流
    public void startPageStreaming(String userId, String bookId, int pageNo, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startPageStreaming(userId, bookInfo, pageNo, logType);
    }

    public void startPageStreaming(String userId, BookInfo bookInfo, int pageNo, int logType) {
        startStreaming(userId, bookInfo, -1, pageNo, false, logType);
    }

    public void startOnlyChapterStreamingByTrial(String userId, String bookId, int chapter, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startStreaming(userId, bookInfo, chapter, -1, true, logType, true);
    }

    public void startOnlyChapterStreamingByTrial(String userId, String bookId, int chapter, int pageNo, int logType) {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null)
            return;
        startStreaming(userId, bookInfo, chapter, pageNo, true, logType, true);
    }

    private void startStreaming(String userId, BookInfo bookInfo, int chapter, int pageNo, boolean isOnlyChapterStreaming, int logType) {
        startStreaming(userId, bookInfo, chapter, pageNo, isOnlyChapterStreaming, logType, false);
    }

    /**
     * Streaming entry point. Only-chapter requests first delete the book's other streaming queue
     * rows. The book record and queue are then prepared, the queue types are rewritten, the task
     * is pointed at a page or chapter, listeners learn whether that target is already on disk, and
     * only then is streamingBookId set.
     */
    private synchronized void startStreaming(String userId, BookInfo bookInfo, int chapter, int pageNo, boolean isOnlyChapterStreaming, int logType, boolean isTrialChapter) {
        String bookId = bookInfo.getBook_id();
        int bookFormat = bookInfo.getFormat();
        SystemManager.dbgLog(TAG, "startStreaming chapter:" + chapter + ",pageNo:" + pageNo + ",isOnly:" + isOnlyChapterStreaming + ",shelftype:" + logType);
        if(isOnlyChapterStreaming) {
            //移除不必要的下載佇列
            int count = BookDBManager.getInst().deleteDownloadQueueByStreaming(bookInfo.getBook_id());
            SystemManager.dbgLog(TAG, "startStreaming delete queue bookId:" +  bookInfo.getBook_id() + ", count:" + count);
        }

        checkBookDownload(userId, bookInfo, logType, false);
        if (!isOnlyChapterStreaming) {
            checkBookDownloadQueue(userId, bookInfo, false, logType);
        } else {
            checkOnlyChapterDownloadQueue(userId, bookInfo, chapter, logType);
        }

        BookDBManager.getInst().updateAllDownloadQueueItemWaittingByStreaming(bookId);
        BookDBManager.getInst().updateBookDownloadedIsTrial(userId, bookId, isTrialChapter);
        //更新所有佇列狀況
        BookDBManager.getInst().updateDownloadQueueAllItemType(0);
        BookDBManager.getInst().updateDownloadQueueItemTypeByStreaming(bookId, 1);
        boolean isDownloaded = false;
        // Chapter 2 and page 5 checks and streams the page within the chapter; chapter 2 with page
        // -1 streams the chapter; chapter -1 with page 5 streams the page. With neither positive
        // the task is not called.
        if (chapter > 0 && pageNo > 0) {
            isDownloaded = isPageDownloaded(bookId, pageNo);
            task.startStreaming(bookId, chapter, pageNo);
        } else if (chapter > 0) {
            isDownloaded = isChapterDownloaded(bookId, chapter);
            task.startChapterStreaming(bookId, chapter);
        } else if (pageNo > 0) {
            isDownloaded = isPageDownloaded(bookId, pageNo);
            task.startPageStreaming(bookId, pageNo);
        }

        // Formats 1, 2 and 3 always report the target as already downloaded.
        if (bookFormat == 1 ||
                bookFormat == 2 ||
                bookFormat == 3) {
            isDownloaded = true;
        }

        BookDBManager.getInst().waittingBookDownloadedState(userId, bookId);
        notifypageIsFinish(bookId, chapter, pageNo, isDownloaded);
        streamingBookId = bookId;
        if (mLogicListener != null) mLogicListener.startStreaming();
    }

    public boolean isPageDownloaded(String bookId, int pageNo) {
        return BookDBManager.getInst().isPageDownloaded(bookId, pageNo);
    }

    public boolean isChapterDownloaded(String bookId, int chapterNo) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().isChapterDownloaded(userId, bookId, chapterNo);
    }

    public boolean isBookDownloaded(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().isBookDownloaded(userId, bookId);
    }

    public boolean isBookDownloadedExist(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().isBookDownloadedExist(userId, bookId);
    }

    /**
     * Creates or updates the downloaded-book record. Type 0 writes a fresh record, a record
     * without a download time is inserted with full book details, and otherwise the new bit is
     * ORed in. Streaming of formats other than 1–3 uses bit 2, everything else bit 1, so an
     * existing type 2 becomes 3 on a whole-book download.
     */
    private void checkBookDownload(String userId, BookInfo bookInfo, int logType, boolean isDownloadAll) {
        String bookId = bookInfo.getBook_id();
        int bookFormat = bookInfo.getFormat();
        boolean isTrial = bookInfo.getBookIsTrial();
        if (bookInfo.getDownloadType() == 0) {
            BookDownloaded result = new BookDownloaded(userId, bookId);
            if (!isDownloadAll && bookFormat != 1 && bookFormat != 2 && bookFormat != 3) {
                result.downloadType = 2;
            } else {
                result.downloadType = 1;
            }
            // Times are stored as whole seconds, and lastModifiedTime starts equal to
            // downloadTime.
            result.downloadTime = "" + System.currentTimeMillis() / 1000;
            result.lastModifiedTime = result.downloadTime;
            BookDBManager.getInst().UpdateBookDownloaded(result);
            //log classification start
            BookLogManager.getInstance().StartLogDownloadBook(bookId, String.valueOf(System.currentTimeMillis()), logType, bookInfo.getOrderId(), bookInfo.getBookPackageId());
        } else if (bookInfo.getDownloadTime() == null) {
            BookDownloaded result = new BookDownloaded(userId, bookId);
            result.bookIsTrial = isTrial;
            if (!isDownloadAll && bookFormat != 1 && bookFormat != 2 && bookFormat != 3) {
                result.downloadType = 2;
            } else {
                result.downloadType = 1;
            }
            result.orderType = bookInfo.getOrderType();
            result.fileSize = bookInfo.getFileSize();
            result.available = bookInfo.isAvailable();
            result.categoryId = bookInfo.getBook_category();
            result.downloadTime = "" + System.currentTimeMillis() / 1000;
            result.lastModifiedTime = result.downloadTime;
            result.format = bookFormat;
            BookDBManager.getInst().insertBookDownloaded(result);
            //log classification start
            BookLogManager.getInstance().StartLogDownloadBook(bookId, String.valueOf(System.currentTimeMillis()), logType, bookInfo.getOrderId(), bookInfo.getBookPackageId());
        } else {
            int downloadType = bookInfo.getDownloadType();
            if (!isDownloadAll && bookFormat != 1 && bookFormat != 2 && bookFormat != 3) {
                downloadType = downloadType | 2;
            } else {
                downloadType = downloadType | 1;
            }
            BookDBManager.getInst().updateBookDownloadedType(userId, bookId, downloadType);
        }
    }

    /**
     * When the book's meta is not ready, formats 0, 5, 6 and 7 get a whole-book row or a meta row
     * depending on isDownloadAll; formats 1, 2 and 3 always get a whole-book row; other formats
     * get nothing. A ready book queues all its not-yet-downloaded items as streaming rows.
     */
    public void checkBookDownloadQueue(String userId, BookInfo bookInfo, boolean isDownloadAll, int shelftype) {
        String bookId = bookInfo.getBook_id();
        int bookFormat = bookInfo.getFormat();
        boolean isReady = bookInfo.isBookReady();

        if (!isReady) {
            if (bookFormat == 0 || bookFormat == 5 ||
                    bookFormat == 6 || bookFormat == 7) {
                if (isDownloadAll) {
                    addBookDownloadQueueByDownloadAll(userId, bookId, shelftype);
                } else {
                    addMetaDownloadQueue(bookId, -1, shelftype);
                }
            } else if (bookFormat == 3) {
                addBookDownloadQueueByDownloadAll(userId, bookId, shelftype);
            } else if (bookFormat == 2) {
                addBookDownloadQueueByDownloadAll(userId, bookId, shelftype);
            } else if (bookFormat == 1) {
                addBookDownloadQueueByDownloadAll(userId, bookId, shelftype);
            }
        } else {
            addBookDownloadQueueByStreaming(bookId, shelftype);
        }
    }

    /**
     * Without ready meta, a meta row carrying the chapter in its notes is queued, and that chapter
     * is queued after the meta completes. With ready meta, only formats 0, 5, 6 and 7 queue the
     * chapter's pending items.
     */
    public void checkOnlyChapterDownloadQueue(String userId, BookInfo bookInfo, int chapter, int shelftype) {
        String bookId = bookInfo.getBook_id();
        boolean isReady = bookInfo.isBookReady();

        if (!isReady) {
            addMetaDownloadQueue(bookId, chapter, shelftype);
        } else {
            int bookFormat = bookInfo.getFormat();
            if (bookFormat == 0 || bookFormat == 5 ||
                    bookFormat == 6 || bookFormat == 7) {
                addChapterDownloadQueueByStreaming(bookId, chapter, shelftype);
            }
        }
    }

    /**
     * Builds the single meta row: chapterId bookId + "_0", itemId bookId + "_meta", urlFileName
     * "0" and queue type 2, the type that queueItemDownloadCompleted and cursorToBean treat as
     * meta. The user is the current user, and notes are set only for a positive chapter.
     */
    private void addMetaDownloadQueue(String bookId, int chapter, int shelftype) {
        String userId = SystemManager.getInstance().getCurrentUser();
        ArrayList<DownLoadItem> result = new ArrayList<DownLoadItem>();
        DownLoadItem row = new DownLoadItem();
        row.userId = userId;
        row.bookId = bookId;
        row.chapterId = bookId + "_0";
        row.itemId = bookId + "_meta";
        row.fileName = "meta";
        row.urlFileName = "0";
        row.chapter = 0;
        row.pageNo = 0;
        row.rank = 0;
        row.queueState = 1;
        row.queueType = 2;
        row.isDownloadAll = false;
        row.shelftype = shelftype;
        if (chapter > 0) {
            row.notes = QUEUE_NOTES_ONLY_STREAMING_CHAPTER + chapter;
        }
        result.add(row);
        BookDBManager.getInst().insertDownloadQueue(result);
    }

    /**
     * Converts each not-yet-downloaded item of the book into a streaming row of type 1 for the
     * current user; an empty or null cursor inserts nothing.
     */
    private void addBookDownloadQueueByStreaming(String bookId, int shelftype) {
        String userId = SystemManager.getInstance().getCurrentUser();
        ArrayList<DownLoadItem> result = new ArrayList<DownLoadItem>();
        Cursor cursor = BookDBManager.getInst().getBookAllNotYetDownloadItemNoMask(userId, bookId);
        if (cursor != null) {
            SystemManager.dbgLog(TAG, "addBookDownloadQueueByStreaming cursor count=" + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    DownLoadItem row = new DownLoadItem();
                    row.userId = userId;
                    row.bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    row.chapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));
                    row.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                    row.itemId = cursor.getString(cursor.getColumnIndexOrThrow("itemId"));
                    row.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
                    row.rank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
                    row.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    row.urlFileName = cursor.getString(cursor.getColumnIndexOrThrow("urlFileName"));
                    row.queueState = 1;
                    row.queueType = 1;
                    row.isDownloadAll = false;
                    row.shelftype = shelftype;
                    result.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (result.size() > 0) {
            BookDBManager.getInst().insertDownloadQueue(result);
        }
    }

    /**
     * Same as addBookDownloadQueueByStreaming, restricted to one chapter's pending items.
     */
    private void addChapterDownloadQueueByStreaming(String bookId, int chapter, int shelftype) {
        String userId = SystemManager.getInstance().getCurrentUser();
        ArrayList<DownLoadItem> result = new ArrayList<DownLoadItem>();
        Cursor cursor = BookDBManager.getInst().getChapterAllNotYetDownloadItemNoMask(userId, bookId, chapter);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                SystemManager.dbgLog(TAG, "addChapterDownloadQueueByStreaming cursor count=" + cursor.getCount());
                do {
                    DownLoadItem row = new DownLoadItem();
                    row.userId = userId;
                    row.bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                    row.chapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));
                    row.chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                    row.itemId = cursor.getString(cursor.getColumnIndexOrThrow("itemId"));
                    row.pageNo = cursor.getInt(cursor.getColumnIndexOrThrow("pageNo"));
                    row.rank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
                    row.fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    row.urlFileName = cursor.getString(cursor.getColumnIndexOrThrow("urlFileName"));
                    row.queueState = 1;
                    row.queueType = 1;
                    row.isDownloadAll = false;
                    row.shelftype = shelftype;
                    result.add(row);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (result.size() > 0) {
            BookDBManager.getInst().insertDownloadQueue(result);
        }
    }

    /**
     * The whole-book row uses itemId bookId + "_all", -1 for chapter, page and rank, queue type 0
     * and the download-all note.
     */
    private void addBookDownloadQueueByDownloadAll(String userId, String bookId, int shelftype) {
        ArrayList<DownLoadItem> result = new ArrayList<DownLoadItem>();
        DownLoadItem row = new DownLoadItem();
        row.userId = userId;
        row.bookId = bookId;
        row.chapterId = bookId;
        row.itemId = bookId + "_all";
        row.fileName = "";
        row.urlFileName = "";
        row.chapter = -1;
        row.pageNo = -1;
        row.rank = -1;
        row.queueState = 1;
        row.queueType = 0;
        row.isDownloadAll = true;
        row.notes = QUEUE_NOTES_DOWNLOAD_ALL;
        row.shelftype = shelftype;
        result.add(row);
        BookDBManager.getInst().insertDownloadQueue(result);
    }

    public CursorLoader getMonitorDownloadingCursorLoader(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Uri uri = BookMutliCmdProvider.URI_GetBookDownloadedAllItem;
        // Only the user id is supplied, as a selection argument with no selection string; the
        // provider URI decides how it is applied.
        CursorLoader cursorLoader = new CursorLoader(activity, uri, null, null, new String[]{userId}, null);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    public CursorLoader getMonitorPushMessageCursorLoader(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "userId = ? AND isVisible = 1 ";
        String[] selectionArgs = new String[]{userId};
        String sortOrder = "push_time DESC";
        CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_PushItem, null,
                selection, selectionArgs, sortOrder);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookDownloadedCursorLoader(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "userId = ? AND bookId = ? ";
        String[] selectionArgs = new String[]{userId, bookId};
        String sortOrder = null;
        String[] projection = new String[] {
                BookDownloadedTable._id,
                "downloadState",
                "downloadType"
        };

        CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_BookDownloaded, projection,
                selection, selectionArgs, sortOrder);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    public CursorLoader getMonitorDownloadCountCursorLoader(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String[] selectionArgs = new String[]{userId};
        String sortOrder = null;

        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetBookDownloadedCount, null,
                null, selectionArgs, sortOrder);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    public CursorLoader getMonitorPushMessageCountCursorLoader(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "userId = ? AND isread = 0 AND isVisible = 1 ";
        String[] selectionArgs = new String[]{userId};
        // Returns a single row whose count column holds the number of unread, visible push items.
        String[] projection = new String[]{"COUNT(*) AS count"};
        Uri uri = BookDBProvider.URI_PushItem;
        String sortOrder = null;
        CursorLoader cursorLoader = new CursorLoader(activity, uri, projection,
                selection, selectionArgs, sortOrder);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    public CursorLoader getMonitorQusetionsMessageCursorLoader(Activity activity) {
        String selection = "isVisible = 1 ";
        String[] selectionArgs = null;
        // Casting qId to an integer sorts numerically, so "9" comes before "10".
        String sortOrder = " CAST(qId AS INTEGER) ASC ";

        CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_Questions,
                null, selection, selectionArgs, sortOrder);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }

    public boolean bookMetaIsFinish(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().isBookDownloadedIsReady(userId, bookId);
    }

    /**
     * Counts the book's item rows, masked ones for trials; -1 means the query returned no cursor.
     */
    public int getPurePdfTotalPage(String bookId, boolean isTrial) {
        Cursor cursor;
        if (isTrial) {
            cursor = BookDBManager.getInst().getBookAllItemByMask(bookId, true);
        } else {
            cursor = BookDBManager.getInst().getBookAllItemNoMask(bookId);
        }

        int totalPage = -1;
        if (cursor != null) {
            totalPage = cursor.getCount();
            cursor.close();
        }
        return totalPage;
    }

    /**
     * Same counting restricted to one chapter.
     */
    public int getPurePdfTotalPage(String bookId, int chapter, boolean isTrial) {
        Cursor cursor = null;
        if (isTrial) {
            cursor = BookDBManager.getInst().getChapterAllItemByMask(bookId, chapter);
        } else {
            cursor = BookDBManager.getInst().getChapterAllItemNoMask(bookId, chapter);
        }

        int totalPage = -1;
        if (cursor != null) {
            totalPage = cursor.getCount();
            cursor.close();
        }
        return totalPage;
    }

    /**
     * Builds the book's extract directory plus "/" + bookId + ".pdf", using the trial flag from
     * the current user's BookInfo.
     */
    public String getPurePdfBookPath(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        return (BookManager.getInstance().getBookExtractDirPath(bookId, bookInfo.getBookIsTrial())) + "/" + bookId + ".pdf";
    }

    /**
     * Checks only that a downloaded-book record exists for the current user; the queue table
     * itself is not read.
     */
    public boolean isBookInDownloadQueue(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return BookDBManager.getInst().isBookDownloadedExist(userId, bookId);
    }


    public void removeChapter(String bookId, int chapter) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().removeChapterIsDownloaded(userId, bookId, chapter);
    }
}
