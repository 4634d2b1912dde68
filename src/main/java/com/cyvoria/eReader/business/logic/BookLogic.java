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

public class BookLogic {
    private static final int UPDATE_THROTTLE = 1000;  //更新速度(ms)
    private static BookLogic bookLogic = null; //單例物件
    public static final String EXTRAS_PACKAGE = "package";
    public static final String EXTRAS_BOOKID_STRING = "bookid";     //開啟書打包書傳遞那哪本書識別ID
    public static final String EXTRAS_PAGENO = "pageNo";            //開啟書打開那個頁碼
    public static final String EXTRAS_CHAPTER_INT = "chapter";      //開啟书籍打开哪篇文章或是哪个章回
    public static final String EXTRAS_CHAPTER_TITLE = "chapterTitle";      //開啟书籍阅读情况下，该参数有值，则优先打开chapter对应的文章标题
    public static final String EXTRAS_BOOK_IS_CATALOG = "isCatalog";  //true为打开目录，false打开选中文章
    public static final String EXTRAS_BOOK_IS_EDM = "isEDM"; //true為是EDM書籍
    public static final String EXTRAS_BOOK_IS_IMPORT = "isImportBook";  // true為匯入書籍
    public static final String EXTRAS_BOOK_IS_ARTICLE = "isClassical"; // 是否為 古文(文章)
    public static final String EXTRAS_BOOK_IS_LANDSCAPE = "bookIsLandscape";  //是否為橫屏
    public static final String EXTRAS_BOOK_SHELF_TYPE = "BookLogShelfType";    //書架類型
    public static final String EXTRAS_BOOK_IS_RECOMMEND = "isRecommenBook"; //是否为推荐书籍
    public static final String EXTRAS_BOOK_IS_COLLECTED = "isCollected";    //是否是我要收藏的部落客文章，只能是true
    public static final String EXTRAS_BOOK_COLLECTED_PATH = "collectedPath"; //部落客文章路径
    public static final String EXTRAS_COLLECTED_ARTICLE_ID = "articleID";  //部落客文章id、还原部落客文章收藏状态
    public static final String EXTRAS_COLLECTED_ARTICLE_TYPE = "articleType";  //部落客文章类型
    public static final String EXTRAS_BOOK_WORKPATH_STRING = "workingDir";  //接口提供的工作目录
    public static final String EXTRAS_BOOK_IS_BOOKLIFE = "isBookLife";  //是否是自订书阅读
    public static final String EXTRAS_PERCENT_DOUBLE = "percent";    //阅读位置百分比
    public static final String EXTRAS_BOOK_IS_REAL_COLLECTED = "isRealCollected";    //该部落客文章收藏或者是对外新闻 -  true，阅读，分享的时候 - flase;
    public static final String EXTRAS_COLLECT_ARTICLE_PIC = "collect_article_pic";    //该部落客文章收藏的图片路径;
    public static final String EXTRAS_COLLECT_ARTICLE_TITLE = "collect_artile_title";    //该部落客文章收藏的标题;
    public static final String EXTRAS_COLLECT_ARTICLE_IDs = "collect_article_ids";    //阅读下一篇部落客文章的参数;
    public static final String EXTRAS_COLLECT_ARTICLE_ID_INDEX = "collect_article_id_index";    //阅读下一篇部落客文章的参数;

    public static final String EXTRAS_BOOK_DRAWLINE_DB_ID = "drawLine_db_id";//  重畫螢光筆筆跡用

    // Html Format
    public static final int HtmlMargin1 = 0;
    public static final int HtmlMargin2 = 5;
    public static final int HtmlMargin3 = 10;

    public static final float LineHigh1 = 1f;
    public static final float LineHigh2 = 1.2f;
    public static final float LineHigh3 = 1.4f;

    /**
     * Book Open where type
     */
    public static enum BookSelfType {
        /**
         * Identifies the screen an open came from. It is mapped to log and shelf codes. EDM,
         * BookInfo_Catalog and Recommend_Article also change the reader extras.
         */
        Recommend_Book, Recommend_Article, Cloud,
        Subscrption, Local_Read_Time, Local,
        Custom_Category, Personal_Knowledge, Push_Msg,
        Personal_Lover, Search, BookInfo_Catalog,
        Web_Article, Collect_Article, EDM,
        Import_Book, Reader, From_Facebook,
        From_Reader_Extension_Article, Buy,
        Download_History, Re_Collect_Article, Recommend_Theme,
        Book_Chapter, NONE;
    }



    private int deleteSuccess = 0;
    private int deleteFail = 0;

    //false -> 新登入
    //true -> 舊登入
    private boolean useOldLogin = false;

    Dialog ArticleFreeLimitAlertDialog;

    //單例模式
    public static synchronized BookLogic getInstance() {
        if (bookLogic == null)
            bookLogic = new BookLogic();
        return bookLogic;
    }

    public boolean openBook(String bookId, int chapter, int pageNo, BookSelfType bookSelfType, Activity activity) {
        // The book is looked up for the current user. An unknown id gives a null BookInfo, which
        // is reported and returns false.
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, chapter, bookSelfType, false, pageNo, activity);
    }

    // chapterTitle: 阅读情况下，章节与标题都存在。此时，章节无效，优先取chapterTitle对应的章节
    public boolean openBook(String bookId, int chapter, int pageNo, String chapterTitle, BookSelfType bookSelfType, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, chapter, bookSelfType, false, pageNo, chapterTitle, activity);
    }

    public boolean openBook(String bookId, BookSelfType bookSelfType, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, bookSelfType, false, activity);
    }

    public boolean openBook(BookInfo bookInfo, BookSelfType bookSelfType, Activity activity) {
        return openBook(bookInfo, bookSelfType, false, activity);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType, Activity activity) {
        // A chapter, page or percent of -1 means unspecified to the final overload.
        return openBook(bookInfo, chapter, bookSelfType, false, -1, activity, -1);
    }

    public boolean openBook(String bookId, int chapter, BookSelfType bookSelfType, boolean isNeedRentBuy, Activity activity) {
        BookInfo bookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
        return openBook(bookInfo, chapter, bookSelfType, isNeedRentBuy,  activity);
    }

    public boolean openBook(BookInfo bookInfo, BookSelfType bookSelfType, boolean isNeedRentBuy, Activity activity) {
        return openBook(bookInfo, -1, bookSelfType, isNeedRentBuy,  activity);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, pageNo, activity, -1, null);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, String chapterTitle, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, pageNo, chapterTitle, activity, -1, null);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, Activity activity) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, -1, activity, -1, null);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, Activity activity, double percent) {
        return openBook(bookInfo, chapter, bookSelfType, isNeedDownload, pageNo, activity, percent,null);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo, Activity activity, double percent,OpenBookParams obp) {
        // An empty chapter title means no title lookup, so the chapter number applies.
        return openBook(bookInfo, chapter, bookSelfType,isNeedDownload,pageNo, "", activity, percent, obp);
    }

    public boolean openBook(BookInfo bookInfo, int chapter, BookSelfType bookSelfType,
                            boolean isNeedDownload, int pageNo,String chapterTitle, Activity activity, double percent,OpenBookParams obp) {

        SystemManager.dbgLog("BookLogic", "openBook OpenBookParams=" + (obp!=null?obp.drawLine_db_id:"null"));

        // A missing book shows a toast on the application context and returns false, so it works
        // even when activity is null.
        if (bookInfo == null) {
            LogUtil.w("BookLogic", "BookInfo is null!");
            Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!", Toast.LENGTH_LONG).show();
            return false;
        }

        // The file check uses the trial flag, so a trial and a full copy are looked up separately.
        if(!BookManager.getInstance().isBookFileExist(bookInfo.getBook_id(), bookInfo.getBookIsTrial())){
            openBookNoExistDialog(activity);
            return false;
        }

        boolean isImportBook = 2 == bookInfo.getOrderType();
        // The rent check is skipped for imported books (order type 2), the EDM shelf, downloaded
        // trials and recommended books. For every other book it may show a dialog and stop the
        // open.
        if (!isImportBook && BookSelfType.EDM != bookSelfType && !bookInfo.getBookDownloadedIsTrial() && !bookInfo.getIsRecommend()
                && !isBookStatusOnByRent(activity, bookInfo, false)) { // 匯入書不另做判斷
            return false;
        }
        boolean isEDM = false;
        // Only rental books (order type 1) can count as unrented. Every other order type is false
        // here, so the EDM fallback below never applies to them.
        boolean isUnrentedRental = (1 == bookInfo.getOrderType()) ? (!getBookIsRent(SystemManager.getInstance().getCurrentUser(), bookInfo.getBook_id())) : false;

        // An unrented rental that is not downloaded opens as EDM. From the EDM shelf that is
        // always so. From other shelves it happens only for a downloaded trial that is not
        // recommended, and the chapter is then forced to the book's rate chapter.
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


        // Download state 1 is reported to the user as still unzipping, and the open is refused.
        if (bookInfo.getDownloadState() == 1) {
            Toast.makeText(HBApplication.getAppContext(), "此書籍解壓縮中...", Toast.LENGTH_LONG).show();
            return false;
        }

        boolean isreallyOpenBook = bookInfo.isBookReady();
        ShePair prefBookPackages = BookShelfLogic.getInstance().getShelfPrefPackage(convertMenuShelfType(bookSelfType));
        // The shelf's preferred package replaces the book's package only when it is set and not
        // "-1" or "0". This happens before logging, so the log and the reader extras carry the
        // replaced id.
        if(null != prefBookPackages && (!prefBookPackages.first.equals("-1")) && (!prefBookPackages.first.equals("")&&!prefBookPackages.first.equals("0"))){
            bookInfo.setBookPackageId(prefBookPackages.first);
        }
        // The open is logged for every book that reaches this point. It counts as a download only
        // when the caller asked for one and the book is not ready yet.
        BookLogManager.getInstance().saveOpenBookLog(bookInfo.getBook_id(),
                bookInfo.getBookPackageId(), convertLogShelfType(bookSelfType),
                isNeedDownload?!isreallyOpenBook:false,
                isImportBook, bookInfo.getBook_category());

        if (isNeedDownload && !isreallyOpenBook) {
            BookLogManager.getInstance().StartLogDownloadBook(bookInfo.getBook_id(), String.valueOf(System.currentTimeMillis()),
                    convertLogShelfType(bookSelfType)
                    ,bookInfo.getOrderId(),bookInfo.getBookPackageId());
        }

        // With no Activity, the application context is used. Starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, which every branch below sets except the in-PDF-reader case.
        Context context = (activity == null ? HBApplication.getAppContext() : activity);

        // 判斷是否為推薦書籍
        boolean isErrorOrderType = false;
        // This flag is passed to the readers under EXTRAS_BOOK_IS_RECOMMEND. For a trial user, a
        // recommended book is flagged when it is not a bought book (order type 0) or is off. For
        // other users it is flagged only when it is off and the extended info is missing, not in
        // its time window, or also off.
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
        if (bookInfo.getFormat() == 0 || bookInfo.getFormat() == 7) {  // 以EPUB閱讀器開啟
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
            // The EPUB reader gets the chapter as a String, while EPUB3 and PDF get an int. Each
            // reader must read it with the matching getter or it will not find the value.
            jsonData.putString("chapter", String.valueOf(chapter));
            jsonData.putDouble(EXTRAS_PERCENT_DOUBLE, percent);
            jsonData.putInt(EXTRAS_BOOK_SHELF_TYPE, convertLogShelfType(bookSelfType));
            jsonData.putInt(EXTRAS_PAGENO, pageNo);
            jsonData.putString(EXTRAS_CHAPTER_TITLE, chapterTitle);
            jsonData.putBoolean(EXTRAS_BOOK_IS_CATALOG, bookSelfType == BookSelfType.BookInfo_Catalog);
            jsonData.putBoolean(EXTRAS_BOOK_IS_ARTICLE, bookSelfType == BookSelfType.Recommend_Article);
            jsonData.putBoolean(EXTRAS_BOOK_IS_RECOMMEND, isErrorOrderType);
            // The highlight record id is sent only when it is 0 or more, so -1 means none.
            if (obp!=null && obp.drawLine_db_id > -1){
                jsonData.putLong(EXTRAS_BOOK_DRAWLINE_DB_ID, obp.drawLine_db_id);
            }
            // 增加自定義書閱讀判斷
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A build flag can force this on for every book; otherwise it is on only when
            // special_reader is exactly "1".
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
            // The comparison is case-sensitive. It is called on the literal, so a null orientation
            // gives portrait instead of an exception.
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
        } else if (bookInfo.getFormat() == 5) {  // PURE-PDF格式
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
            // A negative page number or a chapter of -1 is left out, so the PDF reader falls back
            // to its own defaults.
            if (pageNo >= 0) {
                jsonData.putInt(EXTRAS_PAGENO, pageNo);  //開啟書打開那個頁碼
            }
            if (chapter != -1) { // 目錄 0
                jsonData.putInt(EXTRAS_CHAPTER_INT, chapter);
            }
            intent.putExtras(jsonData);
            // The PDF reader class is set only when the new-reader build flag is off.
            if(!BuildFlag.OPEN_NEW_PDF_READER)
                intent.setClass(context, NewPurePdfActivity.class);
            // When already inside the PDF reader, that instance is finished and replaced. An
            // Activity context needs no NEW_TASK flag.
            if(context instanceof NewPurePdfActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((NewPurePdfActivity)context).finish();
            } else
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(intent);
        }
        // This runs after any format branch. A format outside 0, 5, 6 and 7 starts no reader but
        // still logs the open and returns true.
        SystemManager.getInstance().setUtmStr("");
        return true;
    }

	// *********************** 判斷書籍是否需要租借
	public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean isneedRentBuy ) {
		// The default check shows alerts, blocks expired books that are not downloaded, and passes
		// rent state 0.
		return isBookStatusOnByRent(activity, bookInfo, isneedRentBuy, true, false, false, 0);
	}
    public boolean isBookStatusOnByRentFromDLHistory(Activity activity, BookInfo bookInfo, boolean isneedRentBuy ) {
        // This variant lets expired books that are not downloaded pass without a dialog, and
        // passes rent state 1.
        return isBookStatusOnByRent(activity, bookInfo, isneedRentBuy, true, true, false, 1);
    }

    public boolean isBookStatusOnByRentFromBlog(Activity activity, BookInfo bookInfo, boolean isneedRentBuy ) {
        // This variant selects the blog form of the time-off dialog and passes rent state 1.
        return isBookStatusOnByRent(activity, bookInfo, isneedRentBuy, true, false, true, 1);
    }

    /**
     * This returns true when the book may be opened. When it returns false and alertFlag is set,
     * it has already shown a buy, rent or time-off dialog. fromDownloadHistory lets expired books
     * that are not downloaded through. fromBlog selects dialog variant 1. rentState is forwarded
     * to showJoinRentDlg.
     */
    public boolean isBookStatusOnByRent(Activity activity, BookInfo bookInfo, boolean isneedRentBuy , boolean alertFlag , boolean fromDownloadHistory,boolean fromBlog,int rentState) {
        boolean bookOff = false, extendBookOff = false, bookTimeOn = false, extendBookTimeOn = false;
        // 無延伸資訊
        if (bookInfo.getExtendInfo() == null) {
            // A bought book with no extended info is blocked only when it is off.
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
                // An expired rental stays readable once downloaded, unless it is also off and the
                // user holds no package.
                if (!bookTimeOn) { // off time
                    if (bookInfo.getIsDownloaded()) { //has download
                        bookOff = bookInfo.isBookOff();
                        if (bookOff && ( (bookInfo.getUserPackageId() == null) || "".equals(bookInfo.getUserPackageId()) ) ) { //but off
                            if (alertFlag) {
                                showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                            }
                            return false;
                        }
                    } else {
                        // An expired rental that is not downloaded is still allowed from download
                        // history, so the entry can be handled there.
                        if (!fromDownloadHistory) {
                            if (alertFlag) {
                                showBookTimeOffDlg(activity, bookInfo, fromBlog?1:0);
                            }
                            return false;
                        }
                    }
                } else { // on time
                    bookOff = bookInfo.isBookOff();
                    // A rental in its time window but off is blocked when the user holds no
                    // package. With a package, it is blocked only if not yet downloaded.
                    if (bookOff) { // but off
                        if (bookInfo.getUserPackageId() == null || "".equals(bookInfo.getUserPackageId())) {
                            if (alertFlag) {
                                if(isneedRentBuy){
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
            // With extended info, a bought but off book still opens when downloaded and the
            // extension is not off. When the extension is in its time window, it opens if the
            // extension is not off.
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
                bookTimeOn = bookInfo.isBookTimeOn();
                // An expired rental is blocked only when the extension is also off. It is then
                // blocked if downloaded and the book is off with no user package, or if not
                // downloaded and not opened from history.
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
                    bookOff = bookInfo.isBookOff();
                    // A rental in its time window is treated as off only when the extension gives
                    // no cover, meaning it is out of its window or off.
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

        return true;
    }

	//*********************** 判斷書籍是否需要購買
	public boolean isBookStatusOnByBuy(final Activity activity, final BookInfo bookInfo, boolean startDownload, OpenBookParams obp) {
		return isBookStatusOnByBuy(activity, bookInfo, startDownload, true, obp);
	}
}
