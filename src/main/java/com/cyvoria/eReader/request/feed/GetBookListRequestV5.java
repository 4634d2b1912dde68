/*
 * Fetches a user's book list from the feed server and merges the response into local storage. The
 * list is selected either by a comma-separated set of book IDs, by ISBN, or by package and
 * category. The constructor picks the URL template, and getUrl fills it with the matching
 * arguments. execute wraps the base request with timing and count data, and saves that data as an
 * update log only after a successful response. onRequestFinished decodes the response, handles the
 * result code, refreshes local order times on pull-to-refresh, parses the books, stores the sync
 * time and reports to the view; executeHttp runs the same path without the log and returns the
 * success flag.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetBookListRequestV5 extends FeedRequest{
    protected final String TAG = getClass().getSimpleName();
    private String userId;
    private String sessionKey;
    private String category;
    private String pkg;
    private String lastUpdate;
    private int mStartIndex;
    /**
     * Page size sent as text: "100" for the recent-buy category and MAX_RESULT otherwise.
     */
    private String maxResult;
    private String viewId;
    private static final String MAX_RESULT = "10000";
    public static final String PKG_BUY_BOOK = "books";
    /**
     * Set only by the book-ID constructor; a non-empty value selects the book-ID argument order in
     * getUrl.
     */
    private String bookIds;
    private String isbn;
    //for BookListUpdate GA
    private JSONObject logObject;
    private long logStartTime;
    private String logRespCode;
    private long logRespTime;
    private long logEndTime;
    /**
     * Book counts as a "first,second" pair: the first slot is used for the books package and the
     * second for any other package. It stays "0,0" if the response never parses.
     */
    private String logRespCount = "0,0";
    private String logExecuteCount = "0,0";
    /**
     * Stays empty for the book-ID constructor, so onFail sends no analytics event for those
     * requests.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    /**
     * Becomes true only at the end of onRequestFinished, after all storage updates. It gates the
     * update log in execute and is what executeHttp returns.
     */
    private boolean isRequestSuccess;
    /**
     * Epoch seconds captured on the first page (start index 1, the only value either constructor
     * sets). setLastUpdateTime stores it.
     */
    private String lastModifiedTime;

    private boolean needRefreshBookTime = false;//是否需要刷新books包裡面的書的順序和資料KEY

    private static final String RESULT_CODE_PARAMETER_ERROR = "-2";
    private static final String RESULT_CODE_SESSION_KEY_FAILURE = "-1"; // 0: 成功, -1: SessionKey驗證失敗, -2: 參數錯誤
    private static final String RESULT_CODE_SUCCESS = "0";

    /**
     * Book-ID lookup: lastUpdate "0" asks for full data from index 1, up to MAX_RESULT items. pkg
     * and category stay null, so the last-update time is not stored, and needRefreshBookTime stays
     * false.
     */
    public GetBookListRequestV5(long randomViewID, String userID, String sessionKey, String bookIds,String viewId) {
        super(randomViewID, FeedApiURL.GetBookListFromBookIdUrlV5(), FeedAccept.FEED_ACCEPT_V1);

        this.userId = userID;
        this.sessionKey = sessionKey;
        this.bookIds = bookIds;
        this.lastUpdate = "0";
        this.mStartIndex = 1;
        this.maxResult = MAX_RESULT;
        this.viewId = viewId;
        setConnectionTimeout(60000);
        setReadTimeout(60000);

        logObject = new JSONObject();
    }

    /**
     * Package/category or ISBN lookup. A pkg of "0" is stored as PKG_BUY_BOOK, and a non-empty
     * isbn selects the ISBN URL template. For example, lastUpdate "-1" becomes "0" with
     * needRefreshBookTime set.
     */
    public GetBookListRequestV5(long randomViewID, String userID, String sessionKey, String pkg, String category,
                                String isbn,String lastUpdate, String viewId) {
        super(randomViewID, isbn != null && isbn.length() > 0 ? FeedApiURL.GetBookListByISBNUrlV6() : FeedApiURL.GetBookListUrlV5(), FeedAccept.FEED_ACCEPT_V1);

        this.userId = userID;
        this.sessionKey = sessionKey;
        this.pkg = pkg.equals("0") ? PKG_BUY_BOOK : pkg;
        this.category = category;
        this.isbn = isbn;

        if (lastUpdate.equalsIgnoreCase("0")) {
            this.lastUpdate = lastUpdate;
        } else if (lastUpdate.equalsIgnoreCase("-1")) {//做pull to refresh 會讓lastUpdate變成負一
            this.lastUpdate = "0";//實際抓還是要抓取原本的資料用來刷新
            needRefreshBookTime = true;//會將系統的時間更新給books包裡的書，這樣才會更新順序
        } else {
            this.lastUpdate = lastUpdate;
        }
        this.mStartIndex = 1;
        this.viewId = viewId;

        if(BookLogic.isRecentBuyCategoryId(category))
            maxResult = "100";
        else
            maxResult = MAX_RESULT;

        setConnectionTimeout(60000);
        setReadTimeout(60000);

        logObject = new JSONObject();

        // Tests the raw argument, so "0" picks the buy label even though pkg has already been
        // rewritten.
        if(pkg.equals("0"))//判斷RentBookList Or BuyBookList
            ga_category = HBApplication.getInstance().getString(R.string.category_booklist50_buy_api) + "_" + category;
        else
            ga_category = HBApplication.getInstance().getString(R.string.category_booklist50_rent_api) + "_" + category;
        ga_action = HBApplication.getInstance().getString(R.string.action_booklist_api_fail);
    }

    /**
     * Arguments must follow the placeholder order of the template the constructor chose. The
     * book-ID form takes bookIds in place of pkg and category. The ISBN form puts isbn where the
     * category form puts category.
     */
    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        String appName = HBApplication.getAppContext().getString(R.string.app_name_for_api);
        String loginDeviceParam = SyncDataLogic.getInstance().getLoginDeviceParam();
        //prepare request
        StringBuilder urlString = new StringBuilder();
        Formatter fmt = new Formatter(urlString);

        if (bookIds!=null && !"".equals(bookIds)) {
            fmt.format(mURL, sessionKey, bookIds, lastUpdate, mStartIndex, maxResult, loginDeviceParam, appName);
        }else if(isbn!=null && isbn.length()>0){
            fmt.format(mURL, sessionKey, pkg, isbn, lastUpdate, mStartIndex, maxResult, loginDeviceParam, appName);
        }else {
            fmt.format(mURL, sessionKey, pkg, category, lastUpdate, mStartIndex, maxResult, loginDeviceParam, appName);
        }
        fmt.close();

        return urlString.toString();
    }

    /**
     * Records the request parameters before the base call and the response data after it;
     * mStatusCode and the log* fields are set by then. JSON errors are ignored so that logging
     * can't stop the request.
     */
    protected void execute() throws Exception {
        logStartTime = System.currentTimeMillis();
        try {
            logObject.put("StartIndex", mStartIndex);
            logObject.put("MaxResult", maxResult);
            logObject.put("LastUpdate", lastUpdate);
        } catch (JSONException e) {
        }

        super.execute();

        try {
            logObject.put("RespCode", logRespCode);
            logObject.put("RespStatus", mStatusCode);
            logObject.put("RespTime", logRespTime);
            logObject.put("RespCount", logRespCount);
            logObject.put("ExecuteCount", logExecuteCount);
        } catch (JSONException e) {
        }

        logEndTime = System.currentTimeMillis();

        if (isRequestSuccess) {
            BookLogManager.getInstance().saveBookUpdateLog(logStartTime, logEndTime, logObject);
        }
    }

    /**
     * Runs the same network path synchronously without building or saving the update log, for
     * callers that chain several requests.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream result) {
        logRespTime = System.currentTimeMillis();
        String resultCode = null;
        try {
            InputStream in = result;
            //判斷 gzip
            String contentEncode = urlConnection.getHeaderField("Content-Encoding");
            if ("gzip".equals(contentEncode)) {
                in = new GZIPInputStream(result);
            }
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(in);
            ServerBookListV5 serverBookList;
            // The reader is closed even when parsing throws. If Gson yields null (for example, for
            // an empty body), the next call throws and the outer catch reports failure with a null
            // result code.
            try {
                serverBookList = gson.fromJson(reader, ServerBookListV5.class);
            } finally {
                reader.close();
            }

            resultCode = serverBookList.getResultCode();
            logRespCode = resultCode;

            // A session-key failure returns after notifying, without onFail or the success flag. A
            // parameter error or any other non-zero code throws into the catch below and ends in
            // onFail.
            if (!RESULT_CODE_SUCCESS.equals(resultCode)) {
                if (RESULT_CODE_SESSION_KEY_FAILURE.equals(resultCode)) {
                    notifySessionKeyFail();
                    return;
                } else if (RESULT_CODE_PARAMETER_ERROR.equals(resultCode)) {
                    throw new Exception("PARAMETER_ERROR Error ResultCode =" + resultCode);
                } else {
                    throw new Exception("Error ResultCode =" + resultCode);
                }
            }

            // Local storage keys the buy package as "0", so PKG_BUY_BOOK is mapped back. Every
            // stored book in this package and category then gets a fresh order time before the new
            // data is parsed.
            if(lastUpdate.equalsIgnoreCase("0") && needRefreshBookTime){//pull to refresh情況
                String pkgTemp = pkg;
                if(pkg.equalsIgnoreCase(PKG_BUY_BOOK))
                    pkgTemp = "0";

                List<String> bookIds = BookDBManager.getInst().getAllBookIdsByUserIdPackageIdCategoryId(userId,pkgTemp,category);
                Log.d("###","books size = " + bookIds.size());
                BookDBManager.getInst().updateCloudOrderDetialOrderTimeMultiBooks(userId,pkgTemp,bookIds);
            }

            if (mStartIndex == 1) {
                lastModifiedTime = System.currentTimeMillis() / 1000 + "";
            }

            //let null log 為 0
            int bookCount = 0;
            // A missing list leaves the count at 0 instead of failing the request.
            try {
                bookCount = serverBookList.getBook_lists().size();
            } catch (Exception e) {

            }

            int countFirst;
            int countSecond;
            // For example, 25 books in the books package give "25,0", and 25 in any other package
            // give "0,25".
            if (PKG_BUY_BOOK.equals(pkg)) {
                countFirst = bookCount;
                countSecond = 0;
            } else {
                countFirst = 0;
                countSecond = bookCount;
            }

            logRespCount = countFirst + "," + countSecond;

            SyncDataLogic.getInstance().parseBookListV5(userId, serverBookList, category, false);

            //紀錄同步完成書本數
            logExecuteCount = countFirst + "," + countSecond;

            // Only package/category requests store a last-update time; book-ID requests have both
            // null.
            if (pkg != null && category != null) {
                setLastUpdateTime();
            }

            SyncDataLogic.getInstance().insertOrUpdateSeriesCount();

            // A viewId of "-1" suppresses both the success and the failure callbacks; a null
            // viewId still gets them.
            if(null==viewId || !viewId.equalsIgnoreCase("-1") ){
                onSuccess(viewId);
            }

            isRequestSuccess = true;

        } catch (Exception e) {
            // ga_label holds the server result code, or null when the failure came before the code
            // was read.
            e.printStackTrace();
            //GA
            ga_label = resultCode;
            if(null==viewId || !viewId.equalsIgnoreCase("-1") ){
                RequestError requestError = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage());
                requestError.setRandomViewID(viewId);
                onFail(requestError);
            }
        }
    }

    /**
     * Status codes of 500 and above also post a server-error event. When no result code was
     * recorded, the analytics label falls back to the HTTP code; for example, 503 gives "503".
     */
    protected void onFail(RequestError requestError) {
        logRespTime = System.currentTimeMillis();
        //伺服器錯誤時發出通知
        if (requestError.getResponseCode() >= 500) {
            BusProvider.getInstance().post(new NotifyServerAPIErrorEvent());
        }

        if (ga_category != null && ga_category.length() > 0) {
            if (ga_label == null || ga_label.isEmpty())
                ga_label = requestError.getResponseCode() + "";

            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        }

        requestError.setRandomViewID(viewId);
        super.onFail(requestError);
    }

    private void setLastUpdateTime() {
        PersonalLogic.getInstance().setBookListLastUpdate(userId, pkg, category,lastModifiedTime);
    }

    /**
     * Changes only the value sent; needRefreshBookTime keeps what the constructor set.
     */
    public void resetLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Rebuilds the request through a constructor and maps PKG_BUY_BOOK back to "0", so the
     * constructor can map it again. A null isbn is passed as "" to reach the category URL.
     */
    @Override
    public Request clone() {
        if(bookIds!=null)
            return new GetBookListRequestV5(this.getId(), userId, sessionKey, bookIds,viewId);

        if(isbn!=null && isbn.length()!=0)
            return new GetBookListRequestV5(this.getId(), userId, sessionKey, PKG_BUY_BOOK.equals(pkg) ? "0" : pkg, category, isbn , lastUpdate, viewId);

        return new GetBookListRequestV5(this.getId(), userId, sessionKey, PKG_BUY_BOOK.equals(pkg) ? "0" : pkg, category, "" , lastUpdate, viewId);
    }
}
