/*
 * Records user-activity events as rows in the book database and turns stored rows into JSON for
 * upload. Each save method starts from saveDefaultLog, which fills in user, session, device id and
 * times, then sets the fields for its event type and passes the row to insertLog. getJSONObject
 * later maps a BookLogData back to JSON, using the same LOG_TYPE codes to choose the fields. The
 * doc_ fields hold at most one pending MyDoc session. saveMyDocStartLog opens it, saveMyDocEndLog
 * or saveLastMyDocLog closes it, and all three are synchronized on the singleton that getInstance
 * returns.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;
import android.database.Cursor;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.book.data.BookLogData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.manager.db.BookDBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookLogManager {

    /**
     * The single instance, created lazily by getInstance. Because the doc_ fields live on it,
     * every caller shares one pending MyDoc session.
     */
    private static BookLogManager logMgr = null;

    /**
     * Event-type codes. saveDefaultLog stores them as decimal text, so 0x0E becomes "14".
     * getJSONObject switches on the same values read back as int, so a new type needs a case there
     * or it exports only the common header.
     */
    public static final int LOG_TYPE_UPDATE_BOOKLIST = 0x01;
    public static final int LOG_TYPE_DOWNLOAD = 0x02;
    public static final int LOG_TYPE_OPEN_BOOK = 0x03;
    public static final int LOG_TYPE_CHANGE_CHAPTER = 0x04;
    public static final int LOG_TYPE_PUSH_ONCLICK = 0x05;
    public static final int LOG_TYPE_APP_START = 0x06;
    public static final int LOG_TYPE_GO_STORE = 0x07;
    public static final int LOG_TYPE_KEYWORD_CLICK = 0x08;
    public static final int LOG_TYPE_LOGIN = 0x09;
    public static final int LOG_TYPE_IS_LATER = 0x0A;
    public static final int LOG_TYPE_ARTICLE_READ = 0x0B;
    public static final int LOG_TYPE_ARTICLE_PRESS_LINK = 0x0C;
    public static final int LOG_TYPE_APP_OUT_FOCUS = 0x0D;
    public static final int LOG_TYPE_FUNCTION_CLICK = 0x0E;
    public static final int LOG_TYPE_KEYWORLD_SEARCH = 0x0F;
    public static final int LOG_TYPE_SELECT_ARTICLE_CATEGORY = 0x10;
    public static final int LOG_TYPE_DOWNLOAD_BOOK_CHAPTER = 0x11;
    public static final int LOG_TYPE_AUDIO_OPEN = 0x12;
    public static final int LOG_TYPE_AUDIO_TRACK = 0x13;
    public static final int LOG_TYPE_BLOG_OPEN = 0x14;
    public static final int LOG_TYPE_BLOG_READ = 0x15;

    /**
     * Main-item labels for FUNCTION_CLICK rows. Some share a value, such as FUNCTION_BOOKSHELF
     * with FOOTER_BOOK_SHELF and FUNCTION_SETTING with FOOTER_SETTING. For those, the exported
     * MainItem alone does not separate them; only a different SubItem, such as Footer from
     * saveLogFooterTab, can.
     */
    public static final String LOG_MAINITEM_FUNCTION_BOOKSHELF = "書櫃";
    public static final String LOG_MAINITEM_FUNCTION_COLLECTED = "收藏";
    public static final String LOG_MAINITEM_FUNCTION_SETTING = "設定";
    public static final String LOG_MAINITEM_FUNCTION_APPSTORE = "評分";
    public static final String LOG_MAINITEM_FUNCTION_MYDOC = "筆記";

    public static final String LOG_MAINITEM_BANNER = "Banner";
    public static final String LOG_MAINITEM_BUYRECOMMEND = "推薦購買";
    public static final String LOG_MAINITEM_READER_TTS = "TTS";
    public static final String LOG_MAINITEM_READER_FB_SHARE = "FB_SHARE";
    public static final String LOG_MAINITEM_BTN_COLLECT_ARTICLE = "文章收藏 ";
    public static final String LOG_MAINITEM_BTN_CANCEL_COLLECT = "取消文章";
    public static final String LOG_MAINITEM_BTN_SUBSCRIBE = "追蹤書籍";
    public static final String LOG_MAINITEM_BTN_LINE = "Line專頁";
    public static final String LOG_MAINITEM_BTN_FB_FANS = "FB粉絲團";
    public static final String LOG_MAINITEM_BTN_TOOL = "工具";
    public static final String LOG_MAINITEM_FOOTER_BOOK_SHELF = "書櫃";
    public static final String LOG_MAINITEM_FOOTER_BOOK_LIST = "書單";
    public static final String LOG_MAINITEM_FOOTER_ARTICLE = "推薦";
    public static final String LOG_MAINITEM_FOOTER_AUDIO = "聽書";
    public static final String LOG_MAINITEM_FOOTER_MISSION = "任務";
    public static final String LOG_MAINITEM_FOOTER_SETTING = "設定";
    public static final String LOG_MAINITEM_FOOTER_BLOG = "快讀";

    /**
     * MyDoc main items, picked in saveMyDocLog from MyDocMainType.
     */
    public static final String LOG_MAINITEM_MYDOC_PAINT = "PAINT";
    public static final String LOG_MAINITEM_MYDOC_DRAWLINE = "DRAWLINE";
    public static final String LOG_MAINITEM_MYDOC_MEMO = "CLIP";
    public static final String LOG_MAINITEM_MYDOC_BOOKMARK = "BOOKMARK";

    /**
     * Sub items paired with the reader, collected and settings main items by the dedicated save
     * methods below.
     */
    public static final String LOG_SUBITEM_SWITCH_CHAPTER = "SWITCH_CHAPTER";
    public static final String LOG_SUBITEM_TTS_PLAY = "PLAY";
    public static final String LOG_SUBITEM_TTS_STOP = "STOP";
    public static final String LOG_SUBITEM_FB_SHARE_CLICK = "CLICK";
    public static final String LOG_SUBITEM_FB_SHARE_POSTED = "POSTED";
    public static final String LOG_SUBITEM_FB_SHARE_CLICK_ARTICLE = "CLICK_ARTICLE";
    public static final String LOG_SUBITEM_FB_SHARE_POSTED_ARTICLE = "POSTED_ARTICLE";

    /**
     * Sort and follow labels, passed by callers to saveLogShelfSortBtn or saveLogBtn. The
     * book-name sub item has the same text in all three sort groups, so the main item is what
     * tells the list apart.
     */
    public static final String LOG_MAINITEM_HISTORY_SORT = "歷史紀錄排序";
    public static final String LOG_SUBITEM_HISTORY_SORT_BOOK_NAME = "書籍名稱";
    public static final String LOG_SUBITEM_HISTORY_SORT_DATA_ORDER = "下載排序";

    public static final String LOG_MAINITEM_SUBSCRIPT_SORT = "追蹤書籍排序";
    public static final String LOG_SUBITEM_SUBSCRIPT_SORT_BOOK_NAME = "書籍名稱";
    public static final String LOG_SUBITEM_SUBSCRIPT_SORT_PUBLICSH_TIME = "上架時間";
    public static final String LOG_SUBITEM_SUBSCRIPT_IS_JOIN = "加入追蹤";
    public static final String LOG_SUBITEM_SUBSCRIPT_IS_CANCEL = "取消追蹤";

    public static final String LOG_MAINITEM_DOWNLOADED_SORT = "下載的書排序";
    public static final String LOG_SUBITEM_DOWNLOADED_SORT_BOOK_NAME = "書籍名稱";
    public static final String LOG_SUBITEM_DOWNLOADED_SORT_DOWNLOAD_TIME = "下載時間";
    public static final String LOG_SUBITEM_DOWNLOADED_SORT_READ_TIME = "閱讀時間";

    public static final String LOG_SUBITEM_SD_ON = "SD_ON";
    public static final String LOG_SUBITEM_SD_OFF = "SD_OFF";

    public static final String LOG_SUBITEM_BOOK_SHELF_ANALYSIS = "閱讀分析";
    public static final String LOG_SUBITEM_BOOK_SHELF_DOWNLOAD_HISTORY = "連線查看下載紀錄";

    public static final String LOG_SUBITEM_FOOTER = "Footer";

    /**
     * MyDoc sub items. "KM" is shared by drawline, paint and memo, and the color-note text by
     * drawline and memo, so the main item written next to it is what separates them.
     */
    public static final String LOG_SUBITEM_DRAWLINE_COLOR_NOTE = "色票";
    public static final String LOG_SUBITEM_DRAWLINE_KM = "KM";
    public static final String LOG_SUBITEM_DRAWLINE_TOOL_COLOR = "選單顏色";
    public static final String LOG_SUBITEM_DRAWLINE_TOOL_NOTE = "選單註解";
    public static final String LOG_SUBITEM_PAINT_KM = "KM";
    public static final String LOG_SUBITEM_PAINT_TOOL = "選單";
    public static final String LOG_SUBITEM_MEMO_COLOR_NOTE = "色票";
    public static final String LOG_SUBITEM_MEMO_KM = "KM";
    public static final String LOG_SUBITEM_MEMO_TOOL_NOTE = "選單";
    public static final String LOG_SUBITEM_BOOKMARK_MARK = "摺角";
    public static final String LOG_SUBITEM_BOOKMARK_TOOL = "工具列";

    /**
     * Short numeric-text codes whose values overlap across groups; for example, "0" is both
     * GOOGLE_SEARCH and TRANSLATION. They only mean something together with the field they are
     * written into.
     */
    public static final String LOG_SUBITEM_READER = "2";

    public static final String LOG_SUBITEM_GOOGLE_SEARCH = "0";
    public static final String LOG_SUBITEM_WIKI = "1";

    public static final String LOG_MAINITEM_SEARCH = "1";
    public static final String LOG_MAINITEM_TRANSLATION = "0";
    public static final String LOG_MAINITEM_COPY = "2";

    /**
     * Article type tags. The article loggers map articleType 1 to vip and any other value to rss,
     * and saveSelectArticleCategory writes both joined as "rss/vip".
     */
    public static final String LOG_ARTICLE_RSS_TYPE = "rss";
    public static final String LOG_ARTICLE_VIP_TYPE = "vip";

    /**
     * Three placeholders joined by slashes, meant for String.format.
     */
    public static final String LOG_FORMAT_READ = "%s/%s/%s";

    /**
     * Source ids written into the bookshelf-type field as decimal text and exported as DLFrom. For
     * example, LOG_ID_Audio_book 0x18 is stored as "24" by the audio loggers, and LOG_ID_Blog 0x19
     * as "25".
     */
    public static final int LOG_ID_Recommend_Book = 0x1;
    public static final int LOG_ID_Recommend_Article = 0x2;
    public static final int LOG_ID_Cloud = 0x3;
    public static final int LOG_ID_Subscrption = 0x4;
    public static final int LOG_ID_Local_Read_Time = 0x5;
    public static final int LOG_ID_Local = 0x6;
    public static final int LOG_ID_Custom_Category = 0x7;
    public static final int LOG_ID_Personal_Knowledge = 0x8;
    public static final int LOG_ID_Push_Msg = 0x9;
    public static final int LOG_ID_Personal_Lover = 0xA;
    public static final int LOG_ID_Search = 0xB;
    public static final int LOG_ID_Local_Web_Article = 0xC;
    public static final int LOG_ID_Re_Collect_Article = 0xD;
    public static final int LOG_ID_Local_EDM = 0xE;
    public static final int LOG_ID_Local_Book_Import = 0xF;
    public static final int LOG_ID_Reader = 0x10;
    public static final int LOG_ID_From_Facebook = 0x11;
    public static final int LOG_ID_From_Reader_Extension_Article = 0x12;
    public static final int LOG_ID_Buy_Book = 0x13;
    public static final int LOG_ID_Download_History = 0x14;
    public static final int LOG_ID_Local_Collect_Article = 0x15;
    public static final int LOG_ID_Recommend_Theme = 0x16;
    public static final int LOG_ID_Book_Chapter = 0x17;
    public static final int LOG_ID_Audio_book = 0x18;
    public static final int LOG_ID_Blog = 0x19;


    /**
     * APP_START main items. getJSONObject adds InstMode only when mainItem equals one of these
     * two.
     */
    public static final String LOG_MAINITEM_APP_NEW_INSTALL = "new";
    public static final String LOG_MAINITEM_APP_UPDATE = "update";
    public static final String LOG_MAINITEM_FREE_ARTICLE = "免費文章用完";

    public static final int LOG_PAGE_TIMEOUT = 15 * 60;

    /**
     * Pending MyDoc session. A non-null doc_userId is the marker that a session is pending, and
     * doc_startTime 0 means none. saveMyDocLog rejects a start below 1, so a cleared state never
     * reaches the database.
     */
    private long doc_startTime;
    private String doc_userId;
    private MyDocMainType doc_mainType;
    private MyDocSubType doc_subType;

    /**
     * Synchronized on the class, so two first callers cannot each build an instance with its own
     * MyDoc state.
     */
    public static synchronized BookLogManager getInstance() {
        if (null == logMgr) {
            logMgr = new BookLogManager();
        }
        return logMgr;
    }

    private BookLogManager() {
    }

    Log l = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);

    /**
     * Builds the common part of every row: current user, type as text, session id, device id from
     * getIMEI and device class. Start and end each read the clock separately and can differ by a
     * millisecond; timed events overwrite them. Nothing is stored here; callers hand the result to
     * insertLog.
     */
    public Log saveDefaultLog(int type) {

    	Log log = new Log();
    	
    	log.setUserId(SystemManager.getInstance().getCurrentUser());
    	log.setLogType(String.valueOf(type));
    	log.setSessionKey(UserPreferencesManager.getInstance().getSessionId());
    	log.setUuid(SystemManager.getInstance().getIMEI());
        log.setStartTime(String.valueOf(System.currentTimeMillis()));
        log.setEndTime(String.valueOf(System.currentTimeMillis()));
    	log.setDevice(SystemManager.getInstance().isPad() ? "gpad" : "gphone");
    	
        return log;
    }

    /**
     * Forwards to Firebase through HBApplication. A null category or action drops the event, and a
     * null label is sent as an empty string.
     */
    private void sendGALog(String category,String action,String label){

        if(category == null || action == null){
            return;
        }

        if(label != null){
            HBApplication.setFirebaseLogEvent(category,action,label, "");
        }
        else{
            HBApplication.setFirebaseLogEvent(category,action,"", "");
        }
    }

    /**
     * The caller's type text becomes the sub item under the rating main item.
     */
    public void saveAppStoreLog(String type) {

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_FUNCTION_APPSTORE);
        log.setSubItem(type);
        insertLog(log);
    }

    /**
     * BookLogic converts the shelf type, and concatenating "" turns the result into the sub-item
     * text.
     */
    public void saveSwitchBookShelfLog(BookLogic.BookSelfType type){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_FUNCTION_BOOKSHELF);
        log.setSubItem(BookLogic.getInstance().convertLogShelfType(type)+"");
        insertLog(log);
    }

    /**
     * With isSaveToDB true, any pending session is written with end 0 and cleared, then the new
     * event is written at once, also with end 0. With false, a pending session is written with end
     * 0 and replaced, and the new one waits for saveMyDocEndLog. Example: start(DRAWLINE,
     * DRAWLINE_KM, false) at 1000 followed by start(MEMO, MEMO_KM, false) writes the drawline row
     * with start 1000, end 0, and leaves memo pending.
     */
    public synchronized void saveMyDocStartLog(MyDocMainType m_main, MyDocSubType sub, boolean isSaveToDB){

        // Read now so a pending session keeps the user it started under, even if the current user
        // changes before it ends.
        String userId = SystemManager.getInstance().getCurrentUser();

        if(SystemManager.DBG_MSG)android.util.Log.d("", "saveMyDocStartLog mainType="+m_main+", subType="+sub+", isSaveToDB="+isSaveToDB);

        if(SystemManager.DBG_MSG)android.util.Log.d("", "saveMyDocStartLog doc_mainType="+doc_mainType+", doc_subType="+doc_subType+", isSaveToDB="+isSaveToDB);

        if(SystemManager.DBG_MSG){
            android.util.Log.d("", "------------------");
        }

        if(isSaveToDB){
            if(doc_userId != null){

                saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, 0);
                doc_userId = null;
                doc_mainType = null;
                doc_subType = null;
                doc_startTime = 0;
            }

            saveMyDocLog(userId, m_main, sub, System.currentTimeMillis(), 0);
        }
        else{

            // No clearing is needed in this branch because all four fields are overwritten just
            // below.
            if(doc_userId != null){

                saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, 0);
            }

            doc_userId = userId;
            doc_mainType = m_main;
            doc_subType = sub;
            doc_startTime = System.currentTimeMillis();
        }

    }

    /**
     * Writes the session with the current time as end only when its main type matches the
     * argument; a DRAWLINE session ended with MEMO writes nothing. The state is cleared in every
     * case, so a mismatched end discards the pending session without a row.
     */
    public synchronized void saveMyDocEndLog(MyDocMainType main){

        if(doc_userId != null && doc_mainType == main){

            saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, System.currentTimeMillis());
        }

        doc_userId = null;
        doc_mainType = null;
        doc_subType = null;
        doc_startTime = 0;
    }

    /**
     * Flushes any pending session with end 0 and clears the state, for exits that never reach a
     * matching end call.
     */
    public synchronized void saveLastMyDocLog(){

        if(doc_userId != null)
            saveMyDocLog(doc_userId, doc_mainType, doc_subType, doc_startTime, 0);

        doc_userId = null;
        doc_mainType = null;
        doc_subType = null;
        doc_startTime = 0;
    }

    /**
     * Writes one FUNCTION_CLICK row for a MyDoc event and does nothing when either type is null or
     * the start is below 1. The two switches are independent, so any sub type is accepted with any
     * main type. End 0 marks an event without a measured end.
     */
    private void saveMyDocLog(String userID, MyDocMainType m_main, MyDocSubType sub, long startTime, long endTime){

        if(m_main != null && sub != null && startTime >= 1){

            if(SystemManager.DBG_MSG){
                android.util.Log.d("", "saveMyDocLog mainType="+m_main+", subType="+sub+", startTime="+startTime+", endTime="+endTime);

                android.util.Log.d("", "------------------");
            }

            Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);

            switch(m_main){
                case DRAWLINE:
                    log.setMainItem(LOG_MAINITEM_MYDOC_DRAWLINE);
                    break;
                case BOOKMARK:
                    log.setMainItem(LOG_MAINITEM_MYDOC_BOOKMARK);
                    break;
                case MEMO:
                    log.setMainItem(LOG_MAINITEM_MYDOC_MEMO);
                    break;
                case PAINT:
                    log.setMainItem(LOG_MAINITEM_MYDOC_PAINT);
                    break;
            }


            switch(sub){
                case DRAWLINE_COLOR_NOTE:
                    log.setSubItem(LOG_SUBITEM_DRAWLINE_COLOR_NOTE);
                    break;
                case DRAWLINE_KM:
                    log.setSubItem(LOG_SUBITEM_DRAWLINE_KM);
                    break;
                case DRAWLINE_TOOL_NOTE:
                    log.setSubItem(LOG_SUBITEM_DRAWLINE_TOOL_NOTE);
                    break;
                case DRAWLINE_TOOL_COLOR:
                    log.setSubItem(LOG_SUBITEM_DRAWLINE_TOOL_COLOR);
                    break;
                case MEMO_COLOR_NOTE:
                    log.setSubItem(LOG_SUBITEM_MEMO_COLOR_NOTE);
                    break;
                case MEMO_KM:
                    log.setSubItem(LOG_SUBITEM_MEMO_KM);
                    break;
                case MEMO_TOOL_NOTE:
                    log.setSubItem(LOG_SUBITEM_MEMO_TOOL_NOTE);
                    break;
                case BOOKMARK_MARK:
                    log.setSubItem(LOG_SUBITEM_BOOKMARK_MARK);
                    break;
                case BOOKMARK_TOOL:
                    log.setSubItem(LOG_SUBITEM_BOOKMARK_TOOL);
                    break;
                case PAINT_KM:
                    log.setSubItem(LOG_SUBITEM_PAINT_KM);
                    break;
                case PAINT_TOOL:
                    log.setSubItem(LOG_SUBITEM_PAINT_TOOL);
                    break;
            }

            // The user and times from the arguments replace the ones saveDefaultLog filled in, so
            // a flushed session keeps its original values.
            log.setUserId(userID);
            log.setStartTime(startTime+"");
            log.setEndTime(endTime+"");

            insertLog(log);
        }
    }

    /**
     * Start is the caller's last resume time and end is now, so the row spans the foreground
     * period; getJSONObject exports the end as EndTime.
     */
    public void saveAppOutFocus(long mLastResumeTime){

        Log log = saveDefaultLog(LOG_TYPE_APP_OUT_FOCUS);
        log.setStartTime(mLastResumeTime+"");
        log.setEndTime(System.currentTimeMillis()+"");

        insertLog(log);
    }

    /**
     * The whole JSON object is stored as text in subItem. getJSONObject parses it again for the
     * update-list fields, so those fields exist only when an object was passed; a null object
     * stores just the times.
     */
    public void saveBookUpdateLog(long startTime, long endTime, JSONObject jsonObject) {

    	Log log = saveDefaultLog(LOG_TYPE_UPDATE_BOOKLIST);
        log.setStartTime(startTime+"");
        log.setEndTime(endTime+"");
        
        if(jsonObject != null){
        	log.setMainItem("booklist_log");
        	log.setSubItem(jsonObject.toString());
        }

        insertLog(log);
        
    }

    /**
     * pkgId goes into the book id field, exported as ProdID, and productId into the package id
     * field, exported as PkgID. A null, empty or literal "null" productId is stored as "".
     */
    public void saveOpenBookLog(String pkgId, String productId, int type, boolean isTryread, boolean isImported, String categoryId) {

        Log log = saveDefaultLog(LOG_TYPE_OPEN_BOOK);

        log.setBookId(pkgId);
        if(productId == null || productId.equals("") || productId.equals("null"))
            log.setPackageId("");
        else
            log.setPackageId(productId);
        log.setCategoryId(categoryId);
        log.setBookshelftype(String.valueOf(type));
        // Flags are stored as "1" or "0", and getJSONObject compares them with 1 to export
        // booleans.
        log.setIsStreaming(isTryread ? "1" : "0");
        log.setIsImport(isImported ? "1" : "0");

        android.util.Log.d("Log", "streaming:" + log.isStreaming() + ",device:" + log.getDevice()+",shelftype:"+type+","+log.getBookshelftype());

        insertLog(log);
    }

    /**
     * Marks the moment a push is opened, with start "0" and end now, and inserts at once.
     * getJSONObject omits RcvdTime when the start is 0 and omits ReadTime when the end is 0.
     */
    public void savePushReadLog(String msg, String pushId) {

    	Log log = saveDefaultLog(LOG_TYPE_PUSH_ONCLICK);
        log.setStartTime(String.valueOf("0"));
        log.setEndTime(String.valueOf(System.currentTimeMillis()));
        log.setMessage(msg);
        log.setPushId(pushId);
        insertLog(log);

    }
    
    /**
     * Receipt counterpart with start now and end "0". The log is returned rather than inserted, so
     * the caller decides whether and when to store it.
     */
    public Log getPushReceiveLog(String msg, String pushId) {

    	Log log = saveDefaultLog(LOG_TYPE_PUSH_ONCLICK);
        log.setStartTime(String.valueOf(System.currentTimeMillis()));
        log.setEndTime(String.valueOf("0"));
        log.setMessage(msg);
        log.setPushId(pushId);
        return log;
    }

    /**
     * The context is not read; the row carries no main item, so its export has no InstMode.
     */
    public void insertAppStartLog(Context context) {

    	Log log = saveDefaultLog(LOG_TYPE_APP_START);
        insertLog(log);
    }
    
    /**
     * Tags the APP_START row with the install mode that getJSONObject exports as InstMode;
     * insertUpdateAppLog below does the same with the update value.
     */
    public void insertNewInstallAppLog() {
    	
    	Log log = saveDefaultLog(LOG_TYPE_APP_START);
        log.setMainItem(LOG_MAINITEM_APP_NEW_INSTALL);
        insertLog(log);
    }
    
    public void insertUpdateAppLog() {
    	
    	Log log = saveDefaultLog(LOG_TYPE_APP_START);
        log.setMainItem(LOG_MAINITEM_APP_UPDATE);
        insertLog(log);
    }

    public void saveToStoreLog() {

    	Log log = saveDefaultLog(LOG_TYPE_GO_STORE);
        insertLog(log);
    }

    /**
     * isKeyword is stored as the hot flag and exported as IsHot.
     */
    public void saveSearchKeywordLog(String keyword, boolean isKeyword) {

    	Log log = saveDefaultLog(LOG_TYPE_KEYWORD_CLICK);
        log.setIsHot(isKeyword ? "1" : "0");
        log.setKeyword(keyword);

        insertLog(log);
    }

    public void saveLoginLog() {

    	Log log = saveDefaultLog(LOG_TYPE_LOGIN);
        insertLog(log);
    }

    /**
     * The category text is split on commas only for this type, e.g. "12,34" exports Cats
     * ["12","34"].
     */
    public void saveSelectArticleCategory(String categoryId) {
        Log log = saveDefaultLog(LOG_TYPE_SELECT_ARTICLE_CATEGORY);
        log.setArticleType(LOG_ARTICLE_RSS_TYPE+"/"+LOG_ARTICLE_VIP_TYPE);
        log.setCategoryId(categoryId);

        insertLog(log);
    }

    /**
     * The category id is exported as a one-element Cats array when non-empty, without splitting on
     * commas. bookshelfType becomes DLFrom.
     */
    public void saveCollectStateLog(int articleType, String articleId, String articleAuthor, String aritcleSource, String categoryId, boolean isLater, int bookshelfType) {

        android.util.Log.d("", "saveCollectStateLog mBookShelfType="+bookshelfType);

    	Log log = saveDefaultLog(LOG_TYPE_IS_LATER);
        log.setArticleType(articleType == 1 ? LOG_ARTICLE_VIP_TYPE : LOG_ARTICLE_RSS_TYPE);
        log.setArticleId(articleId);
        log.setArticleAuthor(articleAuthor);
        log.setArticleSource(aritcleSource);
        log.setIsLater(isLater ? "1" : "0");
        log.setBookshelftype(String.valueOf(bookshelfType));
        log.setCategoryId(categoryId);

        insertLog(log);
    }

    /**
     * The start comes from the caller and the end is the current time, so the row measures reading
     * up to this call.
     */
    public void saveArticleReadingLog(int articleType, String articleId, String articleAuthor, String aritcleSource, String categoryId, boolean hasImage, long startTime, int bookshelfType) {

    	Log log = saveDefaultLog(LOG_TYPE_ARTICLE_READ);
        log.setArticleType(articleType == 1 ? LOG_ARTICLE_VIP_TYPE : LOG_ARTICLE_RSS_TYPE);
        log.setArticleId(articleId);
        log.setArticleAuthor(articleAuthor);
        log.setArticleSource(aritcleSource);
        log.setIsLater(hasImage ? "1" : "0");
        log.setStartTime(startTime+"");
        log.setEndTime(System.currentTimeMillis()+"");
        log.setCategoryId(categoryId);
        log.setBookshelftype(String.valueOf(bookshelfType));

        // Skip entries without elapsed reading time
        try{
            // Parses the just-written texts back. A gap under 1 ms, such as start 5000 and end
            // 5000, or a start later than now, returns without inserting, as does a parse failure.
            long starttime = Long.valueOf(log.getStartTime());
            long endTime = Long.valueOf(log.getEndTime());
            if(endTime - starttime < 1){
                return;
            }
        }catch(Exception e){
            return;
        }


        insertLog(log);
    }

    /**
     * The link is exported as ArtLink. isSave and isCompleteInfo become the IsLater and IsSource
     * booleans.
     */
    public void saveArticlePressLinkLog(int articleType, String articleId, String articleAuthor, String aritcleSource, String articleLinkAddr, String categoryId, boolean isSave, boolean isCompleteInfo) {

    	Log log = saveDefaultLog(LOG_TYPE_ARTICLE_PRESS_LINK);
        log.setArticleType(articleType == 1 ? LOG_ARTICLE_VIP_TYPE : LOG_ARTICLE_RSS_TYPE);
        log.setArticleId(articleId);
        log.setArticleAuthor(articleAuthor);
        log.setArticleSource(aritcleSource);
        log.setArticleLink(articleLinkAddr);
        log.setIsLater(isSave ? "1" : "0");
        log.setIsSource(isCompleteInfo ? "1" : "0");
        log.setCategoryId(categoryId);

        insertLog(log);
    }

    /**
     * getInstance returns this same singleton. A null, empty or literal "null" packageId is stored
     * as "". The caller's time text becomes the start, and logtype is exported as DLFrom.
     */
    public void StartLogDownloadBook(String bookId, String time, int logtype, String orderID, String packageId) {

        Log log = getInstance().saveDefaultLog(LOG_TYPE_DOWNLOAD);
                
        if(packageId == null || packageId.equals("") || packageId.equals("null"))
            log.setPackageId("");
        else
            log.setPackageId(packageId);
        
        log.setBookId(bookId);
        log.setStartTime(time);
        log.setOrderId(orderID);
        log.setBookshelftype(String.valueOf(logtype));
        android.util.Log.i("Log", "download log: " + bookId+",logtype:"+logtype+",packageId:"+packageId+",orderId:"+orderID);
        insertLog(log);
    }

    /**
     * Builds the same row shape as StartLogDownloadBook. The caller's time goes into the start
     * field, and the end keeps saveDefaultLog's clock reading.
     */
    public void EndLogDownloadBook(String bookId, String time, int logtype, String orderID, String packageId) {

        Log log = getInstance().saveDefaultLog(LOG_TYPE_DOWNLOAD);
        
        if(packageId == null || packageId.equals("") || packageId.equals("null"))
            log.setPackageId("");
        else
            log.setPackageId(packageId);
        log.setBookId(bookId);
        log.setStartTime(time);
        log.setOrderId(orderID);
        log.setBookshelftype(String.valueOf(logtype));
        android.util.Log.i("Log", "download log: " + bookId+",logtype:"+logtype+",packageId:"+packageId);
        insertLog(log);
    }

    /**
     * Writes a FUNCTION_CLICK row with the collected main item, the switch-chapter sub item and
     * the book id, which is exported as ProdID.
     */
    public void saveChangeCollectLog(String bookId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_FUNCTION_COLLECTED);
        log.setSubItem(LOG_SUBITEM_SWITCH_CHAPTER);
        log.setBookId(bookId);

        getInstance().insertLog(log);
    }

    /**
     * Play and stop share a shape and differ only in sub item. The chapter id is exported as
     * ChapID only when non-empty, and the end set here is exported because it is positive.
     */
    public void savePlayTTSLog(String bookId, String chapterId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_READER_TTS);
        log.setSubItem(LOG_SUBITEM_TTS_PLAY);
        log.setBookId(bookId);
        log.setChapter(chapterId);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    public void saveStopTTSLog(String bookId, String chapterId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_READER_TTS);
        log.setSubItem(LOG_SUBITEM_TTS_STOP);
        log.setBookId(bookId);
        log.setChapter(chapterId);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    /**
     * The share click and posted loggers put the id in the book id field, so it is exported as
     * ProdID whenever it is non-empty.
     */
    public void saveFBShareClickLog(String bookId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
        log.setSubItem(LOG_SUBITEM_FB_SHARE_CLICK);
        log.setBookId(bookId);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    public void saveFBSharePostedLog(String bookId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
        log.setSubItem(LOG_SUBITEM_FB_SHARE_POSTED);
        log.setBookId(bookId);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    /**
     * For the article variants, the article id also goes into the book id field, so the export
     * shows it as ProdID with no separate article key.
     */
    public void saveFBSharePostedArticleLog(String articleId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
        log.setSubItem(LOG_SUBITEM_FB_SHARE_POSTED_ARTICLE);
        log.setBookId(articleId);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    public void saveFBShareClickArticleLog(String articleId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_READER_FB_SHARE);
        log.setSubItem(LOG_SUBITEM_FB_SHARE_CLICK_ARTICLE);
        log.setBookId(articleId);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    /**
     * The toggle state chooses between the two SD sub items under the settings main item.
     */
    public void saveSDToggleLog(boolean isOpen){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_FUNCTION_SETTING);
        log.setSubItem(isOpen ? LOG_SUBITEM_SD_ON : LOG_SUBITEM_SD_OFF);
        log.setEndTime(System.currentTimeMillis()+"");

        getInstance().insertLog(log);
    }

    /**
     * Each value maps to one MyDoc main-item text in saveMyDocLog.
     */
    public enum MyDocMainType{
        DRAWLINE,
        MEMO,
        PAINT,
        BOOKMARK,
        ;
    }

    /**
     * The prefix of each value names a main type, but saveMyDocLog does not check that a sub type
     * matches the main type it is paired with.
     */
    public enum MyDocSubType{
        BOOKMARK_MARK,
        BOOKMARK_TOOL,
        DRAWLINE_TOOL_COLOR,
        DRAWLINE_TOOL_NOTE,
        DRAWLINE_COLOR_NOTE,
        DRAWLINE_KM,
        MEMO_TOOL_NOTE,
        MEMO_COLOR_NOTE,
        MEMO_KM,
        PAINT_TOOL,
        PAINT_KM,
        ;
    }

    /**
     * Static, so it needs no instance. Common header keys are written for every type, then the
     * switch adds type-specific keys, and an unlisted type gets only the header. Boolean keys come
     * from comparing stored ints with 1.
     */
    public static JSONObject getJSONObject(BookLogData bookLog) throws JSONException {
        JSONObject jo = new JSONObject();

        JSONArray rents = new JSONArray();
        for (String rent : bookLog.rentlist) {
            rents.put(rent);
        }

        jo.put("SessionKey", bookLog.sessionKey);
        jo.put("UserId", bookLog.user);
        jo.put("EvtType", bookLog.type);
        jo.put("Rent", rents);
        jo.put("UUID", bookLog.uuid);
        jo.put("DevType", bookLog.device);
        jo.put("Timestamp", bookLog.startSec);
        
        // Rewrites pkgID on the passed object itself, so the caller's BookLogData also sees "" in
        // place of null or literal "null".
        bookLog.pkgID = bookLog.pkgID == null || bookLog.pkgID.equals("null") ? "" : bookLog.pkgID;

        switch (bookLog.type) {

            case LOG_TYPE_UPDATE_BOOKLIST:

                // A missing required key throws inside this try and is caught. Keys put before the
                // failure remain, and EndTime, which is put last, is then absent.
                try {

                    JSONObject logJob = new JSONObject(bookLog.subItem);

                    // Only ListType and AllResult have defaults, "" and "0"; every later key must
                    // be present in the stored text.
                    jo.put("ListType", logJob.has("ListType") ? logJob.get("ListType") : "");
                    jo.put("AllResult", logJob.has("AllResult") ? logJob.get("AllResult") : "0");
                    jo.put("StartIndex", logJob.get("StartIndex"));
                    jo.put("MaxResult", logJob.get("MaxResult"));
                    jo.put("LastUpdate", logJob.get("LastUpdate"));
                    jo.put("RespCode", logJob.get("RespCode"));
                    jo.put("RespStatus", logJob.get("RespStatus"));
                    jo.put("RespTime", logJob.get("RespTime"));
                    jo.put("RespCount", logJob.get("RespCount"));
                    jo.put("ExecuteCount", logJob.get("ExecuteCount"));
                    jo.put("EndTime", bookLog.endSec);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case LOG_TYPE_DOWNLOAD:

                jo.put("OrderID", bookLog.orderId);
                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("DLFrom", bookLog.bookshelftype);

                break;
                
            case LOG_TYPE_DOWNLOAD_BOOK_CHAPTER:

                jo.put("OrderID", bookLog.orderId);
                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("ChapID", bookLog.chapterID);
                jo.put("DLFrom", bookLog.bookshelftype);

                break;
                
            case LOG_TYPE_OPEN_BOOK:

                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("DLFrom", bookLog.bookshelftype);
                // Compared with 1 because saveOpenBookLog stored these flags as "1" or "0".
                jo.put("IsStream", bookLog.isStreaming == 1 ? true : false);
                jo.put("IsImport", bookLog.isImport == 1 ? true : false);
                jo.put("CatID", bookLog.categoryId);
                break;

            case LOG_TYPE_AUDIO_OPEN:

                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("CatID", bookLog.categoryId);
                jo.put("DLFrom", bookLog.bookshelftype);
                break;

            case LOG_TYPE_AUDIO_TRACK:

                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("CatID", bookLog.categoryId);
                jo.put("ChapID", bookLog.chapterID);
                // isImport carries the text-playback flag that saveAudioBookTrackLog stores there,
                // exported under the name IsText.
                jo.put("IsText", bookLog.isImport == 1 ? true : false);
                jo.put("EndTime", bookLog.endSec);

                break;

            case LOG_TYPE_BLOG_OPEN:

                // chapterID carries the blog id that saveBlogOpenLog and saveBlogReadLog store in
                // the chapter field.
                jo.put("PostID", bookLog.chapterID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("CatID", bookLog.categoryId);
                jo.put("DLFrom", bookLog.bookshelftype);

                break;

            case LOG_TYPE_BLOG_READ:

                jo.put("PostID", bookLog.chapterID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("CatID", bookLog.categoryId);
                jo.put("EndTime", bookLog.endSec);

                break;

            case LOG_TYPE_CHANGE_CHAPTER:

                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("ChapID", bookLog.chapterID);
                jo.put("PgHits", bookLog.pageHit);
                jo.put("EndTime", bookLog.endSec);
                jo.put("IsImport", bookLog.isImport == 1 ? true : false);
                jo.put("CatID", bookLog.categoryId);

                break;
            case LOG_TYPE_PUSH_ONCLICK:

                // A zero time means that side of the push was not recorded (see savePushReadLog
                // and getPushReceiveLog), so the matching key is left out of the object.
                jo.put("MsgID", bookLog.pushId);
                if (bookLog.startSec == 0)
                    jo.isNull("RcvdTime");
                else
                    jo.put("RcvdTime", bookLog.startSec);

                if (bookLog.endSec == 0)
                    jo.isNull("ReadTime");
                else
                    jo.put("ReadTime", bookLog.endSec);

                jo.put("IsPushKey", false);
                break;
            case LOG_TYPE_APP_START:
            	
                // The null check comes first, so a row with no main item exports no InstMode.
                if (bookLog.mainItem != null && (LOG_MAINITEM_APP_NEW_INSTALL.equals(bookLog.mainItem) || LOG_MAINITEM_APP_UPDATE.equals(bookLog.mainItem))) {

                    jo.put("InstMode", bookLog.mainItem);

                    if(SystemManager.DBG_MSG)
                        android.util.Log.d("", "LOG_TYPE_APP_START InstMode:"+ bookLog.mainItem);
                }
                
                break;
            case LOG_TYPE_GO_STORE:

                break;
            case LOG_TYPE_KEYWORD_CLICK:

                jo.put("Keyword", bookLog.keyword);
                jo.put("IsHot", bookLog.isHot == 1 ? true : false);

                break;
            case LOG_TYPE_LOGIN:


                break;
            case LOG_TYPE_IS_LATER:

                jo.put("ArtType", bookLog.articleType);
                jo.put("ArtID", bookLog.articleId);

                // A single category id is wrapped as a one-element array, and an empty one omits
                // Cats entirely.
                if (bookLog.categoryId != null && !"".equals(bookLog.categoryId)) {
                    JSONArray categorys = new JSONArray();

                    categorys.put(bookLog.categoryId);
                    jo.put("Cats", categorys);
                }
                jo.put("Author", bookLog.articleAuthor);
                jo.put("Source", bookLog.articleSource);
                jo.put("IsLater", bookLog.isLater == 1 ? true : false);
                jo.put("DLFrom", bookLog.bookshelftype);

                break;

            case LOG_TYPE_ARTICLE_READ:

                jo.put("ArtType", bookLog.articleType);
                jo.put("ArtID", bookLog.articleId);

                if (bookLog.categoryId != null && !"".equals(bookLog.categoryId)) {
                    JSONArray categorys = new JSONArray();

                    categorys.put(bookLog.categoryId);
                    jo.put("Cats", categorys);
                }
                jo.put("Author", bookLog.articleAuthor);
                jo.put("Source", bookLog.articleSource);
                jo.put("IsLater", bookLog.isLater == 1 ? true : false);
                jo.put("EndTime", bookLog.endSec);
                jo.put("DLFrom", bookLog.bookshelftype);

                break;

            case LOG_TYPE_ARTICLE_PRESS_LINK:

                jo.put("ArtType", bookLog.articleType);
                jo.put("ArtID", bookLog.articleId);
                if (bookLog.categoryId != null && !"".equals(bookLog.categoryId)) {
                    JSONArray categorys = new JSONArray();
                    
                    categorys.put(bookLog.categoryId);
                    jo.put("Cats", categorys);
                }
                jo.put("Author", bookLog.articleAuthor);
                jo.put("Source", bookLog.articleSource);
                jo.put("ArtLink", bookLog.articleLink);
                jo.put("IsLater", bookLog.isLater == 1);
                jo.put("IsSource", bookLog.isSource == 1 ? true : false);

                break;

            case LOG_TYPE_APP_OUT_FOCUS:
                jo.put("EndTime", bookLog.endSec);
                break;
                
            // ProdID and ChapID are added only when non-empty, so loggers that never set them
            // export just MainItem and SubItem.
            case LOG_TYPE_FUNCTION_CLICK:

                jo.put("MainItem", bookLog.mainItem);
                jo.put("SubItem", bookLog.subItem);
                if(bookLog.bookID != null && !"".equals(bookLog.bookID))
                    jo.put("ProdID", bookLog.bookID);
                if(bookLog.chapterID !=null && !"".equals(bookLog.chapterID)){
                    jo.put("ChapID", bookLog.chapterID);

                }


                // EndTime appears only when positive; a zero or negative end leaves the key out.
                if(bookLog.endSec >0)
                    jo.put("EndTime", bookLog.endSec);
                else
                    jo.isNull("EndTime");
                break;
                
            // Unlike FUNCTION_CLICK, every key here is written even when its value is empty.
            case LOG_TYPE_KEYWORLD_SEARCH:
                jo.put("Action", bookLog.mainItem);
                jo.put("Keyword", bookLog.keyword);
                jo.put("ActType", bookLog.subItem);
                jo.put("PkgID", bookLog.pkgID);
                jo.put("ProdID", bookLog.bookID);
                jo.put("ChapID", bookLog.chapterID);
                jo.put("IsImport", bookLog.isImport == 1 ? true : false);
                jo.put("CatID", bookLog.categoryId);
                jo.put("DLFrom", bookLog.bookshelftype);
                break;
            case LOG_TYPE_SELECT_ARTICLE_CATEGORY:
                jo.put("ArtType", bookLog.articleType);

                if (bookLog.categoryId != null && !"".equals(bookLog.categoryId)) {
                    // Each comma-separated piece becomes one array entry, e.g. "5,7" gives
                    // ["5","7"].
                    String[] categoryIds = bookLog.categoryId.split(",");

                    JSONArray categorys = new JSONArray();

                    for (int i = 0; i < categoryIds.length; i++) {
                    	categorys.put(categoryIds[i]);
                	}

                    jo.put("Cats", categorys);
                }
                break;


        }
        return jo;
    }

    /**
     * Reads totalReadTimeSec from the first row of the database query for the current user and
     * this product. It returns 0 when there is no cursor, no row, or the column read fails, and it
     * closes the cursor before returning.
     */
    public long statisticReadTime(String prodID) {

        String userId = SystemManager.getInstance().getCurrentUser();
        long totalSec = 0;

        Cursor cursor = BookDBManager.getInst().getTotalReadTimeByBookId(userId, prodID);

        if(cursor != null){

            if (cursor.moveToFirst()) {
                try {
                    totalSec = cursor.getInt(cursor.getColumnIndexOrThrow("totalReadTimeSec"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }
        
        SystemManager.dbgLog("", "statisticReadTime totalReadTimeSec="+totalSec+", bookId="+prodID);
        
        return totalSec;
    }

    /**
     * Returns the database cursor directly, so the caller must close it.
     */
    public Cursor getLogByBookId(String bookID, String bookshelftype) {

        String userID = SystemManager.getInstance().getCurrentUser();

        return BookDBManager.getInst().getBookLogByLogType(userID, bookID, bookshelftype);
    }

    /**
     * Stores a reading row only if it passes three checks; insertLog below stores unconditionally.
     */
    public void insertReadingLog(Log log){

        // A category id shorter than 6 characters, or null, rejects the row. A null log skips this
        // check and is stopped in the try block, where reading its start throws and the catch
        // returns.
        if(log != null && (log.categoryId == null || log.categoryId.length() < 6)){
            return;
        }

        try{
            long starttime = Long.valueOf(log.getStartTime());
            long endTime = Long.valueOf(log.getEndTime());
            if(endTime - starttime < 1){
                return;
            }

            // The chapter must parse as an integer above 0, so "0", "-1" or "abc" rejects the row.
            if(Integer.valueOf(log.getChapter()) > 0 == false){
                return;
            }
        }catch(Exception e){
            return;
        }

        BookDBManager.getInst().insertLog(log);
    }

    /**
     * Every save method in this class ends here except insertReadingLog, which filters first.
     */
    public void insertLog(Log log){

        BookDBManager.getInst().insertLog(log);
    }

    /**
     * The banner id is stored as the sub item under the banner main item.
     */
    public void saveLogBanner(String id){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_BANNER);
        log.setSubItem(id);

        insertLog(log);
    }

    public void saveLogFreeArticle(){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(LOG_MAINITEM_FREE_ARTICLE);

        insertLog(log);
    }

    /**
     * The caller's label becomes the main item, paired with the Footer sub item, which separates
     * footer taps from other rows that share the same label.
     */
    public void saveLogFooterTab(String original){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(original);
        log.setSubItem(LOG_SUBITEM_FOOTER);

        insertLog(log);
    }

    /**
     * The caller's texts go through unchanged; the shelf-sort variant below does the same.
     */
    public void saveLogShelfBtn(String mainItem,String subItem){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(mainItem);
        log.setSubItem(subItem);

        insertLog(log);
    }

    public void saveLogReaderBtn(String mainItem){
        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(mainItem);

        insertLog(log);
    }

    /**
     * A null subItem leaves the sub item unset rather than storing it.
     */
    public void saveLogBtn(String mainItem,String subItem){
        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(mainItem);
        if(subItem != null)
            log.setSubItem(subItem);
        insertLog(log);
    }

    public void saveLogShelfSortBtn(String mainItem,String subItem){
        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(mainItem);
        log.setSubItem(subItem);
        insertLog(log);
    }

    /**
     * The bookshelf type is set to 19, but the FUNCTION_CLICK export has no DLFrom, so only the
     * product id in SubItem reaches the JSON.
     */
    public void saveLogBuyRecommend(String productId){

        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setBookshelftype(String.valueOf(LOG_ID_Buy_Book));
        log.setMainItem(LOG_MAINITEM_BUYRECOMMEND);
        log.setSubItem(productId);

        insertLog(log);
    }

    /**
     * Like StartLogDownloadBook with the chapter id added, exported as ChapID under the
     * chapter-download type.
     */
    public void StartLogDownloadBookChapter(String bookId, String time, int logtype, String orderID, String packageId, String chapterId) {

        Log log = getInstance().saveDefaultLog(LOG_TYPE_DOWNLOAD_BOOK_CHAPTER);

        if(packageId == null || packageId.equals("") || packageId.equals("null"))
            log.setPackageId("");
        else
            log.setPackageId(packageId);

        log.setBookId(bookId);
        log.setStartTime(time);
        log.setOrderId(orderID);
        log.setChapter(chapterId);
        log.setBookshelftype(String.valueOf(logtype));

        android.util.Log.d("Log", "download book chapter log: " + bookId+",logtype:"+logtype+",packageId:"+packageId+",orderId:"+orderID);
        insertLog(log);
    }

    /**
     * Unlike the download loggers, the package id is stored as given, without turning null or
     * "null" into "". The source is fixed to the audio-book id.
     */
    public void saveAudioBookOpenLog(String packageId, String categoryId, String productId){
        Log log = getInstance().saveDefaultLog(LOG_TYPE_AUDIO_OPEN);
        log.setPackageId(packageId);
        log.setBookId(productId);
        log.setCategoryId(categoryId);
        log.setBookshelftype(String.valueOf(LOG_ID_Audio_book));

        android.util.Log.d("Log", "saveAudioBookOpenLog packageId=" + packageId + " categoryId=" + categoryId + " productId=" + productId);
        insertLog(log);
    }
    /**
     * Times come from the caller rather than the clock. isPlayTxt is kept in the import field, and
     * the track id in the chapter field, exported as ChapID.
     */
    public void saveAudioBookTrackLog(String packageId, String categoryId, String productId, String trackId, boolean isPlayTxt, long startTime, long endTime){
        Log log = getInstance().saveDefaultLog(LOG_TYPE_AUDIO_TRACK);
        log.setStartTime(startTime + "");
        log.setEndTime(endTime + "");
        log.setPackageId(packageId);
        log.setBookId(productId);
        log.setCategoryId(categoryId);
        log.setIsImport(isPlayTxt ? "1" : "0");
        log.setChapter(trackId);
        log.setBookshelftype(String.valueOf(LOG_ID_Audio_book));

        android.util.Log.d("Log", "saveAudioBookTrackLog packageId=" + packageId +
                " categoryId=" + categoryId + " productId=" + productId + " trackId=" + trackId +
                " isTextOpened=" + isPlayTxt + " startTime=" + startTime + " endTime=" + endTime);
        insertLog(log);
    }
    /**
     * The blog id is kept in the chapter field and exported as PostID; the source is fixed to the
     * blog id.
     */
    public void saveBlogOpenLog(String blogId, String productId, String categoryId){
        Log log = getInstance().saveDefaultLog(LOG_TYPE_BLOG_OPEN);
        log.setChapter(blogId);
        log.setBookId(productId);
        log.setCategoryId(categoryId);
        log.setBookshelftype(String.valueOf(LOG_ID_Blog));

        android.util.Log.d("Log", "saveBlogOpenLog blogId=" + blogId + " bookId=" + productId + " categoryId=" + categoryId);
        insertLog(log);
    }

    /**
     * Start and end come from the caller. No source is set, and the blog-read export has no
     * DLFrom.
     */
    public void saveBlogReadLog(String blogId, String productId, String categoryId, long startTime, long endTime){
        Log log = getInstance().saveDefaultLog(LOG_TYPE_BLOG_READ);
        log.setStartTime(startTime + "");
        log.setChapter(blogId);
        log.setBookId(productId);
        log.setCategoryId(categoryId);
        log.setEndTime(endTime + "");

        android.util.Log.d("Log", "saveBlogReadLog blogId=" + blogId + " bookId=" + productId +
                " categoryId=" + categoryId + " startTime=" + startTime + " endTime=" + endTime);
        insertLog(log);
    }

    /**
     * A null or empty pkgid leaves the book id unset, so the FUNCTION_CLICK export omits ProdID.
     * The follow-event variant below is built the same way.
     */
    public void saveLogNewHomeClickEvent(String mainItem,String subItem ,String pkgid ){
        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(mainItem);
        log.setSubItem(subItem);

        if(pkgid != null && pkgid.length()>0){
            log.setBookId(pkgid);
        }

        insertLog(log);
    }

    public void saveLogNewHomeFollowEvent(String mainItem,String subItem, String pkgid){
        Log log = saveDefaultLog(LOG_TYPE_FUNCTION_CLICK);
        log.setMainItem(mainItem);
        log.setSubItem(subItem);

        if(pkgid != null && pkgid.length()>0){
            log.setBookId(pkgid);
        }

        insertLog(log);
    }
}
