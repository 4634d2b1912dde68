/*
 * Turns a book id into a BookInfo by reading the order rows and the download row of the current
 * user, then decides from order type, time-on and off flags whether the book may open. If it may,
 * it starts the reader activity for the book's format. Parsed EPUB and PDF structures are written
 * back as downloaded-chapter, chapter-detail and item rows. Notes, bookmarks, paints and draw
 * lines are read into value objects or returned as cursors and loaders, and several deletes queue
 * a SyncDeleteNote for the server. Book removal moves extract folders into a timestamped trash
 * folder on a worker thread that the caller waits on. Buy, rent, login and error prompts are built
 * around these checks.
 */
package com.cyvoria.eReader.business.logic;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import android.database.Cursor;
import android.util.Log;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.book.data.Bookmark;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.os.Looper;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CPBookSetting;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.manager.communication.RequestType;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.book.data.RecommendBook;
import com.cyvoria.eReader.db.book.data.BookLimitation;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import com.cyvoria.eReader.viewer.purepdf.PurePdfMeta;
import android.net.Uri;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import java.lang.reflect.InvocationTargetException;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import android.content.DialogInterface;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;

/**
 * Reads and deletes a user's bookmarks, memos, paints, cuts and subscriptions through
 * BookDBManager. Each delete-by-index method that handles a syncId reads it before deleting the
 * row, and queues a SyncDeleteNote only when that id is non-empty.
 *
 * Reads and writes bookmarks, reading progress, paint paths, memos and cuts through BookDBManager
 * and BookDBProvider. Cursors opened here are closed here; cursors returned to the caller are the
 * caller's to close.
 *
 * Reading-progress queries, annotation loaders, and the rewriting of a book's chapter and item
 * tables after parsing, mostly for the current user from SystemManager.
 *
 * Groups the book queries, trial-reading checks and the purchase, rent and login prompts; every
 * dialog here is shown only when the given Activity is a FragmentActivity.
 */
public class BookLogic {
    private static final int UPDATE_THROTTLE = 1000;  //更新速度(ms)
    /**
     * Created on the first getInstance call and kept for the life of the process; it stays null
     * until then.
     */
    private static BookLogic bookLogic = null; //單例物件
    public static final String EXTRAS_PACKAGE = "package";
    /**
     * The EPUB3 and PDF branches of openBook put the book id under this key. The EPUB branch
     * writes the literal "bookid", which is the same string, so every reader finds the id under
     * one key.
     */
    public static final String EXTRAS_BOOKID_STRING = "bookid";     //開啟書打包書傳遞那哪本書識別ID
    public static final String EXTRAS_PAGENO = "pageNo";            //開啟書打開那個頁碼
    /**
     * EPUB3 and PDF receive the chapter as an int under this key, while the EPUB branch stores it
     * as a String, so each reader has to read it with the type its own branch uses.
     */
    public static final String EXTRAS_CHAPTER_INT = "chapter";      //開啟书籍打开哪篇文章或是哪个章回
    /**
     * Only the EPUB branch forwards it. Overloads of openBook that take no title pass an empty
     * string, so the EPUB reader always gets the key, possibly empty.
     */
    public static final String EXTRAS_CHAPTER_TITLE = "chapterTitle";      //開啟书籍阅读情况下，该参数有值，则优先打开chapter对应的文章标题
    public static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";  //true为打开目录，false打开选中文章
    public static final String EXTRAS_BOOK_IS_EDM = "isEDM"; //true為是EDM書籍
    public static final String EXTRAS_BOOK_IS_IMPORT = "isImportBook";  // true為匯入書籍
    public static final String EXTRAS_BOOK_IS_ARTICLE = "isClassical"; // 是否為 古文(文章)
    /**
     * Set only by the EPUB3 branch: true when the orientation stored with the download row is
     * exactly "landscape", false for any other value or null.
     */
    public static final String EXTRAS_BOOK_IS_LANDSCAPE = "bookIsLandscape";  //是否為橫屏
    /**
     * Carries the numeric code from convertLogShelfType, not the enum. Sources that method does
     * not map, such as BookInfo_Catalog and NONE, arrive as 0.
     */
    public static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";    //書架類型
    /**
     * openBook fills this with its computed isErrorOrderType, not with the book's own recommend
     * flag, so a recommended book in good standing still sends false.
     */
    public static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook"; //是否为推荐书籍
    public static final String EXTRAS_BOOK_IS_COLLECTED = "isCollected";    //是否是我要收藏的部落客文章，只能是true
    public static final String EXTRAS_BOOK_COLLECTED_PATH = "collectedPath"; //部落客文章路径
    public static final String EXTRAS_COLLECTED_ARTICLE_ID = "articleID";  //部落客文章id、还原部落客文章收藏状态
    public static final String EXTRAS_COLLECTED_ARTICLE_TYPE = "articleType";  //部落客文章类型
    public static final String EXTRAS_BOOK_WORKPATH_STRING = "workingDir";  //接口提供的工作目录
    public static final String EXTRAS_BOOK_IS_BOOKLIFE = "isBookLife";  //是否是自订书阅读
    /**
     * Only the EPUB branch passes it. Most openBook overloads send -1 when no position is
     * requested.
     */
    public static final String EXTRAS_PERCENT_DOUBLE = "percent";    //阅读位置百分比
    public static final String EXTRAS_BOOK_IS_REAL_COLLECTED = "isRealCollected";    //该部落客文章收藏或者是对外新闻 -  true，阅读，分享的时候 - flase;
    public static final String EXTRAS_COLLECT_ARTICLE_PIC = "collect_article_pic";    //该部落客文章收藏的图片路径;
    public static final String EXTRAS_COLLECT_ARTICLE_TITLE = "collect_artile_title";    //该部落客文章收藏的标题;
    public static final String EXTRAS_COLLECT_ARTICLE_IDs = "collect_article_ids";    //阅读下一篇部落客文章的参数;
    public static final String EXTRAS_COLLECT_ARTICLE_ID_INDEX = "collect_article_id_index";    //阅读下一篇部落客文章的参数;

    /**
     * Added only when an OpenBookParams is given whose drawLine_db_id is above -1, and only by the
     * EPUB branch; the other readers never receive it.
     */
    public static final String EXTRAS_BOOK_DRAWLINE_DB_ID = "drawLine_db_id";//  重畫螢光筆筆跡用

    // Html Format
    public static final int HtmlMargin1 = 0;
    /**
     * The margins 0, 5 and 10 and the line heights 1, 1.2 and 1.4 form three levels each.
     * getBookSetting starts a setting at margin 0 and line height 1.0, the first of each.
     */
    public static final int HtmlMargin2 = 5;
    public static final int HtmlMargin3 = 10;

    public static final float LineHigh1 = 1f;
    public static final float LineHigh2 = 1.2f;
    public static final float LineHigh3 = 1.4f;

    /**
     * Book Open where type
     */
	/**
	 * clickPushBuyBook passes Push_Msg from this set to clickBuyBook; the other values are not
	 * used in this class.
	 */
	//書籍Action來源
    public enum BookSelfType{
        /**
         * convertLogShelfType turns each value into a log code from 1 to 23, and
         * convertMenuShelfType gives a shelf menu id for some of them. BookInfo_Catalog and NONE
         * have no log code and become 0, and neither has a menu id.
         */
        Recommend_Book, // 推薦書
        Recommend_Article, // 推薦文章

        Cloud, // 雲端
        Subscrption, // 訂閱
        Local_Read_Time, // 最近閱讀(本地端)
        Local, // 本地
        Custom_Category, // 自訂目錄

        Personal_Knowledge, // 個人知識
        Push_Msg, // Push 訊息.
        Personal_Lover, // 個人收藏.

        Search,
        BookInfo_Catalog,
        Web_Article,
        Collect_Article, // 文章收藏
        EDM,
        Import_Book,
        Reader,
        From_Facebook, // FB分享的連結
        From_Reader_Extension_Article,
        Buy,
        Download_History,
        Re_Collect_Article,
        Recommend_Theme,
        Book_Chapter,
        NONE
    }



    /**
     * Reset to zero at the start of each deleteBookWithLoading call and counted up by its listener
     * until their sum reaches the number of books. Because they are fields of the single instance,
     * every delete uses the same pair.
     */
    private int deleteSuccess = 0;
    private int deleteFail = 0;

	/**
	 * 判斷是否為舊版登入
	 */
    //false -> 新登入
    //true -> 舊登入
    private boolean useOldLogin = false;

    /**
     * Holds the dialog that showArticleFreeLimit has open so that a second call shows nothing
     * while it is set. Each button and the cancel listener set it back to null, which allows the
     * next call to show a new one.
     */
    Dialog ArticleFreeLimitAlertDialog;

    //單例模式
    public static synchronized BookLogic getInstance() {
        // The method is synchronized, so two threads that call it first at the same moment still
        // end up with one shared instance.
        if (bookLogic == null)
            bookLogic = new BookLogic();
        return bookLogic;
    }

    /**
     * Looks the book up for the current user and forwards it with isNeedDownload false. An id with
     * no row gives a null BookInfo, which the final overload reports with a toast before returning
     * false.
     */
    public boolean openBook(String bookId, int chapter, int pageNo, BookSelfType bookSelfType, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, chapter, bookSelfType, false, pageNo, activity);
    }

    // chapterTitle: 阅读情况下，章节与标题都存在。此时，章节无效，优先取chapterTitle对应的章节
    public boolean openBook(String bookId, int chapter, int pageNo, String chapterTitle, BookSelfType bookSelfType, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, chapter, bookSelfType, false, pageNo, chapterTitle, activity);
    }

    /**
     * Chapter, page and percent default to -1 along the chain: this call goes to openBook(info,
     * type, false, activity), which sets chapter -1, and from there pageNo -1 and percent -1 with
     * no OpenBookParams.
     */
    public boolean openBook(String bookId, BookSelfType bookSelfType, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, bookSelfType, false, activity);
    }

    public boolean openBook(BookInfo bookInfo, BookSelfType bookSelfType, Activity activity) {
        return openBook(bookInfo, bookSelfType, false, activity);
    }

    /**
     * Keeps the given chapter and sends pageNo -1, percent -1 and no OpenBookParams, so the PDF
     * branch leaves the page key out of its extras.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, false, -1, activity, -1);
    }

    /**
     * Looks the book up by id for the current user and keeps the given chapter. The rent-buy flag
     * is forwarded positionally into the next overload.
     */
    public boolean openBook(String bookId, int chapter, BookSelfType bookSelfType, boolean isNeedRentBuy, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, chapter, bookSelfType, isNeedRentBuy,  activity);
    }

    /**
     * The flag named isNeedRentBuy lands in the isNeedDownload parameter of the overload it calls,
     * so it controls the download logging in the final openBook, not any rent dialog.
     */
    public boolean openBook(BookInfo bookInfo, BookSelfType bookSelfType, boolean isNeedRentBuy, Activity activity) {
        return openBook(bookInfo, -1, bookSelfType, isNeedRentBuy,  activity);
    }

    /**
     * Passes percent -1 and no OpenBookParams, and keeps the given page.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, pageNo, activity, -1, null);
    }

    /**
     * The only chain that carries a chapter title together with a page; percent stays -1.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, String chapterTitle, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, pageNo, chapterTitle, activity, -1, null);
    }

    /**
     * Sends page -1 and percent -1 and keeps the chapter and download flag.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, -1, activity, -1, null);
    }

    /**
     * Lets callers give a reading percent, which only the EPUB reader receives.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, Activity activity, double percent) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, pageNo, activity, percent,null);
    }

    /**
     * Uses an empty chapter title, so the EPUB reader receives "" under EXTRAS_CHAPTER_TITLE.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, Activity activity, double percent,OpenBookParams obp) {
        return openBook(bookInfo, chapter, bookSelfType,isNeedDownload,pageNo, "", activity, percent, obp);
    }

    /**
     * It returns false after a toast or dialog for a null book, a missing book file, a failed rent
     * check or a book still unpacking. It then picks the package id, writes the open log, works
     * out the EDM and recommend-error flags, pauses running audio for some formats and starts the
     * reader for the format. A format that no branch handles still returns true.
     */
    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo,String chapterTitle, Activity activity, double percent,OpenBookParams obp) {

        SystemManager.dbgLog("BookLogic", "openBook OpenBookParams=" + (obp!=null?obp.drawLine_db_id:"null"));

        if (bookInfo == null) {
            LogUtil.w("BookLogic", "BookInfo is null!");
            Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!", Toast.LENGTH_LONG).show();
            return false;
        }

        // The file check uses the trial flag from the book detail row (getBookIsTrial), while the
        // rent check below uses the trial flag from the download row. The two come from different
        // columns.
        if(!BookManager.getInstance().isBookFileExist(bookInfo.getBook_id(), bookInfo.getBookIsTrial())){
            openBookNoExistDialog(activity);
            return false;
        }

        // Order type 2 marks an imported book. Imports, EDM opens, downloaded trial copies and
        // recommended books skip the rent check. For every other book isBookStatusOnByRent may
        // show a dialog, and its false result stops the open here without any log.
        boolean isImportBook = 2 == bookInfo.getOrderType();
        if (!isImportBook && BookSelfType.EDM != bookSelfType && !bookInfo.getBookDownloadedIsTrial() && !bookInfo.getIsRecommend()
                && !isBookStatusOnByRent(activity, bookInfo, false)) { // 匯入書不另做判斷
            return false;
        }
        boolean isEDM = false;
        // Only a rental order (type 1) can count as unrented here. For any other order type the
        // value is false and the EDM logic below is skipped.
        boolean isUnrentedRental = (1 == bookInfo.getOrderType()) ? (!getBookIsRent(SystemManager.getInstance().getCurrentUser(), bookInfo.getBook_id())) : false;

        // An unrented rental that is not downloaded opens in EDM mode. This happens always when
        // the source is EDM. From other sources it happens only for a trial copy that is not
        // recommended, and then the requested chapter is replaced by the last-read chapter from
        // the download row.
        if (isUnrentedRental && !bookInfo.getIsDownloaded()) {
            if (bookSelfType != BookSelfType.EDM) {
                if (!bookInfo.getIsRecommend() && bookInfo.getBookDownloadedIsTrial()) {
                    chapter = bookInfo.getRateChapter();
                    isEDM = true;
                }
            }else{
                isEDM = true;
            }
        }


        // Download state 1 is shown to the user as unpacking, and the open is refused until that
        // state changes. Nothing is logged for this case.
        if (bookInfo.getDownloadState() == 1) {
            Toast.makeText(HBApplication.getAppContext(), "此書籍解壓縮中...", Toast.LENGTH_LONG).show();
            return false;
        }

        // Read once so that the log below records whether a download was needed. With
        // isNeedDownload true and the book not ready, the open log gets true and a download log
        // entry is started with the current time in milliseconds as its text.
        boolean isreallyOpenBook = bookInfo.isBookReady();
        // A package id saved for the shelf replaces the book's package id only when it is not
        // "-1", "" or "0". Sources for which convertMenuShelfType has no id ask with an empty menu
        // id.
        ShePair prefBookPackages = BookShelfLogic.getInstance().getShelfPrefPackage(convertMenuShelfType(bookSelfType));
        if(null != prefBookPackages && (!prefBookPackages.first.equals("-1")) && (!prefBookPackages.first.equals("")&&!prefBookPackages.first.equals("0"))){
            bookInfo.setBookPackageId(prefBookPackages.first);
        }
        // The open is logged before any reader starts, so a later failure to start the activity
        // still leaves the log entry.
        BookLogManager.getInstance().saveOpenBookLog(bookInfo.getBook_id(),
                bookInfo.getBookPackageId(), convertLogShelfType(bookSelfType),
                isNeedDownload?!isreallyOpenBook:false,
                isImportBook, bookInfo.getBook_category());

        if (isNeedDownload && !isreallyOpenBook) {
            BookLogManager.getInstance().StartLogDownloadBook(bookInfo.getBook_id(), String.valueOf(System.currentTimeMillis()),
                    convertLogShelfType(bookSelfType)
                    ,bookInfo.getOrderId(),bookInfo.getBookPackageId());
        }

        // Falls back to the application context when no activity is passed. Starting an activity
        // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which every intent below sets
        // except the PDF one started from inside a PDF reader.
        Context context = (activity == null ? HBApplication.getAppContext() : activity);

        // 判斷是否為推薦書籍
        boolean isErrorOrderType = false;
        // Computed only for recommended books outside EDM mode. A trial user gets true for any
        // order type other than 0, or for a book that is off. Otherwise, for order types 0 and 1,
        // an off book is an error unless its extended order exists, is on time and is not off.
        // Example: type 1, off, extended order on time and not off, gives false.
        if (!isEDM && bookInfo.getIsRecommend()) {
            if (PersonalLogic.getInstance().isTrialUser()) {
                isErrorOrderType = (0 != bookInfo.getOrderType() || bookInfo.isBookOff()) ? true : false;
            } else {
                if (0 == bookInfo.getOrderType()) {
                    isErrorOrderType = (bookInfo.isBookOff()) ? ((null == bookInfo || null == bookInfo.getExtendInfo() ||
                            (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())) ? true : false)  : false;
                } else if (1 == bookInfo.getOrderType()) {
                    isErrorOrderType = (bookInfo.isBookOff()) ? ((null == bookInfo || null == bookInfo.getExtendInfo() ||
                            (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())) ? true : false)  : false;
                }
            }
        }
        // 書籍未就緒時清除已下載章節紀錄
        if (!bookInfo.isBookReady()) {
            // Drops the downloaded-chapter rows of a book that is not ready. Any exception is
            // swallowed so the open continues.
            try {
                BookDBManager.getInst().deleteChapterDownloaded(SystemManager.getInstance().getCurrentUser(), bookInfo.getBook_id());
            } catch (Exception e) {

            }
        }
        // 書籍類型
        if ((bookInfo.getFormat() == 6 || (bookInfo.getFormat() == 8 || bookInfo.getFormat() == 7 || bookInfo.getFormat() == 0) && bookInfo.getTtsflag().equalsIgnoreCase("1"))
                && HBApplication.getInstance().getMainActivity() != null
                && MainActivityV5.getPlayerManager() != null
                && MainActivityV5.getPlayerManager().isRunning()) {
            //閱讀器開啟時，如果語音播放中，則暫停
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        // Formats 0 and 7 share the EPUB reader. Just above, audio pauses when the main activity's
        // player is running and the format is 6, or 0, 7 or 8 with TTS flag "1". Format 8 then
        // matches no branch, so nothing opens and the method still returns true.
        if (bookInfo.getFormat() == 0 || bookInfo.getFormat() == 7) {  // 以EPUB閱讀器開啟
            // Name, ISBN and package id are added only when non-null; every other key is always
            // set. Here the chapter is stored as a String, unlike the int the other readers
            // receive.
            Bundle jsonData=new Bundle();
            if (bookInfo.getBook_name() != null) {
                jsonData.putString("bookname", bookInfo.getBook_name());
            }
            if (bookInfo.getBook_ISBN() != null) {
                jsonData.putString("bookISBN", bookInfo.getBook_ISBN());
            }
            if (bookInfo.getBookPackageId() != null) {
                jsonData.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
            }
            jsonData.putBoolean("isTrial", bookInfo.getBookIsTrial());
            jsonData.putInt("format", bookInfo.getFormat());
            jsonData.putInt("OrderType", bookInfo.getOrderType());
            jsonData.putString("bookid", bookInfo.getBook_id());
            jsonData.putBoolean(EXTRAS_BOOK_IS_EDM, isEDM);
            jsonData.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImportBook);
            jsonData.putString("chapter", String.valueOf(chapter));
            jsonData.putDouble(EXTRAS_PERCENT_DOUBLE, percent);
            jsonData.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(bookSelfType));
            jsonData.putInt(EXTRAS_PAGENO, pageNo);
            jsonData.putString(EXTRAS_CHAPTER_TITLE, chapterTitle);
            jsonData.putBoolean(EXTRAS_BOOK_IS_CATALOG, bookSelfType == BookSelfType.BookInfo_Catalog);
            jsonData.putBoolean(EXTRAS_BOOK_IS_ARTICLE, bookSelfType == BookSelfType.Recommend_Article);
            jsonData.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, isErrorOrderType);
            if (obp!=null && obp.drawLine_db_id > -1){
                jsonData.putLong(EXTRAS_BOOK_DRAWLINE_DB_ID, obp.drawLine_db_id);
            }
            // 增加自定義書閱讀判斷
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // True for every book when the build flag is on; otherwise only when the book's
            // special_reader value is "1".
            jsonData.putBoolean(EXTRAS_BOOK_IS_BOOKLIFE, (BuildFlag.OPEN_CP_READER || bookInfo.getSpecial_reader().equals("1")));
            intent.setClass(context, NewEpubReaderActivity.class);
            intent.putExtras(jsonData);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(intent);
        } else if (bookInfo.getFormat() == 6) {  // EPUB3格式
            Bundle jsonData = new Bundle();
            jsonData.putString(EXTRAS_BOOKID_STRING, bookInfo.getBook_id());
            jsonData.putBoolean(EXTRAS_BOOK_IS_EDM, isEDM);
            jsonData.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImportBook);
            jsonData.putInt(EXTRAS_CHAPTER_INT, chapter);
            jsonData.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(bookSelfType));
            jsonData.putInt(EXTRAS_PAGENO, pageNo);
            jsonData.putBoolean(EXTRAS_BOOK_IS_CATALOG, bookSelfType == BookSelfType.BookInfo_Catalog);
            jsonData.putBoolean(EXTRAS_BOOK_IS_ARTICLE, bookSelfType == BookSelfType.Recommend_Article);
            jsonData.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, isErrorOrderType);
            jsonData.putBoolean(EXTRAS_BOOK_IS_LANDSCAPE, "landscape".equals(bookInfo.getOrientation()));
            if (bookInfo.getBookPackageId() != null) {
                jsonData.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
            }
            jsonData.putInt("OrderType", bookInfo.getOrderType());
            jsonData.putString("bookname", bookInfo.getBook_name());
            jsonData.putString("bookISBN", bookInfo.getBook_ISBN());
            jsonData.putBoolean("isTrial", bookInfo.getBookIsTrial());
            jsonData.putBoolean(EXTRAS_BOOK_IS_BOOKLIFE, (BuildFlag.OPEN_CP_READER || bookInfo.getSpecial_reader().equals("1")));
            Intent intent = new Intent();
            intent.setClass(context, NewEPub3ReaderActivity.class);
            intent.putExtras(jsonData);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(intent);
        } else if (bookInfo.getFormat() == 5 || bookInfo.getFormat() == 3) {  // PURE-PDF格式
            Intent intent = new Intent();
            Bundle jsonData = new Bundle();
            if (bookInfo.getBookPackageId() != null) {
                jsonData.putString(EXTRAS_PACKAGE, bookInfo.getBookPackageId());
            }
            jsonData.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(bookSelfType));
            jsonData.putString(EXTRAS_BOOKID_STRING, bookInfo.getBook_id());  //開啟書打包書傳遞那哪本書識別ID
            jsonData.putBoolean(EXTRAS_BOOK_IS_EDM, isEDM);
            jsonData.putBoolean(EXTRAS_BOOK_IS_IMPORT, isImportBook);
            jsonData.putBoolean(EXTRAS_BOOK_IS_CATALOG, bookSelfType == BookSelfType.BookInfo_Catalog);
            jsonData.putBoolean(EXTRAS_BOOK_IS_ARTICLE, bookSelfType == BookSelfType.Recommend_Article);
            jsonData.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, isErrorOrderType);
            // Page and chapter are added only when set: pageNo must be 0 or more and chapter
            // anything other than -1. The -1 defaults from the short overloads therefore leave
            // both keys out.
            if (pageNo >= 0) {
                jsonData.putInt(EXTRAS_PAGENO, pageNo);  //開啟書打開那個頁碼
            }
            if (chapter != -1) { // 目錄 0
                jsonData.putInt(EXTRAS_CHAPTER_INT, chapter);
            }
            intent.putExtras(jsonData);
            // The target class is set only when the new PDF reader build flag is off. With the
            // flag on, this intent is started without a component set here.
            if(!BuildFlag.OPEN_NEW_PDF_READER)
                intent.setClass(context, NewPurePdfActivity.class);
            // Opening a PDF from inside the PDF reader finishes that reader and uses CLEAR_TOP
            // alone. An activity context does not need NEW_TASK.
            if(context instanceof NewPurePdfActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((NewPurePdfActivity)context).finish();
            } else
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(intent);
        }
        // This runs after any format branch. A format outside 0, 3, 5, 6 and 7 starts no reader but
        // still logs the open and returns true.
        SystemManager.getInstance().setUtmStr("");
        // The UTM string above is cleared only on this path. Every early return in the method
        // leaves it as it was.
        return true;
    }

	// *********************** 判斷書籍是否需要租借
	public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean isneedRentBuy ) {
		// Shows dialogs, treats the caller as neither the download history nor the blog, and uses
		// rent dialog type 0.
		return isBookStatusOnByRent(activity, bookInfo, isneedRentBuy, true, false, false, 0);
	}
    /**
     * From the download history, an undownloaded book whose time has ended is not refused, because
     * the fromDownloadHistory flag skips those branches. The rent prompt uses type 1.
     */
    public boolean isBookStatusOnByRentFromDLHistory(Activity activity, BookInfo bookInfo, boolean isneedRentBuy ) {
        return isBookStatusOnByRent(activity, bookInfo, isneedRentBuy, true, true, false, 1);
    }

    /**
     * Passes fromBlog, so time-off refusals show the longer wording (showBookTimeOffDlg type 1).
     * The rent prompt uses type 1.
     */
    public boolean isBookStatusOnByRentFromBlog(Activity activity, BookInfo bookInfo, boolean isneedRentBuy ) {
        return isBookStatusOnByRent(activity, bookInfo, isneedRentBuy, true, false, true, 1);
    }

    /**
     * Returns false on the first rule that refuses the book and, when alertFlag is set, shows one
     * dialog for it; true means the book may open. Without extended info the book's own off and
     * time-on flags decide. With extended info, an off or expired main order can be excused by the
     * extended order. Order types other than 0 and 1 always pass.
     */
    public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean isneedRentBuy , boolean alertFlag , boolean fromDownloadHistory,boolean fromBlog,int rentState) {
        boolean bookOff = false, extendBookOff = false, bookTimeOn = false, extendBookTimeOn = false;
        // 無延伸資訊
        if (bookInfo.getExtendInfo() == null) {
            // A bought book with no extended info is refused only when its off flag is set. The
            // returned-book dialog then offers a purchase.
            if (bookInfo.getOrderType() == 0) { // Buy
                bookOff = bookInfo.isBookOff();
                if (bookOff) {
                    if (alertFlag) {
                        showUnBuyDlg(activity, bookInfo);
                    }
                    return false;
                }
            } else if (1 == bookInfo.getOrderType()) { //Rental
                bookTimeOn = bookInfo.isBookTimeOn();
                if (!bookTimeOn) { // off time
                    if (bookInfo.getIsDownloaded()) { //has download
                        bookOff = bookInfo.isBookOff();
                        // A downloaded rental whose time has ended stays readable unless it is
                        // also off and has no user package id. Both null and "" count as no
                        // package.
                        if (bookOff && ( (bookInfo.getUserPackageId() == null) || "".equals(bookInfo.getUserPackageId()) ) ) { //but off
                            if (alertFlag) {
                                showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                            }
                            return false;
                        }
                    } else {
                        if (!fromDownloadHistory) {
                            if (alertFlag) {
                                showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                            }
                            return false;
                        }
                    }
                } else { // on time
                    // On time but off: without a user package the user is asked to join the rent
                    // plan (isneedRentBuy) or is told the rental has ended. With a package, only a
                    // copy that is not downloaded is refused.
                    bookOff = bookInfo.isBookOff();
                    if (bookOff) { // but off
                        if (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())) {
                            if (alertFlag) {
                                if(isneedRentBuy){
                                    // Passes rentState through. The extended-info Buy branch below
                                    // uses the two-argument form, which always shows the type-0
                                    // rent prompt.
                                    showJoinRentDlg(activity, bookInfo.getBookPackageId(),rentState);
                                }else{
                                    showUnRentDlg(activity, bookInfo,true);
                                }
                            }
                            return false;
                        } else {
                            if (!bookInfo.getIsDownloaded()) {
                                if (alertFlag) {
                                    showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                                }
                                return false;
                            }
                        }
                    }
                }
            }
        } else { // multi
            // With extended info, an off bought book still passes when the extended order is on
            // time and not off. An expired extended order refuses an undownloaded copy unless the
            // call comes from the history, and refuses a downloaded copy only when the extended
            // order is also off.
            if (bookInfo.getOrderType() == 0) { // Buy
                bookOff = bookInfo.isBookOff();
                if (bookOff) {
                    extendBookTimeOn = bookInfo.getExtendInfo().isBookTimeOn();
                    if (!extendBookTimeOn) { // off time
                        if (!bookInfo.getIsDownloaded()) { // has not download
                            if (!fromDownloadHistory) {
                                if (alertFlag) {
                                	showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                                }
                                return false;
                            }
                        } else { // has download
                            extendBookOff = bookInfo.getExtendInfo().isBookOff();
                            if (extendBookOff) { // but off
                                if (alertFlag) {
                                	showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                                }
                                return false;
                            }
                        }
                    } else { // on time
                        extendBookOff = bookInfo.getExtendInfo().isBookOff();
                        if (extendBookOff) { // but off
                            if (alertFlag) {
                                if(isneedRentBuy){
                                    showJoinRentDlg(activity, bookInfo.getExtendInfo().bookPackageId);
                                }else{
                                    showUnRentDlg(activity, bookInfo, true);
                                }
                            }
                            return false;    
                        }
                    }
                }
            } else if (1 == bookInfo.getOrderType()) { //Rental
                // An expired rental with extended info is refused only when the extended order is
                // off. Then a downloaded copy fails only if the main order is off with no user
                // package, and an undownloaded copy fails unless the call comes from the history.
                bookTimeOn = bookInfo.isBookTimeOn();
                if (!bookTimeOn) { // off time
                    extendBookTimeOn = bookInfo.getExtendInfo().isBookTimeOn();
                    if (!extendBookTimeOn || bookInfo.getExtendInfo().isBookOff()) {
                        extendBookOff = bookInfo.getExtendInfo().isBookOff();
                        if (extendBookOff) { // extend but off
                            if (bookInfo.getIsDownloaded()) { //has download
                                bookOff = bookInfo.isBookOff();
                                if (bookOff && (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()) && ( (bookInfo.getUserPackageId() == null) || "".equals(bookInfo.getUserPackageId()) ) ) { //but off
                                    if (alertFlag) {
                                        showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                                    }
                                    return false;
                                }
                            } else {
                                if (!fromDownloadHistory) {
                                    if (alertFlag) {
                                        showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                                    }
                                    return false;
                                }
                            }
                        }
                    }
                } else { // on time
                    // On time: the book is refused only when it is off and the extended order is
                    // expired or off. The user package then decides between the rent prompt and
                    // refusing an undownloaded copy.
                    bookOff = bookInfo.isBookOff();
                    if (bookOff && (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())) { // but off
                        if (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())) {
                            if (alertFlag) {
                                if(isneedRentBuy){
                                    showJoinRentDlg(activity, bookInfo.getExtendInfo().bookPackageId,rentState);
                                }else{
                                    showUnRentDlg(activity, bookInfo, true);
                                }
                            }
                            return false;
                        } else {
                            if (!bookInfo.getIsDownloaded()) {
                                if (alertFlag) {
                                    showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                                }
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Reached when no rule refused the book. This includes every order type other than 0 and
        // 1, such as imported books.
        return true;
    }

	//*********************** 判斷書籍是否需要購買
	public boolean isBookStatusOnByBuy(final Activity activity, final BookInfo bookInfo, boolean startDownload, OpenBookParams obp) {
		// The third argument becomes isBookStore, so startDownload true shows the bookstore prompt
		// instead of the returned-book dialog. Dialogs are always on.
		return isBookStatusOnByBuy(activity, bookInfo, startDownload, true, obp);
	}
	/**
	 * Uses rent rules close to isBookStatusOnByRent's, but an undownloaded expired rental is never
	 * excused here. When OpenBookParams carries a bookmark id, time-off refusals ask whether to
	 * delete that bookmark instead of showing the plain notice. Returns true when nothing refuses
	 * the book.
	 */
	public boolean isBookStatusOnByBuy(Activity context, BookInfo bookInfo, boolean isBookStore,
			boolean isShowDlg, OpenBookParams openBookParams) {
		if (bookInfo.getExtendInfo() == null) {
			if (bookInfo.getOrderType() == 0) {
				if (bookInfo.isBookOff()) {
					if (isShowDlg) {
                        if( isBookStore )
                            showGoToBookstoreBuyBook(context, bookInfo.getBook_id());
                        else
                            showUnBuyDlg( context, bookInfo );
					}
					return false;
				}
			} else if (1 == bookInfo.getOrderType()) {
				// Without extended info an expired rental that is not downloaded always fails. A
				// downloaded one fails only when it is off and has no user package.
				if (!bookInfo.isBookTimeOn()) {
					if (!bookInfo.getIsDownloaded()) {
						if (isShowDlg){
							if (openBookParams != null && openBookParams.bookMark_id != null) {
								showBookTimeOffIsDelNoteDlg(context, openBookParams);
							}
							else {
								showBookTimeOffDlg(context, bookInfo, 0);
							}
						}
						return false;
					} else {
						if (bookInfo.isBookOff() && (bookInfo.getUserPackageId() == null 
								|| "".equals(bookInfo.getUserPackageId()))) {
							if (isShowDlg){
								if (openBookParams != null && openBookParams.bookMark_id != null) {
									showBookTimeOffIsDelNoteDlg(context, openBookParams);
								}
								else {
									showBookTimeOffDlg(context, bookInfo, 0);
								}
							}
							return false;
						}
					}
				} else {
					if (bookInfo.isBookOff()) {
						if (bookInfo.getUserPackageId() == null 
								|| "".equals(bookInfo.getUserPackageId())) {
							if (isShowDlg) {
								// Shelf position 2 with selected type "0" shows the
								// returned-rental dialog without a delete button. Any other shelf
								// state shows the join-rent prompt.
								int lastPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
								String selectedTypeId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
								if (lastPosition == 2 && selectedTypeId.equalsIgnoreCase("0")) {
									showUnRentDlg(context, bookInfo,false);
								}
								else {
									showJoinRentDlg(context, bookInfo.getBookPackageId());
								}
								
							}
							return false;
						} else{
							if (!bookInfo.getIsDownloaded()) {
								if (isShowDlg){
									if (openBookParams != null && openBookParams.bookMark_id != null) {
										showBookTimeOffIsDelNoteDlg(context, openBookParams);
									}
									else {
										showBookTimeOffDlg(context, bookInfo, 0);
									}
								}
								return false;
							}
						}
					}
				}
			}
		} else {
			// With extended info, an off bought book fails only when the extended order is expired
			// or off too. It then gets the returned-book dialog, not the bookstore prompt.
			if (bookInfo.getOrderType() == 0) {
				if (bookInfo.isBookOff()) {
					if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
						if (isShowDlg){
							showUnBuyDlg(context, bookInfo);
						}
						return false;
					}
				}
			} else if (1 == bookInfo.getOrderType()) {
				// An expired rental whose extended order is also expired or off: undownloaded
				// copies fail, and downloaded copies fail when off with no user package.
				if (!bookInfo.isBookTimeOn()) {	
					if(!(bookInfo.getExtendInfo().isBookTimeOn()) || bookInfo.getExtendInfo().isBookOff()){
						if (!bookInfo.getIsDownloaded()) {
							if (isShowDlg){
								if (openBookParams != null && openBookParams.bookMark_id != null) {
									showBookTimeOffIsDelNoteDlg(context, openBookParams);
								}
								else {
									showBookTimeOffDlg(context, bookInfo, 0);
								}
							}
							return false;
						} else {
							if (bookInfo.isBookOff() 
									&& 
									(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())
									&& (bookInfo.getUserPackageId() == null 
										|| "".equals(bookInfo.getUserPackageId()))) {
								if (isShowDlg) {
									if (openBookParams != null && openBookParams.bookMark_id != null) {
										showBookTimeOffIsDelNoteDlg(context, openBookParams);
									}
									else {
										showBookTimeOffDlg(context, bookInfo, 0);
									}
								}
								return false;
							}
						}
					}
				} else {
					// On time: an off rental with an expired or off extended order gets the rent
					// prompt without a user package, and otherwise fails only if it is not
					// downloaded.
					if (bookInfo.isBookOff() && (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())) {
						if (bookInfo.getUserPackageId() == null 
								|| "".equals(bookInfo.getUserPackageId())) {
							if (isShowDlg) {
									showJoinRentDlg(context, bookInfo.getBookPackageId());
							}
							return false;
						}
						else{
							if (!bookInfo.getIsDownloaded()) {
								if (isShowDlg){
									if (openBookParams != null && openBookParams.bookMark_id != null) {
										showBookTimeOffIsDelNoteDlg(context, openBookParams);
									}
									else {
										showBookTimeOffDlg(context, bookInfo, 0);
									}
								}
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns the shelf menu id for the sources that have one. Every other value, including NONE
	 * and Push_Msg, yields "", which is what openBook's shelf package lookup receives. Example:
	 * Cloud gives "-7" and Import_Book gives "-14".
	 */
	public String convertMenuShelfType(BookSelfType shelfType){
		String selfType = "";
		switch (shelfType) {
			case Recommend_Book:
				selfType = "-8";//推薦書籍
				break;
			case Recommend_Article:
				selfType = "-2";
				break;
			case Cloud:
				selfType = "-7";//雲端書籍
				break;
			case Subscrption:
				selfType = "-3";//訂閱珍藏
				break;
			case Local_Read_Time:
				selfType = "-5";
				break;
			case Local:
				selfType = "-6";//未分類
				break;
			case Custom_Category:
				selfType = "-11";
				break;
			case Web_Article:
				selfType = "-13";
				break;
			case Collect_Article:
				selfType = "-12";
				break;
			case Import_Book:
				selfType="-14";
				break;
		}
		return selfType;
	}

	/**
	 * Each mapped source gets a distinct code from 1 to 23. BookInfo_Catalog and NONE are not
	 * listed and give 0. convertLogIdToShelfType reverses every listed code.
	 */
	public int convertLogShelfType(BookSelfType shelfType) {
		int selfType = 0;
		switch (shelfType) {
		case Recommend_Book:
			selfType = 1;//推薦書籍
			break;
		case Recommend_Article:
			selfType = 2;
			break;
		case Cloud:
			selfType = 3;//雲端書籍
			break;
		case Subscrption:
			selfType = 4;//訂閱珍藏
			break;
		case Local_Read_Time:
			selfType = 5;//最近閱讀
			break;
		case Local:
			selfType = 6;//未分類
			break;
		case Custom_Category:
			selfType = 7;//自訂分類
			break;
		case Personal_Knowledge:
			selfType = 8;//個人成長
			break;
		case Push_Msg:
			selfType = 9;//推播訊息
			break;
		case Personal_Lover:
			selfType = 10;//我的最愛
			break;
		case Search:
			selfType = 11;//全文檢索
			break;
		case Web_Article:
			selfType = 12;
			break;
		case Buy:
			selfType = 19;
			break;
		case Collect_Article:
			selfType = 21;
			break;
		case EDM:
			selfType = 14;
			break;
		case Import_Book:
			selfType = 15;
			break;
		case Reader:
			selfType = 16;
			break;
		case From_Facebook:
			selfType = 17;
			break;
		case From_Reader_Extension_Article:
			selfType = 18;
			break;
		case Download_History:
			selfType = 20;
			break;
		case Re_Collect_Article:
			selfType = 13;
			break;
		case Recommend_Theme:
			selfType = 22;
			break;
		case Book_Chapter:
			selfType = 23;
			break;
		}
		return selfType;
	}

	/**
	 * Any id outside 1 to 23, including 0, returns null. A round trip of BookInfo_Catalog or NONE
	 * through the log code therefore comes back null.
	 */
	public BookSelfType convertLogIdToShelfType(int id) {
		BookSelfType selfType = null;
		switch (id) {
		case 1:
			selfType = BookSelfType.Recommend_Book;//推薦書籍
			break;
		case 2:
			selfType = BookSelfType.Recommend_Article;
			break;
		case 3:
			selfType = BookSelfType.Cloud;//雲端書籍
			break;
		case 4:
			selfType = BookSelfType.Subscrption;//訂閱珍藏
			break;
		case 5:
			selfType = BookSelfType.Local_Read_Time;//最近閱讀
			break;
		case 6:
			selfType = BookSelfType.Local;//未分類
			break;
		case 7:
			selfType = BookSelfType.Custom_Category;//自訂分類
			break;
		case 8:
			selfType = BookSelfType.Personal_Knowledge;//個人成長
			break;
		case 9:
			selfType = BookSelfType.Push_Msg;//推播訊息
			break;
		case 10:
			selfType = BookSelfType.Personal_Lover;//我的最愛
			break;
		case 11:
			selfType = BookSelfType.Search;//全文檢索
			break;
		case 12:
			selfType = BookSelfType.Web_Article;
			break;
		case 21:
			selfType = BookSelfType.Collect_Article;
			break;
		case 15:
			selfType = BookSelfType.Import_Book;
			break;
		case 16:
			selfType = BookSelfType.Reader;
			break;
		case 13:
			selfType = BookSelfType.Re_Collect_Article;
			break;
		case 14:
			selfType = BookSelfType.EDM;
			break;
		case 17:
			selfType = BookSelfType.From_Facebook;
			break;
		case 18:
			selfType = BookSelfType.From_Reader_Extension_Article;
			break;
		case 22:
			selfType = BookSelfType.Recommend_Theme;
			break;
		case 23:
			selfType = BookSelfType.Book_Chapter;
			break;
		case 19:
			selfType = BookSelfType.Buy;
			break;
		case 20:
			selfType = BookSelfType.Download_History;
			break;
		}
		return selfType;
	}

	/**
	 * Builds a BookInfo from two queries. The order cursor can hold up to three rows for the book:
	 * the first fills the main fields, the second becomes the extended order through
	 * setExtendInfo, and the third goes to addExtendInfo. Download columns come from a second
	 * query. Returns null when the order cursor is null or empty.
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
			
			// Each column is looked up by name and skipped when absent (index -1), so a query that
			// leaves a column out keeps the BookInfo default for that field.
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
			// Set only when the value is non-null and not the text "null". Any integer above 0
			// means true.
			index = c.getColumnIndex("showPublishTime");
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
			// The text "null" counts as missing and is not stored. has_ar_images also skips the
			// empty string.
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
				// A bought book (order type 0) is always treated as on time. Only rentals read
				// isBookTimeOn, and other order types keep the BookInfo default.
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

			// The second row starts from defaults: empty strings, order type -1 and both flags
			// true. A NULL column therefore does not carry a value over from the first row.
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
			// A third row is added to the extended info instead of replacing it. Rows after the
			// third are ignored.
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
			c.close();
			//get downloaded info
			Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
			// Download fields come from the first download row. An exception while reading is
			// printed and leaves the remaining fields at their defaults, and the partly filled
			// BookInfo is still returned.
			if(cursor != null)
			{
				if(cursor.moveToFirst()){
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
						// The chapter column of the download row becomes the rate chapter, which
						// openBook uses as the start chapter for EDM trial opens.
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
	 * Returns a BookInfo that holds only ids and download columns, or null when there is no row.
	 * Unlike getBookInfo it reads each value without a NULL check and also reads the format from
	 * the download row.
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
	 * Formats 0, 6 and 7 read "ePub", 1 reads "CMC", 2 reads "*PDF", and 3 and 5 read "PDF". Any
	 * other format, such as 8, gives the empty string.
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
	 * Formats 3, 1 and 2 never stream. For other formats the stored download type decides: 0 and
	 * -1 keep the default true, and any other value needs bit value 2 set. Example: type 3 (binary
	 * 11) gives true, type 1 gives false, type 0 gives true.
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
	 * True only when the stored download type is exactly 1. A combined value such as 3 gives
	 * false.
	 */
	public boolean isDownloadAll(String uid, String bookId){
		return BookDBManager.getInst().getBookDownloadType(uid, bookId) == 1;
	}
	
	/**
	 * Formats 1, 2 and 3 allow it. For other formats the result is false only when bit value 2 is
	 * set and the type is neither 0 nor -1; -1 is listed on its own because every bit of -1 is
	 * set. Example: type 2 gives false, type 1 gives true.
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
	 * Builds one draw line for the current user. Offsets that fail to parse become 0, an end
	 * offset that is empty or "undifined" is left unset, and empty content or color is skipped.
	 */
	public BookDrawLine parseHightLightContent(String bookId, String content){
		BookDrawLine line = new BookDrawLine(SystemManager.getInstance().getCurrentUser(), bookId);
		String [] spilted = content.split(";;");
		Log.d("", " parseHightLightContent " + spilted.length /4 + ",spilted.length:" + spilted.length);
		// only the last complete group of four fields is used
		int startIndex = (spilted.length / 4 - 1) * 4;
		String str;
		// Example: 9 fields give 9 / 4 = 2 groups, so startIndex = (2 - 1) * 4 = 4 and fields 4 to
		// 7 are read while field 8 is dropped. With fewer than four fields startIndex is -4, but
		// this check skips reading.
		if(spilted.length / 4 > 0){
			str = spilted[startIndex];
			if(str != null){
				try{
					line.setStartOffset(Integer.parseInt(str));
				}catch(NumberFormatException e){
					line.setStartOffset(0);
				}
				
			}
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


	/**
	 * Each draw line takes four ";;"-separated fields: start offset, end offset, content and color.
	 */
	public List<BookDrawLine> parseOverLapContent(String bookId, String overLapContent){
		// Each full group of four fields becomes one draw line for the current user, in the order
		// the groups appear.
		List<BookDrawLine> list = new ArrayList<>();
		String source = overLapContent;
		String[] array = source.split(";;");
		// Four fields or fewer return null instead of a list, so a string holding a single draw
		// line is not parsed here. Callers have to handle null.
		if(array.length <= 4){
			return null;
		}
		// Trailing fields that do not fill a group of four are dropped. Example: 10 fields give 2
		// draw lines, from fields 0 to 3 and 4 to 7.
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
                    drawLine.setStartOffset(0);
                }
			}
			tmpString = array[firstIndex + 1];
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
			list.add(drawLine);
		}
		return list;
	}
	/**
	 * Uses the current user at call time. The manager receives the page as text.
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

    /**
     * Stamps the modified time in whole seconds. It then updates only the note of an existing row
     * (id above 0) or inserts the whole line, and returns the database result cast to int.
     */
    public int saveDrawLineByChapter(BookDrawLine drawLine){
    	drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis() / 1000);
    	long ret;
    	Log.d("", "saveDrawLineByChapter id:" + drawLine.get_id());
    	if (0 < drawLine.get_id()) {
			ret = BookDBManager.getInst().updateDrawLineNoteByIndex(drawLine.note, String.valueOf(drawLine.get_id()));    		
		}else{
			ret = BookDBManager.getInst().insertBookDrawLine(drawLine);
		}
    	return (int)ret;
    }

    /**
     * Looks for a row with the same user, book, chapter and offsets. When one exists, its note and
     * id are copied into drawLine, replacing any note the caller set. With bupdate false, or with
     * no match, a new row is inserted anyway. Only the insert path stamps lastModifiedTime.
     */
    public int saveDrawLineByObj(BookDrawLine drawLine, boolean bupdate) {
        Cursor cursor = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(),
                drawLine.getBookId(), String.valueOf(drawLine.getChapter()), String.valueOf(drawLine.getStartOffset()), String.valueOf(drawLine.getEndOffset()));
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String noteContent = cursor.getString(cursor.getColumnIndexOrThrow("note"));
            drawLine.setNote(noteContent);
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(BookDrawLineTable._id));
            drawLine.set_id(id);
        }
        cursor.close();
        int result;
        if (!bupdate || drawLine.get_id() <= 0) {
            drawLine.lastModifiedTime = String.valueOf(System.currentTimeMillis() / 1000);
            result = (int) BookDBManager.getInst().insertBookDrawLine(drawLine);
            Log.d("", "onInsertHighLight ,save ret:" + result + ",getStartOffset:" + drawLine.getStartOffset());
        } else {
            result = BookDBManager.getInst().updateDrawLineNoteByObj(drawLine);
            Log.d("", "onInsertHighLight ,update ret:" + result + ",getStartOffset:" + drawLine.getStartOffset());
        }
        return result;
    }
    
    /**
     * Overwrites the line's user with the current user before deleting, so the caller's user id is
     * not used. No SyncDeleteNote is queued here.
     */
    public int deleteDrawLineByChapter(BookDrawLine drawLine){
    	drawLine.setUserId(SystemManager.getInstance().getCurrentUser());
    	long ret = BookDBManager.getInst().deleteBookDrawLine(drawLine);
    	Log.d("", "deleteBookDrawLine ret: " + ret);
    	return (int)ret;
    }

    /**
     * An id above 0 updates only the note; any other id inserts the whole memo. Returns the
     * database result cast to int.
     */
    public int saveMemoByChapter(BookMemo bookMemo){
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
     * The separate id argument, not a field of the paint, chooses between updating the note and
     * inserting the path.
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
	
	/**
	 * Here the manager takes bookId before userId. The percent bounds go in as their
	 * Double.toString text, e.g. 0.5 becomes "0.5".
	 */
	public Cursor getBookDrawByPercent(String bookId, int chapter, double percent, double percentEnd){
		String userId = SystemManager.getInstance().getCurrentUser();
		Cursor cursor = BookDBManager.getInst().getBookDrawLineByPercent(bookId,
				userId, String.valueOf(chapter), String.valueOf(percent), String.valueOf(percentEnd));
		return cursor;
	}

	/**
	 * A non-empty cursor in the chapter's percent range means true. The cursor is closed before
	 * returning.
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
	  * Maps every row to a BookDrawLine with id, chapter, percent, note, offsets, time and color;
	  * the content column is not read. getColumnIndexOrThrow makes a missing column throw instead
	  * of being skipped.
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
	  * Same mapping as the percent query, limited to one chapter, and content again is not read.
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

    /**
     * A null cursor counts as no bookmark.
     */
    public boolean checkBookMarkExistByPage(String bookId, int page){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	Cursor cursor = 
    		BookDBManager.getInst().getBookMarkByPage(bookId,
    				userId, String.valueOf(page));
    	boolean bexist = false;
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
    
    /**
     * Uses the chapter-percent query, the same check that insertBookMarkByPercentInChapter runs
     * before it inserts.
     */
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

    /**
     * Returns -1 without inserting when any bookmark already exists on that page, whatever its
     * chapter. Otherwise it stores page, chapter, the page-in-chapter looked up from the items, a
     * timestamp in seconds and the file name, and returns the insert result.
     */
    public long insertBookMarkByChapterPage(String bookId, int chapter, int page, String fileName){
    	if(checkBookMarkExistByPage(bookId, page)){
    		return -1;
    	}
    	String userId = SystemManager.getInstance().getCurrentUser();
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
    /**
     * The userId argument is not used; the bookmark is stored for the current user through
     * insertBookMarkByChapterPage.
     */
    public long insertBookMark(String userId, String bookId, int chapter, int page, String fileName){
		long ret = insertBookMarkByChapterPage(bookId, chapter, page, fileName);
		return ret;
    }
    /**
     * The bookmark is read first because its syncId is needed after the row is gone. The
     * SyncDeleteNote is queued only when the delete removed rows and that syncId is non-empty.
     */
    public long deleteCurrentUserBookmarkByPage(String bookId, int chapter, int page){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	Bookmark bookMark = BookLogic.this.getCurrentUserBookmarkByChapterPageno(currentUserId, bookId, String.valueOf(chapter), String.valueOf(page));
    	long ret = BookDBManager.getInst().deleteBookMark(bookId, currentUserId, String.valueOf(chapter), String.valueOf(page));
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

    /**
     * @return true if delete the book mark file successfully.
     */
    public boolean deleteBookMarkFileByPage(String bookId, int chapter, int page){
    	// The file name from the bookmark row is joined directly to the personal bookmark folder.
    	// No row, an empty name or a missing file gives false. Only the file is removed, not the
    	// row.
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
    	// Uses the first row in the chapter-percent range. Exceptions from the file system are
    	// swallowed and leave the result false.
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	String fileName = null;
    	Cursor cursor = BookDBManager.getInst().getBookMarkByChapterPercent(bookId, currentUserId, String.valueOf(chapter), String.valueOf(startPercent), String.valueOf(endPercent));
    	if(null != cursor){
    		if(0 < cursor.getCount()){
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
    
    /**
     * Same sync handling as the page variant, keyed by row id. showBookTimeOffIsDelNoteDlg calls
     * it with the bookmark id from OpenBookParams.
     */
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
	
	/**
	 * Returns -1 when the range already has a bookmark. startPercent is stored as percent, and
	 * endPercent is used only for the duplicate check.
	 */
	public long insertBookMarkByPercent(String bookId, int chapter, double percentInChapter,
			double startPercent, double endPercent, String fileName){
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
    /**
     * Collects the syncId of every bookmark in the range before deleting. After a delete that
     * removed at least one row, it queues one SyncDeleteNote for each non-empty id.
     */
    public long deleteCurrentUserBookmarkByPercent(String bookId, int chapter, double startPercent, double endPercent){
    	String currentUserId = SystemManager.getInstance().getCurrentUser();
    	ArrayList<Bookmark> bookMarks = BookLogic.this.getCurrentUserBookmarkByPercent(currentUserId, bookId,
    			String.valueOf(chapter), startPercent, endPercent);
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
    
	/**
	 * Fills only syncId in each Bookmark, which is all the percent-range delete above reads from
	 * them.
	 */
	private ArrayList<Bookmark> getCurrentUserBookmarkByPercent(String msisdn, String booknumber, String chapter,
			double rangefrom, double rangeto) {
		ArrayList<Bookmark> data = new ArrayList<Bookmark>();
		Cursor c = BookDBManager.getInst().getBookMarkByPercent(booknumber, msisdn, chapter,
				String.valueOf(rangefrom), String.valueOf(rangeto));
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Bookmark bookmark = new Bookmark();
					if (!c.isNull(c.getColumnIndexOrThrow("syncId")))
						bookmark.syncId = c.getString(c.getColumnIndexOrThrow("syncId"));
					data.add(bookmark);
				} while (c.moveToNext());
			}
			c.close();
		}
		return data;
	}

	/**
	 * The duplicate check runs on percentInChapter and endPercentInChapter; the percent argument
	 * is stored as given.
	 */
	public long insertBookMarkByPercentInChapter(String bookId, int chapter, double percent,
			double percentInChapter, double endPercentInChapter, String fileName){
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
	
    /**
     * Same flow as the percent-range delete, but both the collection and the delete use the
     * chapter-percent range.
     */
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
     * Order type "0" is fixed here; the two-argument form takes it as a parameter. Any row for the
     * current user with that unique id means true.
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
    
    public Cursor getBookSettingCursor(){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	return BookDBManager.getInst().getBookSetting(userId);
    }
    
    public Cursor getCPBookSettingCursor(){
    	String userId = SystemManager.getInstance().getCurrentUser();
    	return BookDBManager.getInst().getCPBookSetting(userId);    
    }


	/**
	 * Starts from defaults: font size 16 on a pad and 15 elsewhere, background #F4F4F4, black
	 * text, horizontal layout, BL vertical on, font levels 2 and 5, margin 0 and line height 1.0.
	 * Every field except the link color is then replaced from the first settings row when one
	 * exists.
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
				// keeppdfscale is read as a float and any value above 0 turns it on. The two
				// vertical flags are on only for the text "1".
				bookSetting.setKeepPdfScale(cursor.getFloat(cursor.getColumnIndexOrThrow("keeppdfscale"))>0);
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

	/**
	 * Defaults to the #F4F4F4 background and vertical layout. Only those two fields are read back
	 * from the first row.
	 */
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
	 * Counts the current user's setting rows: any row means update, and none or a null cursor
	 * means insert.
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
		// A negative limitDay selects downloaded books through getDownloadedBook(user, true, 2);
		// otherwise books are chosen by deleted days. Only their ids are returned, and nothing is
		// deleted here.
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

	/**
	 * Runs the work on a new thread but joins it at once, so the call blocks until every book is
	 * handled and the listener is called on that worker. The database is updated for all ids in
	 * one call, then each book's extract folder is moved to a trash folder named by the current
	 * time, and finally every entry under the trash root is deleted.
	 */
	public void moveBookList(final List<String> bookIDList,
			final DeleteBookListener listener) {
		final String userId = SystemManager.getInstance().getCurrentUser();
		Thread moveTreadListResult = new Thread(new Runnable() {

			@Override
			public void run() {
				// Gives the worker thread a Looper; the thread never calls Looper.loop.
				Looper.prepare();

				// A null or empty list returns here, after Looper.prepare and before any database
				// or file change.
				if (bookIDList == null || bookIDList.size() < 1) {
					return;
				}

				Calendar calendar = Calendar.getInstance();// 取出系统当前时间
				// The pattern gives a 15-character folder name: eight date digits, an underscore
				// and six time digits.
				SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyyMMdd_HHmmss");

				String strTime = dateformat1.format(calendar.getTime());

				String trashDir = BookManager.getInstance().getBookTrashDir() + "/" + strTime;


				// 一次更新DB
				deleteBookDbByIds(bookIDList, userId);

				for (String bookID : bookIDList) {
					// The BookInfo is read after the database update above. A book with no row is
					// skipped with no listener call, and an exception from the move is swallowed
					// the same way.
					BookInfo bookinfo = getBookInfo(userId, bookID);
					if (bookinfo == null) {
						continue;
					}
					boolean bookIsTrial = bookinfo.getBookIsTrial();

					try {
						moveBookById(userId, bookID, bookIsTrial, trashDir, listener);

						if (bookinfo.getFormat() == 0
							|| bookinfo.getFormat() == 7
							|| bookinfo.getFormat() == 6
							|| bookinfo.getFormat() == 8) {
							deleteEPubInfo(userId, bookID);
						}
					} catch (Exception e) {

					}
				}

				// Deletes every entry in the trash root, not only this run's folder, and counts
				// the successes for the debug log.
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
	 * Synchronized on the instance, so two book lists are never written to the database at the
	 * same time through this method.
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
			// When another local user also has the book downloaded, its files and item rows are
			// left in place, yet the listener still reports success.
			if (listener != null) {
				listener.deleteSuccess(bookId);
			}
			return;
		}

		// 將書籍設定為recovery
		BookDBManager.getInst().restoreBookAllItemDetail(bookId);

		// Item details and the detail's modified time are restored before the files move, so they
		// change even if the move then fails.
		BookDBManager.getInst().restoreBookDetailLastModifiedTime(bookId);

		// 刪除書籍檔案
		File delFd = new File(getBookExtractDirPath(bookId, bookIsTrial));

		// Moving into trash is tried first. If the move fails, an existing folder is deleted in
		// place, and a folder that is already gone counts as a failure.
		BookManager.getInstance().createDir(trashDir);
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

	/**
	 * Deletes only the .png files directly under OEBPS of the given extract path; subfolders and
	 * other image types stay. The user id, book id and trial flag are not used.
	 */
	public void deleteEpub3Img(String userId, String bookId,
			boolean bookIsTrial, String extractDirPath) {
		Log.d("BookLogic", "deleteEpub3Img...");
		// image會存在Extract/OEBPS/底下
		File folder = new File(extractDirPath + "/OEBPS/");
		if (!folder.exists()) {
			return;
		}
		File[] listOfFiles = folder.listFiles();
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
		// True when the download table has rows for this book under another user. A null cursor
		// counts as false.
		Cursor c = BookDBManager.getInst().getBookDownloadedByOtherUser(userId,
				bookId);

		boolean isDownloadedByOtherUser = false;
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
	 * Prefers the series name (ISBNName) of the first row and falls back to the book name when
	 * that is null or empty. No row gives "".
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
	 * Both button listeners are empty, so either button only closes the alert.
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

	/**
	 * Receives the long result of the sync call, which setBookNotify and cancelBookNotify pass on
	 * as soon as the call returns.
	 */
	public interface BookNotifyTicketListener {
		public void onReceivedTicket(long ticket);
	}

	/**
	 * Runs the cancel on the calling thread and hands its result to the listener; the context is
	 * not used. A null listener just drops the result.
	 */
	public void cancelBookNotify(Context context, OrderBookNotificationParam info,
			BookNotifyTicketListener listener) {
		SyncDataLogic syncDataLogic = SyncDataLogic.getInstance();
		long result = syncDataLogic.syncCancelBookNotify(info);

		if (listener != null) {
			listener.onReceivedTicket(result);
		}
	}

	public void setBookNotify(Context context, OrderBookNotificationParam info,
			BookNotifyTicketListener listener) {
		SyncDataLogic syncDataLogic = SyncDataLogic.getInstance();
		long result = syncDataLogic.syncOrderBookNotify(info);

		if (listener != null) {
			listener.onReceivedTicket(result);
		}
	}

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

	/**
	 * Builds a map keyed by the chapter text and skips the chapters listed as masked-not-read.
	 * Each chapter it keeps gets its page count and first page from a per-chapter page query.
	 */
	public Map<String, BookChapterItem> getBookChapterInfo(String bookId) {
		Cursor cursor = BookDBManager.getInst().getChapterDetail(bookId);

		Map<String, BookChapterItem> bookChapterMap = new HashMap<String, BookChapterItem>();

		Log.d("", "getBookChapterInfo cursor Count:" + cursor.getCount());
		int[] maskChapters = getMaskListNotReadChapter(bookId);

		if (cursor.moveToFirst()) {
			do {
				int chapter = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
				// Arrays.binarySearch needs the mask array in ascending order; that order comes
				// from the database query behind getMaskListNotReadChapter.
				if(Arrays.binarySearch(maskChapters,chapter) < 0){

					BookChapterItem bookChapterItem = new BookChapterItem();
					bookChapterItem.setChapterId(cursor.getString(cursor.getColumnIndexOrThrow("chapterId")));
					bookChapterItem.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
					bookChapterItem.setChapterName(cursor.getString(cursor.getColumnIndexOrThrow("name")));

					Cursor pageCursor = BookDBManager.getInst().getBookPageDetail(bookChapterItem.getChapterId());
					// Total and first page are set only when the chapter has pages; otherwise they
					// keep the BookChapterItem defaults.
					if(pageCursor.moveToFirst()){
						bookChapterItem.setTotalPage(String.valueOf(pageCursor.getCount()));
						bookChapterItem.setFirstPage(pageCursor.getString(pageCursor.getColumnIndexOrThrow("pageNo")));
					}

					pageCursor.close();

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

	/**
	 * Keys are a running count from 1 in cursor order, not the stored pageNo, so key "3" is the
	 * third row returned. A null cursor yields an empty map.
	 */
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

					bookPageItemMap.put(String.valueOf(pageNo), bookPageItem);

					pageNo++;
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return bookPageItemMap;
	}

	/**
	 * percent fills both percent and percent_overall, and title holds the chapter number text.
	 */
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
	 * Takes bookId before userId, the reverse of getBookMemoByChapter. For bookmarks,
	 * percent_overall comes from percentInChapter and book_id holds the BDId column.
	 */
	public List<Bookmark> getBookmarksByChapter(String bookId, String userId,
												int chapter) {
		Cursor bookMarkCursor = BookDBManager.getInst().getBookMarkByChapter(userId, bookId, String.valueOf(chapter));

		List<Bookmark> bookMarkList = new ArrayList<Bookmark>();
		if (bookMarkCursor.moveToFirst()) {
			do {
				Bookmark bookmarkInfo = new Bookmark();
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

	/**
	 * Same mapping as getBookMemoByChapter, with the parameters in bookId, userId order.
	 */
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
	 * 定義Delete book listener
	 */
	public interface DeleteBookListener {
		/**
		 * moveBookList's worker calls one of the two methods per book, except for books it skips
		 * because their BookInfo is missing or their move throws.
		 */
		public void deleteSuccess(String bookId);

		public void deleteFail(String bookId);
	}


	public List<Bookmark> getBookmarksByBookID(String userId, String bid) {

		Cursor cursor = BookDBManager.getInst().getBookMark(userId, bid);

		Bookmark bm = null;
		List<Bookmark> bookmarksList = new ArrayList<Bookmark>();
		if (cursor.moveToFirst()) {
			do {
				bm = new Bookmark();

				bm.book_id = cursor.getString(cursor.getColumnIndexOrThrow("BDId"));
				bm.chapter = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
				bm.percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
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

	public List<Comment> getCommentsByBookID(String userId, String bookId) {

		Cursor cursor = BookDBManager.getInst().getBookMemo(userId, bookId);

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


	/**
	 * Numeric columns are parsed from text. A value that fails to parse stops the remaining
	 * numeric fields of that memo, but its text fields are still filled and it is still added.
	 */
	public List<BookMemo> getBookMemoByBookID(String userId,String bookId) {

		Cursor cursor = BookDBManager.getInst().getBookMemo(userId,bookId);
		Log.d("test","getBookMemoByBookID: cursor: " + cursor.getCount());
		BookMemo bookMemo;
		List<BookMemo> bookMemoList = new ArrayList<BookMemo>();
		if (cursor.moveToFirst()) {
			do {
				bookMemo = new BookMemo(userId,bookId);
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


	/**
	 * Text fields are copied as stored. A chapter or page that fails to parse is printed and left
	 * at its default while the paint is still added.
	 */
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

	/**
	 * Same pattern for cuts: file, time and note as text, chapter and page parsed when present.
	 */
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

	/**
	 * These wrappers return the manager's delete result and queue no SyncDeleteNote here.
	 */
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
	 * Copies a fixed database file from the app data directory to DCIM on the SD card path.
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
		// The task reads its arguments by position: session id, book id, user.
		Object[] args = {sessionId,bookId,user};
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.DELETE_ORDER_BOOK_NOTIFICATION, args);
	}

	/**
	 * Removes only the local subscription row; unsubscribeBook sends the server request.
	 */
	public void unsubscribeResult(String userId,String bookId){
		BookDBManager.getInst().deleteSubscription(userId,bookId);
	}

	/**
	 * Queues a request that subscribes to the notifications of a book.
	 */
	public long subscribeBook(String bookId,String productId, String product){
		// Arguments by position: book id, product id, product, session id, user.
		Object[] obj = {bookId,productId,product,UserPreferencesManager.getInstance().getSessionId(),SystemManager.getInstance().getCurrentUser()};
		return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.ORDER_BOOK_NOTIFICATION,obj);
	}

    /**
     * The book's monthly publish time is filled in before the insert, so the stored row carries
     * it.
     */
    public void subscribeBookResult(Subscription subscription) {
    	subscription.setPublishTime(BookDBManager.getInst().getBookMonthlyPublishTime(subscription.getUserId(),subscription.getBookId()));
    	BookDBManager.getInst().insertSubscription(subscription);
    }

	/**
	 * Reads the sync id of the first paint row on the page before deleting; idx serves both as
	 * that lookup's page number and as the delete key. After a successful delete the image file
	 * named by fileName is removed from the personal paint folder, and a paint-type SyncDeleteNote
	 * is queued.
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
		if (BookDBManager.getInst().deleteBookPaintByBookId(user, bookId, idx) > 0) {
			try {
				String paintDir = PersonalLogic.getInstance().getPersonalBookPaintDir();
				File fBookMemoFile = new File(paintDir + fileName);
				if (fBookMemoFile.exists()) {
					fBookMemoFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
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

	/**
	 * The memo is loaded first for its sync id. On a successful delete its file is removed from
	 * the personal memo folder and a memo-type SyncDeleteNote is queued.
	 */
	public void deleteMemoByIndex(String idx, String bookId,String fileName) {
		String user = SystemManager.getInstance().getCurrentUser();
		BookMemo bookMemoInfoById = getBookMemoInfoById(user,bookId,idx);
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
	 * The SyncDeleteNote is recorded for the current user at call time, not for the bookmark's own
	 * user column.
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
	 * Same order as deleteMarkByIndex: read the syncId, delete by id, then queue a draw-line
	 * SyncDeleteNote for the current user.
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
		Log.i("updateMemoNoteByIndex", "updateMemoNoteByIndex ret: " + BookDBManager.getInst().updateMemoNoteByIndex(note,idx));
	}

	/**
	 * Removes only the row and its file in the personal cut folder. No sync id is read and no
	 * SyncDeleteNote is queued.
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
	 * Returns the first memo at that chapter and page, or null. checkCommentExist relies on that
	 * null.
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
	 * Returns every memo in the chapter whose percent lies in the given text range, mapped like
	 * the other comment lists.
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
	 * Replaces the memo instead of editing it: the memo at the comment's chapter and page is
	 * deleted and a new one is inserted. Chapter and page must parse as integers and percent as a
	 * double, and this parsing happens after the delete.
	 */
	public void modifyComment(String userId, Comment comment) {
		if (comment == null ) {
			return ;
		}

		deleteComment(userId, comment.book_id, comment.chapter, comment.pageno);

		BookMemo bookMemo = new BookMemo(userId,comment.book_id);
		bookMemo.setChapter(Integer.parseInt(comment.chapter));
		bookMemo.setContents(comment.comment);
		bookMemo.setLastModifiedTime(comment.create_date);
		bookMemo.setPageNo(Integer.parseInt(comment.pageno));
		// The comment's single percent is stored as both percentInChapter and percent, and pos is
		// set to 0.
		bookMemo.setPercentInChapter(Double.parseDouble(comment.percent));
		bookMemo.setPercent(Double.parseDouble(comment.percent));
		bookMemo.setPos(0.0F);
		insertBookMemo(bookMemo);
	}

	public long insertBookMemo(BookMemo memo) {
		return BookDBManager.getInst().insertBookMemo(memo);
	}

	public boolean checkBookMarkExist(String userId, String bid, int chapter, int pageno){
		return checkBookMarkExist(userId,bid,String.valueOf(chapter),String.valueOf(pageno));
	}

	/**
	 * A bookmark exists when the chapter-page lookup returns one; the int overload converts its
	 * numbers to text first.
	 */
	public boolean checkBookMarkExist(String userId, String bid, String chapter, String pageno){
		if(getCurrentUserBookmarkByChapterPageno(userId,bid,chapter,pageno)==null){
			return false;
		}else{
			return true;
		}
	}

	
    /**
     * Reads only the first matching row. syncId stays unset when its column is NULL, and book_id
     * comes from the argument, not the row.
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
            if(!c.isNull(c.getColumnIndexOrThrow("syncId")))
            	bookmark.syncId = c.getString(c.getColumnIndexOrThrow("syncId"));
        }
        c.close();

        return bookmark;
    }
    
    /**
     * Maps every bookmark in the chapter-percent range, with syncId filled only where the column
     * is not NULL.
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
    
    /**
     * Here book_id is read from the row's bookId column rather than taken from an argument.
     */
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
	 * Parses the rate column of the download row as text. No row, an empty value or a parse error
	 * gives 0. The one-argument overload below reads the same column with getDouble for the
	 * current user.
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
	 * Chapter and page go in as text with reason "1". True when at least one row changed.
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
		return (getCommentByChapterPageno(msisdn,contentbookid,chapter,pageNo)!=null)?true:false;
	}

	public Cursor getSubscriptionDetailByISBN(String msisdn, String contentbookid) {
		return BookDBManager.getInst().getSubscriptionDetailByISBN(contentbookid,msisdn);
	}
	
	/**
	 * Defaults to true, so a book with no download row counts as read. An existing row is unread
	 * when rate is null, empty or exactly the text "0"; another spelling such as "0.0" does not
	 * match.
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
	 * Fills from the first recommend row and adds chapter and page from the book's limitation row
	 * when there is one. Title and picture go into both the shown fields and the db_ fields.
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
	 * Returns the chapter and page of the first limitation row, or null when the book has none.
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
		// The loader watches the settings URI for the given user and refreshes at most once a
		// second.
		CursorLoader cursorLoader = new CursorLoader(context, BookDBProvider.URI_BookSetting, null, selection, selectionArgs, null);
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
	 * Treats all paths as one page, identified by the first item's user, book and page. If that
	 * page already has paint, the last note row's note goes onto the first new path, and when a
	 * sync id exists every new path takes it and is marked modified. An empty list returns 0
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
				if(i==0)
					Datas.get(i).setNote(p.getNote());
				if(p.getSyncId()!=null&&!p.getSyncId().equals("")){
					Datas.get(i).setSyncId(p.getSyncId());
					Datas.get(i).setIsModified(true);
				}
			}	
		}
		return BookDBManager.getInst().insertPaintPath(Datas);
		
	}
	/**
	 * Reads the page's sync id before deleting every path on the page, then queues one paint
	 * SyncDeleteNote when rows were removed and the id is non-empty.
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
		if(res>0&&p.getSyncId()!=null&&!p.getSyncId().equals("")){
			SyncDeleteNote note = new SyncDeleteNote(userId,SyncDeleteNote.notetype.BookPaint.ordinal());
			note.setSyncId(p.getSyncId());
			BookDBManager.getInst().insertSyncDeleteNote(note);
		}
		return res;
	}
	
	/**
	 * Parses the pageNo text of the current user's download row. No row, an empty value or a parse
	 * error gives 0.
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
	 * Deletes through the ContentResolver instead of BookDBManager. The memo is read first for its
	 * sync id, and a memo SyncDeleteNote is queued after a successful delete.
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
	 * Deletes by _id only and returns the number of rows removed.
	 */
	public int deleteBookMemoInfo(ContentResolver contentResolver, long bookMemoId){
		return contentResolver.delete(BookDBProvider.URI_BookMemo, BookMemoTable._id + " = ? ", new String[]{"" + bookMemoId});
	}
	
	/**
	 * pageInChapter is looked up from the page number, so pageNo must not be null because intValue
	 * is called on it. A null cut is ignored.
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
		values.put("pageInChapter", BookDBManager.getInst().getPageInChapterByBookId(bookCut.getBookId(), bookCut.pageNo.intValue()));
		contentResolver.insert(BookDBProvider.URI_BookCut, values);
	}
	
	/**
	 * Partial update by _id: chapter and page are written only when above 0, and text fields only
	 * when non-empty. A non-empty syncId also sets isModified to 1.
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
		if(bookMemo.syncId != null && !"".equals(bookMemo.syncId)){
			values.put("syncId", bookMemo.syncId);
			values.put("isModified", 1);
		}

		contentResolver.update(BookDBProvider.URI_BookMemo, values, where, selectionArgs);
	}
	
	/**
	 * Loops over every row but keeps only the last. userId and bookId come from the arguments, not
	 * the row, and null is returned when nothing matches.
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
	
	/**
	 * Matches on BDId, built as userId + "_" + bookId, and on the page number. Example: user "u1"
	 * and book "b9" query BDId "u1_b9".
	 */
	public List<BookMemo> getBookMemoInfo(ContentResolver contentResolver, String userId,String bookId, int pageno) {
		String[] selectionArgs = new String[2];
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
		        	bookMemo.syncId = cursor.getString(cursor.getColumnIndexOrThrow("syncId"));    
		            
		            bookMemoList.add(bookMemo);
		        } while(cursor.moveToNext());
		    }
		    cursor.close();
		}
		return bookMemoList;
	}
	
	/**
	 * Appending LIMIT 1 to the descending _id sort returns only the newest memo on the page; -1
	 * when there is none.
	 */
	public int getLastBookMemoInfoId(ContentResolver contentResolver, String userId, String bookId, int pageNo) {
		int id = -1;
		String where = "userId = ?"+
			" AND "+ "bookId = ?"+
			" AND "+ "pageNo = ?";
		String[] selectionArgs = new String[3];
		selectionArgs[0] = userId;
		selectionArgs[1] = bookId;
		selectionArgs[2] = "" + pageNo;
		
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
	 * The new row id is parsed from the returned URI and written back into bookMemo._id. syncId is
	 * not written.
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
		bookMemo._id = ContentUris.parseId(contentResolver.insert(BookDBProvider.URI_BookMemo, values));	
	}


    /**
     * The reason is always "1" for the current user.
     */
    public void updateBookLastReadTimeByRate(String bookId, String chapter, double Accumulationrate) {
        String userId = SystemManager.getInstance().getCurrentUser();
        int reason = 1;
        BookDBManager.getInst().updateBookLastReadTimeByRate(userId, bookId, chapter, Accumulationrate, String.valueOf(reason));
    }

    /**
     * The accumulated rate is also set to the same value.
     */
    public void updateBookLastReadTimeByPage(String bookId, String pageId, String itemId, float rate) {
        String userId = SystemManager.getInstance().getCurrentUser();
        int reason = 1;
        BookDBManager.getInst().updateBookLastReadTimeByPage(userId, bookId, pageId, itemId, rate, String.valueOf(reason));
        BookDBManager.getInst().updateBookAccumulationRate(userId, bookId, rate);
    }

    /**
     * Parses the chapter text of the download row; the result is 0 when it is absent or cannot be
     * parsed.
     */
    public int getLastReadChapter(String id) {
        int latestChapter = 0;
        String userId = SystemManager.getInstance().getCurrentUser();
        Log.d("BookLogic", "getLastReadChapter userId:" + userId);
        Cursor bookInfo = BookDBManager.getInst().getBookDownloaded(userId, id);
        if (bookInfo != null) {
            if (bookInfo.moveToFirst()) {
                try {
                    String latest_chapter = bookInfo.getString(bookInfo.getColumnIndexOrThrow("chapter"));
                    if (latest_chapter != null && !"".equals(latest_chapter)) {
                        latestChapter = Integer.parseInt(latest_chapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bookInfo.close();
        }
        return latestChapter;
    }

    /**
     * Reads rate with getDouble. No row or a read error gives 0.
     */
    public double getLastReadPercent(String bookId) {
        double rate = 0.00;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor bookInfo = BookDBManager.getInst().getBookDownloaded(userId, bookId);
        if (bookInfo.moveToFirst()) {
            try {
                rate = bookInfo.getDouble(bookInfo.getColumnIndexOrThrow("rate"));
            } catch (Exception e) {
                e.printStackTrace();
                rate = 0.00;
            }
        }
        bookInfo.close();
        return rate;
    }

    /**
     * The provider gets the sort clause as the third selection argument, after user and book; the
     * selection itself is null. Each of these loaders refreshes at most once a second.
     */
    public CursorLoader getMonitorBookMarkCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMarkList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    /**
     * Same bookmark list, newest modification first.
     */
    public CursorLoader getMonitorBookMarkCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMarkList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    /**
     * The paint, draw-line and memo loaders below follow the same pattern with their own provider
     * URIs.
     */
    public CursorLoader getMonitorBookPaintCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookPaintList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookPaintCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookPaintList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookDrawLineCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookDrawLineList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookDrawLineCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookDrawLineList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookMemoCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMemoList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookMemoCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMemoList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    /**
     * Both branches return 3 to 7, so pad and phone get the same list.
     */
    public int[] getLetterSpacingList() {
        if (SystemManager.getInstance().isPad()) {
            return new int[]{3, 4, 5, 6, 7};
        } else {
            return new int[]{3, 4, 5, 6, 7};
        }
    }


    /**
     * On a successful parse it stores the direction ("1" for rtl, otherwise "0") and rewrites the
     * chapter tables. When isUpdate is set it uses the upgrade variant, which marks chapters and
     * items as downloaded. The context is not used.
     */
    public boolean parseEpubMata(Context context, String bookId, String dir, boolean isUpdate) {
        EPubParser ePubParser = new EPubParser(dir);
        boolean isParseSuccess = ePubParser.parse();

        if (isParseSuccess) {
            BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");

            if (isUpdate) {
                insertChpaterInfoforUpgrade(bookId, ePubParser.getChapterItems());
            } else {
                insertChpaterInfo(bookId, ePubParser.getChapterItems());
            }
        }

        return isParseSuccess;

    }

    public boolean parseEpub3Mata(Context context, String bookId, String dir) {
        return parseEpub3Mata(context, bookId, dir, false);
    }

    /**
     * Also stores the orientation when the parser provides one, then rebuilds chapters from both
     * the navigation list and the page list.
     */
    public boolean parseEpub3Mata(Context context, String bookId, String dir, boolean isUpdate) {
        boolean isParseSuccess = false;

        EPubParser ePubParser = new EPubParser(dir);
        isParseSuccess = ePubParser.parse();

        if (isParseSuccess) {
            BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");

            EPubBaseStructure.EpubInfo ePubInfo = ePubParser.getEPubInfo();
            if (ePubInfo != null && ePubInfo.orientation != null) {
                BookDBManager.getInst().updateBookDownloadedOrientation(SystemManager.getInstance().getCurrentUser(), bookId, ePubInfo.orientation);
            }
            insertChpaterInfo(bookId, ePubParser.getChapterItems(), ePubParser.getPageList(), isUpdate);
        }
        return isParseSuccess;

    }

    /**
     * Deletes the book's downloaded-chapter, chapter and item rows, then inserts new ones. Without
     * isUpdate, chapters come straight from nav_list. With isUpdate, a chapter list is rebuilt in
     * page order, and each page becomes one item tied to a chapter by its content source. nav_list
     * is changed in place during the rebuild.
     */
    public void insertChpaterInfo(String bookId, ArrayList<ChapterItem> nav_list, Map<String, String> pageList, boolean isUpdate) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();
        int chapterListSize = nav_list.size();
        int pageListSize = pageList.size();

        ArrayList<ChapterItem> chapterList = new ArrayList<ChapterItem>();
        // With isUpdate but an empty navigation or page list, chapterList stays empty, so no
        // chapter rows are written and the items carry no chapter.
        if (isUpdate && chapterListSize != 0 && pageListSize != 0) {
            			/*
			 *   1 針對有nav-label: 如果直接按row順序對應到nav_list, 會無法判斷重複跟沒有被對應的欄位
			 *   2 針對沒有nav-label, 會對應到"插圖", 則數量不確定.
			 *   3 所以最好的方法是從頭開始, 只對有nav-label的item, 去對nav_list欄位的.
			 *   4 即使nav_label底下有2個, 也會變成兩行, 此時需要把nav_list裡加入2個item, 以達到row數對應.
			 */
            ArrayList<String> pageListStr = null;

            pageListStr = new ArrayList<String>();
            // pageList is keyed by 1-based page numbers as text; this copies it into a 0-based
            // list in page order.
            for (int i = 0; i < pageListSize; i++) {
                pageListStr.add(pageList.get(String.valueOf(i + 1)));
            }

            // If a page names p-cover and no navigation source does, a cover entry with id "1" is
            // put at the front of nav_list. At most one entry is added.
            boolean coverPageExist = false;
            for (int i = 0; i < pageListSize; i++) {
                String page = pageListStr.get(i);
                if (page.toLowerCase().contains("p-cover")) {
                    for (int j = 0; j < chapterListSize; j++) {
                        if (nav_list.get(j).content_src.toLowerCase().contains("p-cover")) {
                            coverPageExist = true;
                            break;
                        }
                    }
                    if (!coverPageExist) {
                        nav_list.add(0, new ChapterItem("1", 0, "書封", page, "", true));
                        break;
                    }
                }
            }
            coverPageExist = false;

            // Same from the end for p-colophon: the entry is appended with the next id after the
            // original count.
            for (int i = pageListSize - 1; i >= 0; i--) {
                String page = pageListStr.get(i);
                if (page.toLowerCase().contains("p-colophon")) {
                    for (int j = nav_list.size() - 1; j >= 0; j--) {
                        if (nav_list.get(j).content_src.toLowerCase().contains("p-colophon")) {
                            coverPageExist = true;
                            break;
                        }
                    }
                    if (!coverPageExist) {
                        nav_list.add(new ChapterItem(String.valueOf(++chapterListSize), 0, "版權頁", page, "", true));
                        break;
                    }
                }
            }

            // rn numbers the rebuilt chapters from 1 in page order.
            int rn = 1;
            int replace_num_for_page = 0; // 從頭開始替換內容
            for (int i = replace_num_for_page; i < pageListSize; i++) {
                String page = pageListStr.get(i);
                boolean foundInNav = false;
                boolean nextPageIsMatch = false;
                ChapterItem item;
                int p1 = -1;
                int matchIndex = -1;
                // The first navigation entry whose source contains the page name matches. It is
                // removed afterwards so it cannot match a later page.
                for (int j = 0; j < nav_list.size(); j++) {
                    item = nav_list.get(j);
                    if (item.content_src.toLowerCase().contains(page.toLowerCase())) {
                        p1 = j;
                        matchIndex = j;
                        foundInNav = true;
                        break;
                    }
                }
                if (p1 != -1) {
                    ChapterItem item2 = nav_list.get(p1);
                    chapterList.add(new ChapterItem(String.valueOf(rn), item2.playOrder, item2.navLabel, item2.content_src, item2.filePathTag, item2.showInCatalog));
                    ++rn;
                    // when one page nav is removed, check whether this page has another page nav
                    if (nav_list.size() > matchIndex + 1 && nav_list.get(matchIndex + 1).content_src.toLowerCase().contains(page.toLowerCase())) {
                        nextPageIsMatch = true;
                    }
                    nav_list.remove(p1);
                    if (nextPageIsMatch) {
                        // handle the same page again for its next nav entry
                        i--;
                        continue;
                    }
                }
                // Unmatched pages: p-fmatter- names get an illustration label from the next three
                // digits (p-fmatter-007 gives 插圖7, 000 gives ""), p-titlepage gets the title-page
                // label, and other p- names use the three characters after "p-" (p-012 gives
                // 內文頁12). These entries stay out of the catalog.
                if (!foundInNav) {
                    if (page.toLowerCase().startsWith("p-fmatter-")) {
                        int startIndex = "p-fmatter-".length();
                        String nav_label_number = page.substring(startIndex, startIndex + 3);
                        int fInt = 0;
                        try {
                            fInt = Integer.parseInt(nav_label_number);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        String nav_label = (fInt > 0) ? "插圖" + fInt : "";
                        chapterList.add(new ChapterItem(String.valueOf(rn), 0, nav_label, page, "", false));
                        ++rn;
                    }
                    else if (page.startsWith("p-titlepage")) {
                        chapterList.add(new ChapterItem(String.valueOf(rn), 0, "書名頁", page, "", false));
                        ++rn;
                    }
                    else if(page.contains("p-") && page.length() > 4){
                        String nav_label_number = page.substring(2, 5);

                        int fInt = 0;
                        try {
                            fInt = Integer.parseInt(nav_label_number);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        String nav_label = (fInt > 0) ? "內文頁" + fInt : "";
                        chapterList.add(new ChapterItem(String.valueOf(rn), 0, nav_label, page, "", false));
                        ++rn;
                    }
                }

            }

            // Ids are renumbered 1 to n in list order; these ids become the stored chapter
            // numbers.
            for (int i = 0; i < chapterList.size(); i++) {
                ChapterItem item = chapterList.get(i);
                item.id = String.valueOf(i + 1);
            }
        }

        String chapterId;
        String userIdFixed;

        // Example: book "B1" and item id "3" give chapter id "B1_3", chapter 3 and BDId
        // "<user>_B1". Integer.parseInt on the id means every id must be numeric.
        if (isUpdate) {
            for (ChapterItem item : chapterList) {
                //{bookId}_{chapter}
                chapterId = bookId + "_" + item.getId();
                userIdFixed = userId;
                ChapterDownloaded cd = new ChapterDownloaded();
                cd.userId = userIdFixed;
                cd.chapterId = chapterId;
                cd.bookId = bookId;
                cd.chapter = Integer.parseInt(item.getId());
                cd.BDId = userIdFixed + "_" + bookId;
                cd_list.add(cd);

                ChapterDetail ct = new ChapterDetail();
                ct.bookId = bookId;
                ct.chapterId = chapterId;
                ct.chapter = Integer.parseInt(item.getId());
                ct.name = item.getNavLabel();
                ct.fileName = item.getContentSrc();
                // for showing in the catalog
                ct.showInCatalog = item.showInCatalog;
                ct_list.add(ct);
            }

        } else {
            for (ChapterItem item : nav_list) {
                //{bookId}_{chapter}
                chapterId = bookId + "_" + item.getId();
                userIdFixed = userId;
                ChapterDownloaded cd = new ChapterDownloaded();
                cd.userId = userIdFixed;
                cd.chapterId = chapterId;
                cd.bookId = bookId;
                cd.chapter = Integer.parseInt(item.getId());
                cd.BDId = userIdFixed + "_" + bookId;
                cd_list.add(cd);

                ChapterDetail ct = new ChapterDetail();
                ct.bookId = bookId;
                ct.chapterId = chapterId;
                ct.chapter = Integer.parseInt(item.getId());
                ct.name = item.getNavLabel();
                ct.fileName = item.getContentSrc();
                // for showing in the catalog
                ct.showInCatalog = item.showInCatalog;
                ct_list.add(ct);
            }
        }

        pageList.entrySet().iterator();
        Log.d("", "ItemDetail pageMap:" + pageList.size());

        // a page without a matching chapter keeps the previous page's chapter
        chapterId = "";
        String chapterNum = "";
        String page_src;
        // Example: three pages where only page 1 starts chapter 2 give items B1_2_1, B1_2_2 and
        // B1_2_3, all in chapter 2. Pages before the first matched chapter get an empty chapter
        // id, item ids like "_1" and no chapter number.
        for (int i = 1; i <= pageList.size(); i++) {
            page_src = pageList.get(String.valueOf(i));
            if (page_src != null) {
                if (isUpdate) {
                    for (ChapterItem item : chapterList) {
                        if (page_src.equals(item.getContentSrc())) {
                            chapterId = bookId + "_" + item.getId();
                            chapterNum = item.getId();
                        }
                    }
                } else {
                    for (ChapterItem item : nav_list) {
                        if (page_src.equals(item.getContentSrc())) {
                            chapterId = bookId + "_" + item.getId();
                            chapterNum = item.getId();
                        }
                    }
                }
                Log.d("", "ItemDetail pchapterId:" + chapterId);
                Log.d("", "ItemDetail page:" + page_src + "," + i);

                ItemDetail itt = new ItemDetail();
                itt.itemId = chapterId + "_" + i;
                itt.bookId = bookId;
                itt.chapterId = chapterId;
                itt.rank = i;
                itt.fileName = page_src;
                itt.urlFileName = chapterNum;
                itt.pageNo = i;
                if (!chapterNum.equals("")) {
                    itt.chapter = Integer.parseInt(chapterNum);
                }
                it_list.add(itt);
            }
        }

        // The three tables are written in the order they were cleared: downloaded chapters,
        // chapter details, items.
        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

    /**
     * Each navigation entry becomes one chapter with a single item: item id "<chapterId>_1", rank
     * equal to the chapter number, and the chapter number text as urlFileName. The item's page and
     * chapter are left unset.
     */
    public void insertChpaterInfo(String bookId, ArrayList<ChapterItem> nav_list) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        String chapterId;
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();
        for (ChapterItem item : nav_list) {
            //{bookId}_{chapter}
            chapterId = bookId + "_" + item.getId();

            ChapterDownloaded cd = new ChapterDownloaded();
            cd.userId = userId;
            cd.chapterId = chapterId;
            cd.bookId = bookId;
            cd.chapter = Integer.parseInt(item.getId());
            cd.BDId = userId + "_" + bookId;
            cd_list.add(cd);

            ChapterDetail ct = new ChapterDetail();
            ct.bookId = bookId;
            ct.chapterId = chapterId;
            ct.chapter = Integer.parseInt(item.getId());
            ct.name = item.getNavLabel();
            ct.fileName = item.getContentSrc();
            ct_list.add(ct);


            ItemDetail itt = new ItemDetail();
            itt.itemId = chapterId + "_" + "1";
            itt.bookId = bookId;
            itt.chapterId = chapterId;
            itt.rank = Integer.parseInt(item.getId());
            itt.fileName = item.getContentSrc();
            itt.urlFileName = item.getId();
            it_list.add(itt);
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }


    /**
     * Like the two-argument form, but chapters and items are marked downloaded and each item gets
     * page 1 and its chapter number.
     */
    public void insertChpaterInfoforUpgrade(String bookId, ArrayList<ChapterItem> nav_list) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        String chapterId;
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();
        for (ChapterItem item : nav_list) {
            //{bookId}_{chapter}
            chapterId = bookId + "_" + item.getId();

            ChapterDownloaded cd = new ChapterDownloaded();
            cd.userId = userId;
            cd.bookId = bookId;
            cd.chapterId = chapterId;
            cd.BDId = userId + "_" + bookId;
            cd.isDownloaded = true;
            cd.chapter = Integer.parseInt(item.getId());
            cd_list.add(cd);

            ChapterDetail ct = new ChapterDetail();
            ct.bookId = bookId;
            ct.chapterId = chapterId;
            ct.chapter = Integer.parseInt(item.getId());
            ct.name = item.getNavLabel();
            ct.fileName = item.getContentSrc();
            ct_list.add(ct);


            ItemDetail itt = new ItemDetail();
            itt.bookId = bookId;
            itt.itemId = chapterId + "_" + "1";
            itt.chapterId = chapterId;
            itt.rank = Integer.parseInt(item.getId());
            itt.pageNo = 1;
            itt.fileName = item.getContentSrc();
            itt.urlFileName = item.getId();
            itt.chapter = Integer.parseInt(item.getId());
            itt.isDownloaded = true;
            it_list.add(itt);
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

    // adds one downloaded placeholder chapter and item, all keyed by the given id
    public void addChapterItemForUpgrade(String userId, String bookId) {
        // Unlike the methods above it clears nothing first, and uses -1 for chapter, page and
        // rank.
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();

        ChapterDownloaded cd = new ChapterDownloaded();
        cd.userId = userId;
        cd.chapterId = bookId;
        cd.bookId = bookId;
        cd.chapter = -1;
        cd.BDId = userId + "_" + bookId;
        cd.isDownloaded = true;
        cd_list.add(cd);

        ChapterDetail ct = new ChapterDetail();
        ct.bookId = bookId;
        ct.chapterId = bookId;
        ct.chapter = -1;
        ct.name = "";
        ct_list.add(ct);

        ItemDetail itt = new ItemDetail();
        itt.chapterId = bookId;
        itt.bookId = bookId;
        itt.itemId = bookId;
        itt.isDownloaded = true;
        itt.fileName = bookId;
        itt.urlFileName = "";
        itt.pageNo = -1;
        itt.chapter = -1;
        itt.rank = -1;
        it_list.add(itt);

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

    /**
     * Rebuilds the chapter tables only when parsing succeeds; a failed parse leaves the existing
     * rows untouched.
     */
    public boolean parsePurePdfMata(String bookId, String dir) {
        boolean isParseSuccess = false;

        PurePdfMeta purePdfMeta = new PurePdfMeta(bookId, dir);
        isParseSuccess = purePdfMeta.parse();

        if (isParseSuccess) {
            insertChpaterInfoByPurePDF(bookId, purePdfMeta.chapterList);
        }

        return isParseSuccess;

    }

    /**
     * Old rows are cleared first, so a null or empty map leaves the book with no chapter rows.
     * Each entry becomes a chapter and each of its pages an item whose rank equals the page
     * number. Chapters without pages still get chapter rows, and the HashMap key order decides the
     * insert order.
     */
    public void insertChpaterInfoByPurePDF(String bookId, HashMap<Integer, PurePdfMeta.ChapterStructure> chapterMap) {
        String userId = SystemManager.getInstance().getCurrentUser();

        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        if (chapterMap == null || chapterMap.size() <= 0) {
            return;
        }

        String chapterId;
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();

        for (int chapterNum : chapterMap.keySet()) {
            PurePdfMeta.ChapterStructure chapterStructure = chapterMap.get(chapterNum);

            //{bookId}_{chapter}
            chapterId = bookId + "_" + chapterNum;

            ChapterDownloaded cd = new ChapterDownloaded();
            cd.userId = userId;
            cd.bookId = bookId;
            cd.chapterId = chapterId;
            cd.BDId = userId + "_" + bookId;
            cd.chapter = chapterNum;
            cd_list.add(cd);

            ChapterDetail ct = new ChapterDetail();
            ct.bookId = bookId;
            ct.chapterId = chapterId;
            ct.chapter = chapterNum;
            ct.name = chapterStructure.chapterName;
            ct.fileName = "";
            ct_list.add(ct);

            if (chapterStructure.pages == null || chapterStructure.pages.size() <= 0) {
                continue;
            }

            for (int pageNum : chapterStructure.pages) {
                ItemDetail itt = new ItemDetail();
                itt.bookId = bookId;
                itt.itemId = chapterId + "_" + pageNum;
                itt.chapterId = chapterId;
                itt.pageNo = pageNum;
                itt.rank = pageNum;
                itt.chapter = chapterNum;
                itt.fileName = "";
                itt.urlFileName = "";
                it_list.add(itt);
            }
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

	/**
	 * Projects only _id and description of the book detail row, matched on bookId = truckID.
	 */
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
		// The fifth argument carries validOnly as "1" or "0", with the current user at call time
		// as the first.
		if(validOnly) {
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

		// The third argument "catalogOrder" is added only when orderByCatalogOrder is true;
		// otherwise only user and book are sent.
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


		// Runs the provider query synchronously with four arguments and no valid-only flag, using
		// the given user instead of the current one.
		String[] selectionArgs = new String[]{userId, bookId, null, sortOrder};
		ret = cr.query(contentUri, null, null, selectionArgs, null);

		return ret;
	}

	/*
	 * 是否有章節結構 (檔案類型 1, 2, 3 不查詢)
	 */
	public boolean haveBookCategories(String bookId, String bookFilePath, int fileType) {
		boolean havBookCategories = false;
		if (fileType == 1 || fileType == 2 || fileType == 3) {
			return havBookCategories;
		}

		Cursor cursor = null;
		try {
			// Any row in the masked chapter download info means the book has chapters. Errors are
			// printed and give false.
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

	/**
	 * Always ascending, with validOnly passed through.
	 */
	public CursorLoader getMonitorBookCatalogByMaskCursorLoader(Activity activity, String bookId, boolean validOnly) {
		CursorLoader cursorLoader = null;

		cursorLoader = getMonitorBookInfoCatalogByMaskCursorLoader(activity, bookId, true, validOnly);
		return cursorLoader;
	}

	/**
	 * masked picks the masked-item provider; otherwise the streaming queue provider is watched
	 * with the same book and chapter arguments.
	 */
	public CursorLoader getMonitorChapterAllItemCursorLoader(Activity activity, String bookId, int chapterNo, boolean masked) {
		CursorLoader cursorLoader = null;
		Uri contentUri = null;

		String[] selectionArgs = new String[]{bookId, String.valueOf(chapterNo)};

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
	 * Synchronous counterpart of the loader: masked passes true to getBookAllItemByMask.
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
		// When the chapter is not readable, the join-rent prompt is shown with an empty package
		// id.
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

		// An empty limitation list means every chapter is readable; otherwise only the listed
		// chapters are. A null cursor gives false. Example: list {1, 2} with chapter 3 gives
		// false, and an empty list gives true.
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
		// Same rule by page number: an empty list allows every page.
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

		// Copies the list into an int array; an empty list returns a new zero-length array.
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

		// The array keeps the cursor's order, which getBookChapterInfo then binary-searches.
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

	/**
	 * Does nothing offline. When notification is allowed or the user is logged out, it shows the
	 * buy dialog for isPurchased 0 or type "2" and the join-rent prompt otherwise. A logged-in
	 * user with notification off toggles the book notification: cancel when already booked, set
	 * otherwise.
	 */
	public void buyOrJoinOrSubscribe(Activity context, OrderBookNotificationParam param, boolean canNotify, boolean isBooked, int isPurchased, BookNotifyTicketListener listener) {

		if (SystemManager.checkNetWorkState(context)) {
			PersonalLogic personalMgr = PersonalLogic.getInstance();
			boolean isLogin = personalMgr.isLogin();

			if (canNotify || !isLogin) {
				if (isPurchased == 0 || param.getType().equals("2")) {
					this.showBuyBookDlg(context);
				} else {
					this.showJoinRentDlg(context, param.getPkg_id());
				}
			} else {
				if (isBooked) {
					cancelBookNotify(context, param, listener);
				} else {
					setBookNotify(context, param, listener);
				}
			}
		}
	}

	/**
	 * Logged-in users are offered the monthly plan; others get a login prompt. The left button
	 * clears the UTM string.
	 */
	private void showBuyBookDlg(Activity context) {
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
				DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialogFragment.setTitle(context.getString(R.string.kbook_alert) + "\n\n" + message);
		dialogFragment.setCancelable(false);

		dialogFragment.setLeftButton(context.getString(R.string.reader_button_no), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SystemManager.getInstance().setUtmStr("");
				dialogFragment.dismiss();
			}
		});

		dialogFragment.setRightButton(rightButtonStr, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogFragment.dismiss();

				// isLogin was captured when the dialog was built, so logging in while it is open
				// does not change this action. The login path finishes the calling activity unless
				// it is MainActivityV5.
				if (isLogin) {
					if (HBApplication.getInstance().isNetworkConnectivity()) {
						SystemManager.getInstance().addToMonthPkgURI(context);
					}
				} else {
					// JUMP to WebLogin
					SystemManager.getInstance().setUtmStr("");
					Intent it1 = new Intent();
					it1.setClass(context, WebLoginActivity.class);
					context.startActivity(it1);

					if (!(context instanceof MainActivityV5))
						context.finish();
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
	 * Same login split as showBuyBookDlg, but the logged-in action opens the book's store page,
	 * and the left button leaves the UTM string as it is.
	 */
	public void showGoToBookstoreBuyBook(Activity context, String bookId) {
		boolean isLogin = PersonalLogic.getInstance().isLogin();
		String message = "";
		if (isLogin) {
			message = context.getString(R.string.kbook_alert_go_to_bookstore_buy);
		} else {
			message = context.getString(R.string.kbook_alert_no_login);
		}

		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
				DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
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
					// On a pad the login intent is built with the application context as its
					// package context; both branches start it from the given activity.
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
	 * Uses rent prompt type 0. A logged-out user gets the type-0 login prompt.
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
	 * A logged-out user gets the type-0 login prompt whatever type is passed; only logged-in users
	 * see the rent prompt of that type.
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

		// Types 1 and 2 use the v2 and v3 texts with a bare newline as title. Type 0 and any other
		// value use the alert title and the first text.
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
				DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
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

				// The rent page opens only with a network connection; without one the dialog just
				// closes.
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
		// Types map to login texts as in showDialogForRent. The right button opens the web login
		// and finishes the activity unless it is MainActivityV5.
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
				DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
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

	/**
	 * One-button notice with the trial-book failure text. Both listeners do nothing, and the
	 * dialog can be cancelled.
	 */
	public void showCallCenterDlg(Context context) {
		String message = "";
		String des = context.getString(R.string.reader_trailbook_fail);
		String rightButtonText = "確認";
		String title = context.getString(R.string.kbook_alert);
		message = title + "\n\n" + des;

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

	/**
	 * True when the book has any readable-chapter limitation row.
	 */
	public boolean checkTrialChByBook(String bookId) {
		int canReadCount = 0;
		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByChapter(bookId);
		if (cursor != null) {
			canReadCount = cursor.getCount();
			cursor.close();
		}

		Log.d("", "checkTrialChByBook " + canReadCount);

		return canReadCount > 0 ? true : false;
	}

	public boolean checkTrialChPageByBook(String bookId) {
		int canReadCount = 0;

		Cursor cursor = BookDBManager.getInst().getBookLimitationCanReadListByPage(bookId);
		if (cursor != null) {
			canReadCount = cursor.getCount();
			cursor.close();
		}

		return canReadCount > 0 ? true : false;
	}

	/**
	 * Push clicks reuse clickBuyBook with Push_Msg as the source.
	 */
	public void clickPushBuyBook(OnFragmentAction onFragmentAction,
			String bookId) {
		clickBuyBook(onFragmentAction, bookId, BookSelfType.Push_Msg);
	}

	/**
	 * 在用戶的書城，點選書籍想要購買
	 */
	public void clickBuyBook(OnFragmentAction onFragmentAction, String bookId, BookSelfType type) {

		// Returns at once when the network check fails.
		if (!SystemManager.checkNetWorkState(onFragmentAction.getActivity())) {
			return;
		}

		String userID = SystemManager.getInstance().getCurrentUser();
		BookInfo bookInfo = getBookInfo(userID, bookId);
		try {

			// Recommended books are always available. Others start available: an off book stays
			// available only with an extended order that is not off, and an expired rental only
			// with an extended order on time. A missing or unavailable book gets the bookstore
			// prompt; an available one goes to BookShelfLogic.openBookOrInfo.
			boolean bookAvailable = false;
			if (bookInfo != null) {
				/** 推薦書籍直接允許開書 **/
				if (!bookInfo.getIsRecommend()) {
					bookAvailable = true;

					if (bookInfo.isBookOff()) {
						bookAvailable =  bookInfo.getExtendInfo() != null && !bookInfo.getExtendInfo().isBookOff();

						if(SystemManager.DBG_MSG && bookAvailable){
							Log.w("BookLogic", "書籍已退租 or 退書");
						}

					}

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
		if (!SystemManager.checkNetWorkState(onFragmentAction.getActivity())) {
			return;
		}

		// While SyncDataLogic reports APP_UPDATEING, the waiting dialog shows and nothing opens.
		SyncDataLogic.AppUpdateState systemState = SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser());
		if (SyncDataLogic.AppUpdateState.APP_UPDATEING == systemState) {
			showOverWaitingDlg(onFragmentAction.getActivity());
			return;
		}
		// For a book not yet in the local list: if a given package id is not available to the
		// user, the join-rent prompt shows. Otherwise, including when the package id is empty, the
		// book list is synced and the waiting dialog shows.
		if (null == bookInfo) {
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
				// A rental counts as on sale when its own order or its extended order is on time.
				// An off book with no extended order, or with an off extended order, gets the
				// join-rent prompt for pkgId. Recommended books skip all of this.
				boolean bookAvailable = true;
				if (1 == bookInfo.getOrderType()) {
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

		BookShelfLogic.getInstance().openBookOrInfo(bookInfo, bookId, onFragmentAction, onFragmentAction.getActivity(),
				BookSelfType.Push_Msg, false, "", "","");
	}

	/**
	 * A rental, or any book with extended info, counts as expired when the user's last update time
	 * in seconds is more than 30 days old. A missing or unparsable time leaves the result false.
	 */
	private boolean checkMonthExpire(BookInfo info){
		/*包月書籍 大於一個月無更新即視為過期*/
		boolean overMonth = false;
		int activity = info.getOrderType();

		if (1 == activity||(null !=info && null!=info.getExtendInfo())) {//月租書籍或有extendInfo的書籍
			String userId = SystemManager.getInstance().getCurrentUser();
			String lastTime = PersonalLogic.getInstance().getLastUpdate(
					userId);
			try {
				long time = Long.parseLong(lastTime);
				// 30 days is 2,592,000 seconds, so a last update at t seconds expires once the
				// current time passes (t + 2,592,000) x 1000 milliseconds.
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
	
	/**
	 * A single, non-cancelable button that only dismisses.
	 */
	public void showOverMonthlyDlg(Activity activity) {
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle("Hello~ 您太久沒有更新書籍囉! 請先連線取得最新書單再試^___^");
		dialogFragment.setLeftButton("確定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});
		if (activity instanceof FragmentActivity) {

			dialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "KollectDialogFragment");
		} else {
			LogUtil.w("BookLogic", "activity is not FragmentActivity");
		}
	}

	public void showOverWaitingDlg(Activity activity) {
		String strNoti = "Hello~ 書單尚未更新完成! 請先取得最新書單後再試^___^";
		final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		dialogFragment.setCancelable(false);
		dialogFragment.setTitle(strNoti);
		dialogFragment.setLeftButton("確定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogFragment.dismiss();
			}
		});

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
		// The delete button appears only for a downloaded book. Buy opens the book's store page,
		// and delete moves the book out with deleteRecords false, which keeps its notes.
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
		// The label reads delete only for a downloaded book with isDelete set; the click handler
		// checks isDelete alone after clearing the UTM string.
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
		// Callers pass 1 when they come from a blog, which selects the longer wording; the value
		// is not the book's order type.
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
		// Nothing is shown without a bookmark id. The delete button removes that bookmark through
		// deleteCurrentUserBookmarkById, which also queues its sync deletion.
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
		// Deletes one book behind a cancelable progress dialog. moveBookList blocks until the work
		// is done, and its listener dismisses the dialog once success plus fail reaches 1.
		final ArrayList<String> selectedBookIDList = new ArrayList<String>();
		selectedBookIDList.add(bookInfo.getBook_id());
		final int deleteTotalCount = selectedBookIDList.size();
		final ProgressDialog mLoadingDialog = new ProgressDialog(context);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setMessage("檔案刪除中,請稍候");
		mLoadingDialog.show();
		deleteSuccess = 0;
		deleteFail = 0;
		// With deleteRecords the book's bookmarks, memos, paints, draw lines and cuts are removed
		// directly, without SyncDeleteNotes.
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
		// Page images are named by the 0-based page as three digits: page 1 reads file "000" and
		// page 12 reads "011".
		String sPageFileName = String.format("%1$03d", pageNo - 1);
		// The extract folder is chosen by the user's trial state, not the book's.
		boolean trialUser = PersonalLogic.getInstance().isTrialUser();
		// Book base image
		String bookExtractDirPath = getInstance().getBookExtractDirPath(bookId, trialUser);
		String sPageFilePathName = bookExtractDirPath + "/" + sPageFileName;
		// Book paint image
		String paintFilePathName = PersonalLogic.getInstance().getPersonalBookPaintDir() + paintFileName;

		Bitmap rtnBitmapPage = null;
		try {
			// Book base image
			Bitmap bmpPage = BitmapUtil.decodeFile(sPageFilePathName);
			int width = bmpPage.getWidth();
			int height = bmpPage.getHeight();
			// The result is an RGB_565 bitmap the size of the page image, with the page drawn
			// first and the paint image stretched over it. On any error, such as a missing file,
			// whatever was built so far, possibly null, is returned.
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
		// Returns the chapterId of the first item on that page, or "" when there is none.
		Uri uri = BookDBProvider.URI_ItemDetail;
		String selection = "bookId = ?  AND pageNo = ? ";
		String[] selectionArgs = new String[] { bookId, String.valueOf(page) };
		ContentResolver contentResolver = HBApplication.getAppContext().getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, selection,selectionArgs, null);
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
		// Appends the chapter name to sb, or the page number when no row matches, and returns the
		// chapter number or -1. Example: page 7 with no row appends "7" and returns -1.
		Uri uri = BookMutliCmdProvider.URI_GetChapterNameByPage;
		String selection = null;
		String[] selectionArgs = new String[] { bookId,String.valueOf(page) };
		ContentResolver contentResolver = HBApplication.getAppContext().getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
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

	/**
	 * Reflection lets a view without setLayerType be left alone silently; other reflection errors
	 * are printed.
	 */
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

	/**
	 * Maps every download row. Flag columns count as true only for "1", and numeric parses that
	 * fail keep the field default. available and bookIsTrial call equals on the text, so those
	 * columns must not be NULL.
	 */
	public List<BookDownloaded> getBookDownloadedByBookId(String userId, String bookId) {
		Cursor cursor = BookDBManager.getInst().getBookDownloaded(userId, bookId);
		List<BookDownloaded> downloadedList = new ArrayList<>();
		if (null == cursor) return downloadedList;
		if (cursor.moveToFirst()) {
			do {
				BookDownloaded data = new BookDownloaded(userId,cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
				data.available = cursor.getString(cursor.getColumnIndexOrThrow("available")).equals("1")?true:false;
				data.bookIsTrial = cursor.getString(cursor.getColumnIndexOrThrow("bookIsTrial")).equals("1")?true:false;
				data.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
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

	/**
	 * 定義 ReaderBuyOrTruckStatus
	 */
	public enum ReaderBuyOrTruckStatus {
		/**
		 * getReaderBuyOrTruckStatus picks TRUCK for rentals, BUY for trial copies of any other
		 * order, and NONE otherwise.
		 */
		NONE,
		BUY,
		TRUCK
	}

	/**
	 * 定義 BookErrorType
	 */
	public enum BookErrorType {
		/**
		 * openBookErrorDialog picks its message by this type: the trial-failure text for chapters,
		 * a re-download text for books and a re-import text for imports.
		 */
		BookError,
		ChapterError,
		ImportBookError
	}

	/**
	 * Reports the error to the server first, then shows a non-cancelable dialog: cancel finishes
	 * the activity, and delete cancels the current user's download of the book before finishing.
	 * An exception during reporting skips the dialog.
	 */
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

	/**
	 * Confirm removes the collected article for a collect case and otherwise cancels the download.
	 * Only ordinary books are then downloaded again, and the activity finishes either way.
	 */
	public synchronized void openBookNotFoundDialog(final Activity activity,
													final String userId, final String bookId, final int chapter,
													final boolean isImport, final boolean isCollect) {
		try {
			String msg = activity.getString(R.string.kbook_alert)
				+ "\n\n"
				+ activity
					.getString(R.string.reader_book_not_found_msg);
			String leftText = "取消";
			// Import and collect cases hide the cancel button by passing empty left text and use
			// their own messages.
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
		// A null or empty id returns -1. Otherwise the sum of isDownloaded over all format rows is
		// returned, which counts the downloaded rows when the values are 0 or 1.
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
							// The bookId parameter is reused to hold each row's id once the query
							// has run.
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
		// Keeps at most three entries, in this order: the first PDF-format book, the first plain
		// EPUB book (multimedia excluded) and the first multimedia book. Example: rows [EPUB, PDF,
		// PDF] give [first PDF, EPUB].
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

	/**
	 * Merges every draw line in the chapter's offset range into drawItem. Notes are joined, the
	 * first row's sync id moves to the item, later sync ids are queued for deletion, the old rows
	 * are deleted and the item is inserted. Returns the new row id, or -1 for a null item or a
	 * negative chapter or offset.
	 */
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
							// Only the first row can hand over its sync id; every id collected is
							// also listed for the deletion step below.
							if (count == 0) {
								drawItem.setSyncId(syncId);
								drawItem.setIsModified(true);
							}
							syncId_list.add(syncId);
						}
						// Example: two rows with notes "a" and "b" give "a\n\nb\n\n", while a
						// single row with "a" gives "a".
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
		// Index 0 is skipped because that id normally moved to the new item; every later non-empty
		// id gets a draw-line SyncDeleteNote.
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

	/**
	 * Collects the sync ids in the range before deleting and queues each non-empty one after a
	 * delete that removed rows. Returns the delete count, or -1 for a negative chapter or offset.
	 */
	public int deleteDrawLine(String userId, String bookId, int chapter,
							  int startOffset, int endOffset) {
		if (chapter < 0 || startOffset < 0 || endOffset < 0) {
			return -1;
		}
		final BookDBManager bookDBManager = BookDBManager.getInst();
		// 計算所有共同的註記
		List<String> syncId_list = new ArrayList<>();
		Cursor cursor = bookDBManager.getBookDrawLineByRange(userId,
				bookId, chapter, startOffset, endOffset);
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

	/**
	 * Unlike getBookDrawLineByChapter, this also reads content and skips columns that are missing;
	 * the chapter comes from the argument.
	 */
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

	/**
	 * Matches on BDId and rows whose type is NULL. No update throttle is set.
	 */
	public CursorLoader getDrawLineLoader(String userId, String bookId) {
		String selection = "BDId = ?  AND type IS NULL ";
		String[] selectionArgs = {userId + "_" + bookId};
		CursorLoader cursorLoader = new CursorLoader(
				HBApplication.getAppContext(),
				BookDBProvider.URI_BookDrawLine, null, selection, selectionArgs,
				null);
		return cursorLoader;
	}

	/**
	 * Returns null when no row has that _id; user and book come from the row itself.
	 */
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

	/**
	 * chapter must be numeric text because it is parsed into each item.
	 */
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

	/**
	 * True only for the two format strings "130000" and "150000".
	 */
	public boolean isVideoFormat(String formatString) {
		if ("130000".equals(formatString) || "150000".equals(formatString)) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the trial flag from the book detail row to choose BUY.
	 */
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

    public void reCountEpubPercentInChapter(){
        BookDBManager.getInst().reCountBookDrawLinePercentInChapter();
        BookDBManager.getInst().reCountBookMarkPercentInChapter();
    }

    public void reCountBookDownloadedRateInChapter(){
        BookDBManager.getInst().reCountBookDownloadedRateInChapter();
    }

    public int getBookPageInChapterByBookId(String bookId, int chapterOrder){
        return BookDBManager.getInst().getPageInChapterByBookId(bookId, chapterOrder);
    }

    public String getBookPercentInChapterByBookId(String bookId, double totalPage){
        return BookDBManager.getInst().getPercentInChapterByBookId(bookId, totalPage);
    }

    public boolean isRecommendBook(String orgPackageId, String bookId){
        boolean result = false;
        Cursor cs = BookDBManager.getInst().getRecommendByBookId(orgPackageId, bookId);
        if(cs != null){
            if(cs.getCount() > 0){
                result = true;
            }
            cs.close();
        }
        return result;
    }

    /**
     * Copies each file found under fromFolder to the same path with folderPathEnd replaced by
     * toFolderEnd, and deletes the source after a successful copy. finish(true) is called unless
     * an exception stops the loop. The thread is not joined, so the listener runs on the worker.
     */
    public void moveBookFromSD(final File fromFolder, final String folderPathEnd, final String toFolderEnd, final BaseBookManagerListener listener){
        Thread moveBook = new Thread(new Runnable() {
            @Override
            public void run() {
				Looper.prepare();
                try {
                    List<Pair<String,String>> boolToExternalBookList = new ArrayList<Pair<String,String>>();
                    boolToExternalBookList = FileUtil.getFileFromForder(fromFolder.listFiles(), boolToExternalBookList);
                    int totalCount = boolToExternalBookList.size();
                    listener.process(totalCount, totalCount);
                    int doneCount = 0;
                    for (Pair<String,String> bookPath:boolToExternalBookList){
                        String toFilePath = bookPath.second.replace(folderPathEnd, toFolderEnd);
                        File toFolder = new File(toFilePath);
                        if(!toFolder.exists()){
                            toFolder.mkdirs();
                        }
                        File deleteFile = new File(bookPath.second + "/" + bookPath.first);
                        if(FileUtil.copyFileFast(bookPath.second + "/" + bookPath.first, toFilePath + "/" + bookPath.first)){
                            doneCount++;
                            deleteFile.delete();
                        }
                        // Progress is sent each time the done count is a multiple of 10, including
                        // 0 when early copies fail. Example: 25 files that all copy report 10 and
                        // 20 but not 25 before finish.
                        if(doneCount % 10 == 0){
                            listener.process(totalCount, doneCount);
                        }
                    }
                    listener.finish(true);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        moveBook.start();
    }

    /**
     * Non-cancelable notice with one button that only closes it; openBook shows it when the book
     * file is missing.
     */
    public synchronized void openBookNoExistDialog(Activity context){
        try{
            String finishTxtString = context.getString(R.string.external_sd_card_no_book);
            String description = context.getString(R.string.kbook_alert) + "\n\n" + finishTxtString;
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, description, "確定" ,
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onLeftBtnOnClick() {

                        }

                        @Override
                        public void onRightBtnOnClick() {

                        }
                    });
            builder.setCancelable(false);
            builder.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the bookId of every row, or "" where the column is missing.
     */
    public List<String> getRecommendBookIdByMultipleBook(String orgPackageId, String bookId){
        List<String> result = new ArrayList<String>();
        Cursor cs = BookDBManager.getInst().getRecommendBookByMultipleBook(orgPackageId, bookId);
        if(cs != null){
            if(cs.moveToFirst()){
                while(true){
                    int indexBookid = cs.getColumnIndex("bookId");
                    result.add(indexBookid > -1 ? cs.getString(indexBookid) : "");
                    if(!cs.moveToNext()){
                        break;
                    }
                }
            }
            cs.close();
        }
        return result;
    }

    /**
     * Collects packageId from each row; rows without the column add nothing.
     */
    public List<String> getBookPackgeIdsByUser(String orgPackageId, String bookId){
        List<String> result = new ArrayList<String>();
        Cursor cs = BookDBManager.getInst().getBookPackgeIdsByUser(orgPackageId, bookId);
        if(cs != null){
            if(cs.moveToFirst()){
                while(true){
                    int indexBookid = cs.getColumnIndex("packageId");
                    if(indexBookid > -1){
                        result.add(cs.getString(indexBookid));
                    }

                    if(!cs.moveToNext()){
                        break;
                    }
                }
            }
            cs.close();
        }
        return result;
    }

    /**
     * 叫出文章試讀限制Dialog
     */
    public void showArticleFreeLimit(Activity activity, final String mPkgId) {
        // Synchronizing and checking the field stops a second call from stacking another dialog
        // while one is open.
        synchronized (this) {
            if (ArticleFreeLimitAlertDialog == null) {
                final boolean isLogin = PersonalLogic.getInstance().isLogin();
                String articleFreeLimitCount = "" + UserPreferencesManager.getInstance().getArticleReadLimit();
                // The template's %s is replaced with the user's free-article limit, e.g. a limit
                // of 5 turns "%s" into "5".
                String message = activity.getString(R.string.article_article_freed_read_limit_msg).replace("%s", articleFreeLimitCount);
                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, message, "稍後", "確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onLeftBtnOnClick() {
                        SystemManager.getInstance().setUtmStr("");
                        ArticleFreeLimitAlertDialog = null;
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        // Logged in: opens the rent page for mPkgId when online. Otherwise it
                        // clears the UTM string and opens the web login, finishing the activity
                        // unless it is MainActivityV5. Either way the free-article log is saved.
                        if (isLogin) {
                            if (HBApplication.getInstance().isNetworkConnectivity()){
                                SystemManager.getInstance().addToMonthPkgURI(activity, mPkgId);
                            }
                        } else {
                            SystemManager.getInstance().setUtmStr("");
                            Intent intent = new Intent();
                            if(SystemManager.getInstance().isPad()){
                                intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
                                activity.startActivity(intent);
                                if(!(activity instanceof MainActivityV5)){
                                    activity.finish();
                                }
                            }else{
                                intent.setClass(activity, WebLoginActivity.class);
                                activity.startActivity(intent);
                                if(!(activity instanceof MainActivityV5)){
                                    activity.finish();
                                }
                            }
                        }
                        ArticleFreeLimitAlertDialog = null;
                        BookLogManager.getInstance().saveLogFreeArticle();
                    }
                });
                ArticleFreeLimitAlertDialog = builder;
                ArticleFreeLimitAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ArticleFreeLimitAlertDialog = null;
                    }
                });
                ArticleFreeLimitAlertDialog.setCancelable(true);
                ArticleFreeLimitAlertDialog.show();
            }
        }
    }

    /**
     * Formats 2, 3 and 5 count as PDF.
     */
    public boolean BookFormatIsPDF(BookInfo info){
        if(info.getFormat() == 5 || info.getFormat() == 3 || info.getFormat() == 2){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Formats 0, 6 and 7 count as EPUB only when the book is not multimedia.
     */
    public boolean BookFormatIsEPub(BookInfo info){
        if((info.getFormat() == 0 || info.getFormat() == 6 || info.getFormat() == 7) && !info.isMultiMedia()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Three fixed category ids. isRecentBuyCategoryId matches only "999999", which is also one of
     * them.
     */
    public static boolean isExtraCategoryId(String categoryId) {
        if (categoryId != null && categoryId.length() > 0
                && (categoryId.equals("000000")
                || categoryId.equals("999999")
                || categoryId.equals("0BBBBB"))) {
            return true;
        }
        return false;
    }

    public static boolean isRecentBuyCategoryId(String categoryId) {
        if (categoryId != null && categoryId.length() > 0 && categoryId.equals("999999")) {
            return true;
        }
        return false;
    }

    /**
     * 叫出體驗限制Dialog
     *
     * @param activity
     */
    public void showExperienceLimitDlg(final Activity activity, String title) {
        // The login button opens the web login with the stored branch and run ids only when the
        // network check passes, and dismisses in either case.
        final KollectDialogFragment runIdExpiredDialog = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        runIdExpiredDialog.setCancelable(false);
        runIdExpiredDialog.setTitle(title);
        runIdExpiredDialog.setLeftButton(activity.getResources().getString(R.string.experience_dialog_limit_quit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIdExpiredDialog.dismiss();
            }
        });
        runIdExpiredDialog.setRightButton(activity.getResources().getString(R.string.experience_dialog_limit_login), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemManager.checkNetWorkState(activity)) {
                    String tempBranchID = UserPreferencesManager.getInstance().getExperienceBranchID();
                    String tempRunID = UserPreferencesManager.getInstance().getExperienceRunID();
                    Intent intent = new Intent();
                    intent.setClass(activity, WebLoginActivity.class);
                    intent.putExtra("branchId", tempBranchID);
                    intent.putExtra("runId", tempRunID);
                    activity.startActivity(intent);
                }
                runIdExpiredDialog.dismiss();
            }
        });
        if (activity instanceof FragmentActivity) {
            runIdExpiredDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "KollectDialogFragment");
        } else {
            LogUtil.w("BookLogic", "activity is not FragmentActivity");
        }
    }

    /**
     * 取得EPubInfo
     *
     * @param userId
     * @param bookId
     * @return
     */
    public EPubInfo getEPubInfo(String userId, String bookId) {
        // Null or empty ids return null. Info, chapter list and page list are read in that order,
        // and a result is returned only when all three queries have rows, so a book without pages
        // returns null even when its info exists.
        if (userId == null || bookId == null || userId.length() == 0 || bookId.length() == 0)
            return null;
        Cursor cursor;
        String[] params = new String[] {
                userId, bookId
        };
        cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubInfo, null, "userId = ? AND bookId = ?", params,
                null);
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            EPubInfo eInfo = new EPubInfo();
            eInfo.creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));
            eInfo.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            eInfo.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            eInfo.cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            eInfo.language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
            eInfo.orientation = cursor.getString(cursor.getColumnIndexOrThrow("orientation"));
            eInfo.version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
            eInfo.direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"));
            eInfo.isFX = cursor.getInt(cursor.getColumnIndexOrThrow("isFX")) == 1;
            eInfo.pathContents = cursor.getString(cursor.getColumnIndexOrThrow("pathContents"));
            cursor.close();

            // EPubChapterList
            cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubChapterList, null, "userId = ? AND bookId = ?", params, "sort ASC");
            if (cursor != null && cursor.getCount() != 0) {
                EPubChapterItem item;
                // Chapters and pages come back in stored sort order; calling moveToNext from
                // before the first row visits every row.
                while (cursor.moveToNext()) {
                    item = new EPubChapterItem();
                    item.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    item.chapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("chapterTitle"));
                    item.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                    item.filePathTag = cursor.getString(cursor.getColumnIndexOrThrow("filePathTag"));
                    item.showInCatalog = cursor.getString(cursor.getColumnIndexOrThrow("showInCatalog")).equals("1") ? true : false;
                    eInfo.chapterList.add(item);
                }
                cursor.close();

                // Epub PageList
                cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubPageList, null, "userId = ? AND bookId = ?", params, "sort ASC");
                if (cursor != null && cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        eInfo.pageList.add(cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
                    }
                    cursor.close();
                    return eInfo;
                }
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return null;
    }

    /**
     * 刪除EPubInfo
     *
     * @param userId
     * @param bookId
     */
    public void deleteEPubInfo(String userId, String bookId) {
        // Clears the info, chapter list and page list rows for the pair. Null or empty ids do
        // nothing.
        if (userId == null || bookId == null || userId.length() == 0 || bookId.length() == 0)
            return;
        String[] params = new String[] {
                userId, bookId
        };
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubInfo, "userId = ? AND bookId = ?", params);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubChapterList, "userId = ? AND bookId = ?",
                params);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubPageList, "userId = ? AND bookId = ?",
                params);
    }

    /**
     * 新增 EPubInfo
     *
     * @param userId
     * @param bookId
     * @param eInfo
     */
    public void insertEPubInfo(String userId, String bookId, EPubInfo eInfo) {
        // Writes the info, then chapters and pages with sort equal to their list position, so
        // getEPubInfo reads them back in the same order. Flags are stored as "1" or "0", and
        // existing rows are not removed here.
        if (userId == null || bookId == null || userId.length() == 0 || bookId.length() == 0 || eInfo == null)
            return;
        ContentValues cvInfo = new ContentValues();
        cvInfo.put("userId", userId);
        cvInfo.put("bookId", bookId);
        cvInfo.put("creator", eInfo.creator);
        cvInfo.put("title", eInfo.title);
        cvInfo.put("date", eInfo.date);
        cvInfo.put("cover", eInfo.cover);
        cvInfo.put("language", eInfo.language);
        cvInfo.put("orientation", eInfo.orientation);
        cvInfo.put("version", eInfo.version);
        cvInfo.put("direction", eInfo.direction);
        cvInfo.put("isFX", eInfo.isFX ? "1" : "0");
        cvInfo.put("pathContents", eInfo.pathContents);
        HBApplication.getAppContext().getContentResolver().insert(BookDBProvider.URI_EPubInfo, cvInfo);

        /** Chapter **/
        ContentValues[] chapterBulk = new ContentValues[eInfo.chapterList.size()];
        int i = 0;
        for (EPubChapterItem item : eInfo.chapterList) {
            ContentValues cvChapter = new ContentValues();
            cvChapter.put("userId", userId);
            cvChapter.put("bookId", bookId);
            cvChapter.put("sort", i);
            cvChapter.put("id", item.id);
            cvChapter.put("chapterTitle", item.chapterTitle);
            cvChapter.put("filePath", item.filePath);
            cvChapter.put("filePathTag", item.filePathTag);
            cvChapter.put("showInCatalog", item.showInCatalog ? "1" : "0");
            cvChapter.put("catalogOrder", item.catalogOrder);
            chapterBulk[i++] = cvChapter;
        }
        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubChapterList, chapterBulk);

        /** Page **/
        ContentValues[] pageBulk = new ContentValues[eInfo.pageList.size()];
        i = 0;
        for (String page : eInfo.pageList) {
            ContentValues cvPage = new ContentValues();
            cvPage.put("userId", userId);
            cvPage.put("bookId", bookId);
            cvPage.put("sort", i);
            cvPage.put("filePath", page);
            pageBulk[i++] = cvPage;
        }
        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubPageList, pageBulk);
    }

    /**
     * Active only when the stored dialog version is non-empty and not "00" and the stored start
     * and end times bracket now. Inside that window, status "0" returns true with no dialog,
     * status "1" shows the mission dialog, and every status returns true; outside it the result is
     * false.
     */
    public boolean checkWorldBookDayForLBSInMission(final Activity activity, final FragmentManager fragMgr) {
        String diaVersionFromLocal = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String diaLBSStartFromLocal = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String diaLBSEndFromLocal = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        String E830WorldBookDayStatus = UserPreferencesManager.getInstance().getNotificationDiaMissionClick();
        if ((diaVersionFromLocal != null && diaVersionFromLocal.length() > 0 && (diaVersionFromLocal.equalsIgnoreCase("00") == false))
                && (diaLBSStartFromLocal != null && diaLBSStartFromLocal.length() > 0)
                && (diaLBSEndFromLocal != null && diaLBSEndFromLocal.length() > 0)) {
            // Start and end are stored in seconds. Example: 100 and 200 become 100,000 and 200,000
            // ms before they are compared with the current time.
            long nowTime = System.currentTimeMillis();
            long startTime = Long.parseLong(diaLBSStartFromLocal);
            startTime *= 1000;
            long endTime = Long.parseLong(diaLBSEndFromLocal);
            endTime *= 1000;
            if (startTime < nowTime && endTime > nowTime) {
                if (E830WorldBookDayStatus.equalsIgnoreCase("0")) {
                    return true;
                } else if (E830WorldBookDayStatus.equalsIgnoreCase("1")) {
                    final KollectDialogFragment dialog = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    dialog.setTitle(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_msg));
                    dialog.setLeftButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_lbtn), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (activity instanceof MainActivityV5) {
                                ((MainActivityV5) activity).showToast(activity.getString(R.string.experience_toast_no_favorite));
                            }
                        }
                    });
                    dialog.setRightButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_rbtn), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(activity, WebLoginActivity.class);
                            activity.startActivity(intent);
                        }
                    });
                    dialog.show(fragMgr, "KollectDialogFragment");
                }
                return true;
            }
        }
        return false;
    }

	/**
	 * Unlike haveStreamingFunction, download type 0 or -1 gives false here; otherwise bit value 2
	 * decides. Example: format 0 with flag 2 gives true, and with flag 1 gives false.
	 */
	public boolean isStreaming(int booksFormat, int flag) {
		if ((booksFormat == 3) || (booksFormat == 1) || (booksFormat == 2)
				|| (flag == 0) || (flag == -1)) {
			return false;
		} else {
			if ((flag & 2) == 2) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean deleteBookMarkFileByPercent(String bookMarkInfo, int targetBookMarkValue, int groupOfBookMark) {
		return false;
	}

	/**
	 * Returns a count, not a list: 11 levels for EPUB and 5 otherwise.
	 */
	public int getFontSizeList(boolean isEPub) {
		return isEPub ? 11 : 5;
	}

	/**
	 * 定義 BaseBookManagerListener
	 */
	public interface BaseBookManagerListener {
		/**
		 * moveBookFromSD calls process with the total and the done count, then finish once at the
		 * end.
		 */
		public void process(int all, int current);

		public void finish(boolean isSuccess);
	}
}
