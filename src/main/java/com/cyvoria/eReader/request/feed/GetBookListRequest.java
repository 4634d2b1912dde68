/*
 * Downloads the user's cloud book list page by page and syncs it into local storage. executeHttp
 * wraps execute with timing, and logs request and response fields into a JSON object that
 * BookLogManager saves only on success. onRequestFinished parses the response with Gson
 * (gunzipping when the header says gzip) and accepts result codes 0 to 3. On a full sync, when
 * lastUpdate is "0", it clears local order times, sub-categories and series counts on page 1. Each
 * page goes through SyncDataLogic. The handler then calls execute again on the same instance for
 * the next page until the larger of the two reported page totals is reached, and finally stores
 * the last-update time. Failures reach Firebase through onFail, and HTTP status 500 or above is
 * also posted on the event bus.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetBookListRequest extends FeedRequest {


    //resultCode:
    private static final String RECEIVED_DATA_ALL = "0";
    /**
     * Codes 0 to 3 are the accepted page results; apart from the parent's session-key failure
     * code, any other code becomes an exception.
     */
    private static final String RECEIVED_DATA_BOOKS = "1";
    private static final String RECEIVED_DATA_MONTHLY = "2";
    private static final String NO_DATA = "3";
    /**
     * Handled like any unknown code; only the exception message differs.
     */
    private static final String PARAMETER_ERROR = "-2";

    // define parameter value

    public enum ListType {
        /**
         * The toString values are what go into the URL; the constructor always picks ALL, and
         * nothing else here changes listType.
         */
        ALL {
            @Override
            public String toString() {
                return "all";
            }
        },
        BOOKS {
            @Override
            public String toString() {
                return "books";
            }
        },
        MONTHLY {
            @Override
            public String toString() {
                return "monthly";
            }
        }
    }
    /**
     * Query values for the all-result flag; the constructor sends NOT. Whether to page is decided
     * against SyncDataLogic.ALLRESULT.NOT, not this enum.
     */
    public enum ALLRESULT {
        ALL {
            @Override
            public String toString() {
                return "1";
            }
        },
        NOT {
            @Override
            public String toString() {
                return "0";
            }
        }
    }

    /**
     * Sent as the max-result query value for every page.
     */
    private static final String MAX_RESULT = "10000";


    /**
     * Reset to false before each follow-up page and set true only at the end of a page that
     * completed, so it ends true only when every page of the run succeeded.
     */
    private boolean isRequestSuccess;
    private String sessionKey;
    private String userId;
    private String listType;
    private String allResult;
    private String device;
    private String maxResult;
    /**
     * One-based page index: 1 for the first request, then the server-reported start index plus one
     * for each follow-up page.
     */
    private int mStartIndex;
    /**
     * "0" marks a full sync, which triggers the local clean-up and the empty-list check on page 1.
     */
    private String lastUpdate = "";
    // record the time of all pages data are updated. Lastupdate next time 
    private String lastModifiedTime;

    private long logStartTime;
    private long logEndTime;
    private long logRespTime;
    private String logRespCode;
    /**
     * Written as "defaultCount,pkgCount" and logged after execute returns.
     */
    private String logRespCount = "0,0";
    private String logExecuteCount = "0,0";
    private JSONObject logObject;

    protected final String TAG = getClass().getSimpleName();

    /**
     * Firebase event fields. On failure ga_label takes the result code or the exception message,
     * and onFail falls back to the HTTP status when it is still empty.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";

    public GetBookListRequest(long id, String sessionKey, String userId, String device, String lastUpdate) {
        super(id, FeedApiURL.GetListsUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.listType = ListType.ALL.toString();
        this.allResult = ALLRESULT.NOT.toString();
        this.mStartIndex = 1;
        this.maxResult = MAX_RESULT;
        this.device = device;
        this.lastUpdate = lastUpdate;
        // Connect and read timeouts are both one minute.
        this.setConnectionTimeout(60000);
        this.setReadTimeout(60000);

        logObject = new JSONObject();
        ga_category = HBApplication.getInstance().getString(R.string.category_booklist40_api);
        ga_action = HBApplication.getInstance().getString(R.string.action_booklist_api_fail);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {

        StringBuilder stringBuilder = new StringBuilder();
        Formatter f = new Formatter(stringBuilder);
        // Argument order must match the list URL template: session key, list type, all-result
        // flag, start index, max result, device, last update.
        f.format(mURL, sessionKey, listType, allResult, mStartIndex, maxResult, device, lastUpdate);
        f.close();
        return stringBuilder.toString();
    }

    public boolean executeHttp() throws Exception {

        logStartTime = System.currentTimeMillis();
        try {
            // Request parameters are logged before execute because paging advances mStartIndex; a
            // JSONException only skips these entries.
            logObject.put("ListType", listType);
            logObject.put("AllResult", allResult);
            logObject.put("StartIndex", mStartIndex);
            logObject.put("MaxResult", maxResult);
            logObject.put("LastUpdate", lastUpdate);
        } catch (JSONException e) {
        }

        // execute may handle several pages recursively before returning, so the response fields
        // logged afterwards come from the last page received.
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
        // The log is saved only when every page succeeded.
        if (isRequestSuccess)
            BookLogManager.getInstance().saveBookUpdateLog(logStartTime, logEndTime, logObject);

        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream is) {
        logRespTime = System.currentTimeMillis();
        String resultCode = null; // make errorQuery string
        try {
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            InputStream in = "gzip".equals(contentEncoding) ? new GZIPInputStream(is) : is;
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(in);
            ServerBookList serverBooKList;
            try {
                serverBooKList = gson.fromJson(reader, ServerBookList.class);
            } finally {
                reader.close();
            }
             // A null parse result throws a NullPointerException here, which the outer catch
             // reports through onFail with a null result code.
             resultCode = serverBooKList.getResultCode();
            logRespCode = resultCode;
            if (RECEIVED_DATA_ALL.equals(resultCode) ||
                    RECEIVED_DATA_BOOKS.equals(resultCode) ||
                    RECEIVED_DATA_MONTHLY.equals(resultCode) ||
                    NO_DATA.equals(resultCode)) {
                // Only page 1 records the time, so a multi-page run stores the time from before
                // the later pages were fetched.
                if (mStartIndex == 1)
                    lastModifiedTime = "" + System.currentTimeMillis() / 1000;
                // On a full sync, page 1 must carry at least one package book before local data is
                // cleared. An empty or missing list is turned into a SocketTimeoutException. The
                // one thrown inside this try is caught by the same catch, so both log entries are
                // written before it is rethrown.
                if ("0".equals(lastUpdate) && mStartIndex == 1) {
                    try {
                        if (serverBooKList.getPkg().getBook().size() < 1) {
                            recordErrorLogToFile("Local ERROR", serverBooKList);
                            throw new SocketTimeoutException();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        recordErrorLogToFile("Local EXCEPTION ERROR", serverBooKList);
                        throw new SocketTimeoutException();
                    }
                    BookDBManager.getInst().updateCloudOrderDetialOrderTimeByUserId(userId);
                    BookDBManager.getInst().deleteAllSubCategory();
                    SyncDataLogic.getInstance().deleteAllSeriesCount(userId);
                }
                long parseStartTime = System.currentTimeMillis();
                int defaultCounts;
                try {
                    // A missing default or package section counts as 0 books.
                    defaultCounts = serverBooKList.getDefault().getBook().size();
                } catch (Exception ex) {
                    defaultCounts = 0;
                }
                int pkgCounts = 0;
                try {
                    pkgCounts = serverBooKList.getPkg().getBook().size();
                } catch (Exception ex) {
                }
                logRespCount = defaultCounts + "," + pkgCounts;
                SyncDataLogic.getInstance().parseCloudBookList(userId, serverBooKList);

                logExecuteCount = defaultCounts + "," + pkgCounts;
                // Paging only runs when allResult equals SyncDataLogic's NOT value; otherwise this
                // single page is taken as complete.
                if (SyncDataLogic.ALLRESULT.NOT.toString().equals(allResult)) {
                    int phoneStartIndex;
                    int defaultTotalPage = 0, pkgTotalPage = 0, phoneMaxIndex = 0;
                    try {
                        // A missing or unparsable start index or page total falls back to 1. With
                        // start 1 and both totals 1, 1 < 1 fails and paging ends after this page.
                        phoneStartIndex = Integer.parseInt(serverBooKList.getStartIndex());
                    } catch (Exception nullExect) {
                        phoneStartIndex = 1;
                    }
                    try {
                        defaultTotalPage = Integer.parseInt(serverBooKList.getDefault().getTotalPage());
                    } catch (Exception nullExect) {
                        defaultTotalPage = 1;
                    }
                    try {
                        pkgTotalPage = Integer.parseInt(serverBooKList.getPkg().getTotalPage());
                    } catch (Exception nullExect) {
                        pkgTotalPage = 1;
                    }
                    // Example: start index 2, default total 3 and package total 5 give
                    // phoneMaxIndex 5, so page 3 is requested next. Once the start index is 5,
                    // paging stops and the last-update time is saved.
                    phoneMaxIndex = defaultTotalPage > pkgTotalPage ? defaultTotalPage : pkgTotalPage;
                    try {
                        // NO_DATA ends paging at once, whatever the page totals say.
                        if (NO_DATA.equals(resultCode)) {
                            setLastUpdateTime();
                        } else if (phoneStartIndex < phoneMaxIndex) {
                            // execute() re-enters onRequestFinished for the next page on this
                            // instance. The series-count update, onSuccess and the success flag
                            // below still run for this page after it returns, unless a later
                            // page failed.
                            mStartIndex = phoneStartIndex + 1;
                            // stop the current request and fetch the next page
                            this.stopRequest();
                            isRequestSuccess = false;
                            this.execute();
                            if (!isRequestSuccess)
                                return;
                        } else {
                            setLastUpdateTime();
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        // Any failure while paging, including one from setLastUpdateTime, reaches
                        // the outer catch as a SocketTimeoutException.
                        throw new SocketTimeoutException();
                    }
                } else {
                    setLastUpdateTime();
                }

                SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                onSuccess(serverBooKList);

                isRequestSuccess = true;
            } else if (SESSION_KEY_FAILURE.equals(resultCode)) {
                // A session-key failure calls notifySessionKeyFail instead of onFail and leaves
                // isRequestSuccess unchanged.
                notifySessionKeyFail();
            } else if (PARAMETER_ERROR.equals(resultCode)) {
                throw new Exception("PARAMETER_ERROR Error ResultCode =" + resultCode);
            } else {
                throw new Exception("Error ResultCode =" + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The Firebase label prefers the server result code and otherwise uses the exception
            // message.
            if(resultCode!=null)
                ga_label=resultCode;
            else
                ga_label=e.getLocalizedMessage();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    @Override
    protected void onFail(RequestError error) {
        logRespTime = System.currentTimeMillis();
        // Server errors with status 500 or above are also broadcast on the event bus.
        if (error.getResponseCode() >= 500)
            BusProvider.getInstance().post(new NotifyServerAPIErrorEvent());
        // A label already set by onRequestFinished is kept; only an empty or null one is replaced
        // by the HTTP status.
        if(ga_label == null || ga_label.isEmpty()) {
            ga_label = error.getResponseCode() + "";
        }
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

        super.onFail(error);
    }

    private void setLastUpdateTime() {
        // Runs only once paging has finished, storing the time captured when page 1 was handled on
        // this instance.
        PersonalLogic.getInstance().setLastUpdate(userId, lastModifiedTime);
    }

    /**
     * Changes the value used by the next getUrl and log; passing "0" turns the next run into a
     * full sync.
     */
    public void resetLastUpdate(String time) {
        lastUpdate = time;
    }


    @Override
    public Request clone() {
        // The clone starts again at page 1 with the current lastUpdate, so it repeats the whole
        // sync rather than the current page.
        return new GetBookListRequest(getId(), sessionKey, userId, device, lastUpdate);
    }

}
