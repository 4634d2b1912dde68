/*
 * Base for feed-server requests: each one is sent as a POST with an Accept header chosen by
 * version, app, version and device headers, and 30-second connect and read timeouts. Failure
 * handling turns a 404 into a success with "No Data", and a 403 whose body mentions a session key
 * into a distinct session-key failure. Any other failure copies the response body, gzip-decoded
 * when declared, into the error message. Two inner classes snapshot paged book-list responses for
 * logging.
 */
package com.cyvoria.eReader.request;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.server.data.ServerDefault;
import com.cyvoria.eReader.server.data.ServerPkg;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public abstract class FeedRequest extends HttpRequest implements RequestCloneable {

    /**
     * Error code set by notifySessionKeyFail, so listeners can tell a session-key failure from
     * other failures.
     */
    public static final String SESSION_KEY_FAILURE = "-1";

    protected static final String ACCEPT_NAME = "Accept";
    protected static final String ACCEPT_V1_VALUE = "Application/json-v1";
    protected static final String ACCEPT_V2_VALUE = "Application/json-v2";
    protected static final String ACCEPT_V3_VALUE = "application/zip";

    protected static final String APP_NAME = "App";
    /**
     * Read from app resources once, when the class is loaded, so the application context must
     * already be available before FeedRequest is first used.
     */
    protected static final String APP_VALUE = HBApplication.getAppContext().getString(R.string.app_name_for_api);
    protected static final String VER_NAME = "Ver";
    protected static final String VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);
    protected static final String OS_NAME = "Os";
    protected static final String OS_VALUE = "Android";
    protected static final String MODEL_NAME = "Model";
    protected static final String VENDOR_NAME = "Vendor";
    protected static final String OS_VER_NAME = "OsVer";
    protected static final String DOWNLOAD_CONTENT_EXTRA = "Content-Extra";

    protected static final String DOWNLOAD_FINISH_CONTENT_EXTRA = "Context-Extra";

    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    protected final String TAG = getClass().getSimpleName();

    public enum FeedAccept {
        FEED_ACCEPT_V1, FEED_ACCEPT_V2, FEED_ACCEPT_V3
    }

    /**
     * A null accept, or V1, sends the V1 value; V2 and V3 map to their own values, e.g.
     * FEED_ACCEPT_V3 sends "application/zip". Vendor, model and OS version are read from
     * SystemManager when the request is built.
     */
    protected FeedRequest(long requestId, String requestUrl, FeedAccept accept) {
        super(requestId, requestUrl);
        setRequestMethod(RequestType.POST);
        String accept_value = ACCEPT_V1_VALUE;
        if (accept != null && accept != FeedAccept.FEED_ACCEPT_V1) {
            if (accept == FeedAccept.FEED_ACCEPT_V2) {
                accept_value = ACCEPT_V2_VALUE;
            } else if (accept == FeedAccept.FEED_ACCEPT_V3) {
                accept_value = ACCEPT_V3_VALUE;
            }
        }
        addHeader(ACCEPT_NAME, accept_value);
        addHeader(APP_NAME, APP_VALUE);
        addHeader(VER_NAME, VER_VALUE);
        addHeader(OS_NAME, OS_VALUE);
        addHeader(VENDOR_NAME, SystemManager.getInstance().getBrand());
        addHeader(MODEL_NAME, SystemManager.getInstance().getModel());
        addHeader(OS_VER_NAME, SystemManager.getInstance().getOSVersion());
        // Both timeouts are in milliseconds: 30 * 1000 is 30 seconds.
        setConnectionTimeout(30 * 1000);
        setReadTimeout(30 * 1000);
    }

    protected FeedRequest(long requestId, String requestUrl) {
        this(requestId, requestUrl, FeedAccept.FEED_ACCEPT_V1);
    }

    @Override
    protected HttpURLConnection getHttpsURLConnection(String requestURL) throws Exception {
        URL url;
        url = new URL(requestURL);
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        InputStream realInputStream;
        // mStatusCode, mInputStream and urlConnection are fields inherited from HttpRequest that
        // describe the failed response.
        if (mStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // Should return empty data
             onSuccess("No Data");
        } else if (mStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            if (mInputStream != null) {
                // The body is decompressed only when the server declares gzip. Reading it into a
                // string consumes the stream, so it cannot be read a second time.
                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
                boolean gzipEncoded = "gzip".equals(contentEncoding);
                // Get the data
                realInputStream = gzipEncoded? new GZIPInputStream(mInputStream) : mInputStream;
                String logString = LogSystemManager.InputStreamTOString(realInputStream);
                // A 403 body containing "sessionKey" is reported through notifySessionKeyFail and
                // returns early, which skips super.onRequestFail. A 403 with no body, or without
                // that text, takes the normal failure path.
                if (logString.indexOf("sessionKey") != -1) {
                    notifySessionKeyFail();
                    return;
                }
            }
            super.onRequestFail(error);
        } else { // Other fail type
            if (mInputStream != null) {
                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
                boolean gzipEncoded = "gzip".equals(contentEncoding);
                // Get the data
                realInputStream = gzipEncoded? new GZIPInputStream(mInputStream) : mInputStream;
                String logString = LogSystemManager.InputStreamTOString(realInputStream);
                // The decoded response body replaces the error message, so listeners see the
                // server's own error text.
                error.setErrorMsg(logString);
            }
            super.onRequestFail(error);
        }
    }

    @Override
    protected void execute() throws Exception {
        // START and END are logged only when SystemManager.DBG_MSG is set; if super.execute
        // throws, no END line is written.
        String url = getUrl();
        DEBUG(TAG, "Request START =" + url);
        super.execute();
        DEBUG(TAG, "Request END =" + url);
    }

    /**
     * Redeclared abstract so every concrete subclass must return its own Request and none can fall
     * back to Object.clone.
     */
    @Override
    public abstract Request clone();

    protected void recordErrorLogToFile(String type, Object content) {

    }

    protected void notifySessionKeyFail() throws Exception {
        // Uses the EXCEPTION type with the current status code, e.g. 403, and tags the error with
        // SESSION_KEY_FAILURE ("-1") before handing it to onFail.
        RequestError sessionKeyError = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, "SESSION_KEY_FAILURE");
        sessionKeyError.setErrorCode(SESSION_KEY_FAILURE);
        onFail(sessionKeyError);
    }

    /**
     * Static so it can be called without an instance; messages are dropped unless debug logging is
     * on.
     */
    protected static void DEBUG(String tag, String msg) {
        if (SystemManager.DBG_MSG) {
            SystemManager.dbgLog(tag, msg);
        }
    }

    /**
     * Log snapshot of one V5 book-list page: request URL, start index, elapsed time and result
     * code, plus page and book totals, how many books came back, and the first of them.
     */
    protected class BookListLogMsgV5 {
        private String mUrl;
        private String startIndex;
        private long executeTime; // ms
        private String respCode;

        private String totalPage;
        private String totalSize;
        private ServerBook book;
        private int executeBookSize;

        public BookListLogMsgV5(String Url, String startIndex, ServerBookListV5 list, long timeInterval) {
            this.mUrl = Url;
            this.startIndex = startIndex;
            this.executeTime = timeInterval;
            // A null list leaves only the request fields set: respCode, the totals and book stay
            // null and the count stays 0.
            if (list != null) {
                this.respCode = list.getResultCode();
                // When the package name is "books", the totals come from the default section if it
                // is present; any other package, or a null one, uses the list's top-level totals.
                if (list.getPkg()!= null && list.getPkg().equals("books")) {
                    if (list.getDefault() != null) {
                        totalPage = list.getDefault().totalPage;
                        totalSize = list.getDefault().totalBook;
                    }
                } else {
                    this.totalPage = list.getTotalPage();
                    this.totalSize = list.getTotalBook();
                }
                List<ServerBook> books_list = list.getBook_lists();
                if (books_list != null) {
                    executeBookSize = books_list.size();
                    // An empty list records size 0 and no first book; a null list leaves both
                    // unset.
                    this.book = books_list.isEmpty() ? null : books_list.get(0);
                }
            }
        }
    }

    /**
     * Log snapshot for the older list format that keeps totals, book count and first book
     * separately for the default section and the package section; a missing section leaves its
     * fields null and its count 0.
     */
    protected class BookListLogMsg {
        private String mUrl;
        private String startIndex;
        private long executeTime; // ms
        private String respCode;

        private String defaultTotalPage;
        private String defaultTotalSize;
        private ServerBook defaultBook;
        private int defaultExecuteBookSize;
        private String pkgTotalPage;
        private String pkgTotalSize;
        private ServerBook pkgBook;
        private int pkgExecuteBookSize;

        public BookListLogMsg(String Url, String startIndex, ServerBookList list, long timeInterval) {
            this.mUrl = Url;
            this.startIndex = startIndex;
            this.executeTime = timeInterval;
            if (list != null) {
                this.respCode = list.getResultCode();
                ServerDefault serverDefault = list.getDefault();
                if (serverDefault != null) {
                    this.defaultTotalPage = serverDefault.getTotalPage();
                    this.defaultTotalSize = serverDefault.getTotalBook();
                    List<ServerBook> books_list = serverDefault.getBook();
                    if (books_list != null) {
                        defaultExecuteBookSize = books_list.size();
                        this.defaultBook = books_list.isEmpty() ? null : books_list.get(0);
                    }
                }
                ServerPkg serverPkg = list.getPkg();
                if (serverPkg != null) {
                    this.pkgTotalPage = serverPkg.getTotalPage();
                    this.pkgTotalSize = serverPkg.getTotalBook();
                    List<ServerBook> books_list = serverPkg.getBook();
                    if (books_list != null) {
                        pkgExecuteBookSize = books_list.size();
                        this.pkgBook = books_list.isEmpty() ? null : books_list.get(0);
                    }
                }
            }
        }
    }
}
