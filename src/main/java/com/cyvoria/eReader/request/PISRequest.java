/*
 * Base for PIS-server requests, built like FeedRequest but with Pis-prefixed headers. Each is a
 * POST carrying the account, app, version and device details, an Accept header for version 1 or 2,
 * and 30-second timeouts. Any failure copies the response body, gzip-decoded when declared, into
 * the error message before the standard failure handling runs.
 */
package com.cyvoria.eReader.request;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public abstract class PISRequest extends HttpRequest implements RequestCloneable {

    public enum PisAccept {
        PIS_ACCEPT_V1, PIS_ACCEPT_V2
    }

    private static final String PIS_ACCEPT_V1_VALUE = "Application/pis.json-v1";
    private static final String PIS_ACCEPT_V2_VALUE = "Application/pis.json-v2";
    private static final String ACCEPT_NAME = "Accept";
    private static final String PIS_UUID = "Pis-Uuid";
    private static final String PIS_LAST_MODIFIED_NAME = "Last-Modified";

    private static final String PIS_B2C_EXT_ACCOUNT = "Pis-B2C-Ext-Account";

    private static final String PIS_APP_NAME = "Pis-App";
    /**
     * Resolved from app resources once at class load, so the application context must be ready
     * before PISRequest is first used.
     */
    private static final String PIS_APP_VALUE = HBApplication.getAppContext().getString(R.string.app_name_for_api);
    private static final String PIS_VER_NAME = "Pis-Ver";
    private static final String PIS_VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);
    private static final String PIS_OS_NAME = "Pis-Os";
    private static final String PIS_OS_VALUE = "Android";
    private static final String PIS_VENDOR_NAME = "Pis-Vendor";
    private static final String PIS_MODEL_NAME = "Pis-Model";
    private static final String PIS_OS_VER_NAME = "Pis-OsVer";
    private static final String PIS_ACCT_NAME = "Pis-Acct";

    protected final String TAG = getClass().getSimpleName();

    protected PISRequest(long requestId, String requestUrl, String account) {
        // Passing null for the accept version selects V1.
        this(requestId, requestUrl, account, null);
    }

    protected PISRequest(long requestId, String requestUrl, String account, PisAccept pisAccept) {
        super(requestId, requestUrl);
        setRequestMethod(RequestType.POST);
        // Only PIS_ACCEPT_V2 changes the value; null and V1 both send the V1 value.
        String accept_value = PIS_ACCEPT_V1_VALUE;
        if (pisAccept != null) {
            if (pisAccept == PisAccept.PIS_ACCEPT_V2) {
                accept_value = PIS_ACCEPT_V2_VALUE;
            }
        }
        addHeader(ACCEPT_NAME, accept_value);
        addHeader(PIS_APP_NAME, PIS_APP_VALUE);
        addHeader(PIS_VER_NAME, PIS_VER_VALUE);
        addHeader(PIS_OS_NAME, PIS_OS_VALUE);
        addHeader(PIS_ACCT_NAME, account);
        addHeader(PIS_VENDOR_NAME, SystemManager.getInstance().getBrand());
        addHeader(PIS_MODEL_NAME, SystemManager.getInstance().getModel());
        addHeader(PIS_OS_VER_NAME, SystemManager.getInstance().getOSVersion());
        // The external account header is added only when a stored username exists and is
        // non-empty, so users without that login send no such header.
        String lbsLoginExtAccount = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
        if(lbsLoginExtAccount != null && !lbsLoginExtAccount.isEmpty()) {
            addHeader(PIS_B2C_EXT_ACCOUNT, lbsLoginExtAccount);
        }
        // Timeouts are in milliseconds: 30 seconds each.
        setConnectionTimeout(30 * 1000);
        setReadTimeout(30 * 1000);
    }

    @Override
    protected HttpURLConnection getHttpsURLConnection(String requestURL) throws Exception {
        URL url;
        url = new URL(requestURL);
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // Unlike FeedRequest, no status code gets special handling, so 404 and 403 also fail.
        // Reading the body consumes the stream. When there is no body, the error keeps whatever
        // message it already had.
        if (mInputStream != null) {
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            boolean gzipEncoded = "gzip".equals(contentEncoding);
            // Get the data
            InputStream realInputStream = gzipEncoded? new GZIPInputStream(mInputStream) : mInputStream;
            String logString = LogSystemManager.InputStreamTOString(realInputStream);
            error.setErrorMsg(logString);
        }
        super.onRequestFail(error);
    }

    @Override
    protected void execute() throws Exception {
        // START and END lines appear only when SystemManager.DBG_MSG is on; a throwing execute
        // skips the END line.
        String url = getUrl();
        DEBUG(TAG, "Request START =" + url);
        super.execute();
        DEBUG(TAG, "Request END =" + url);
    }

    /**
     * Redeclared abstract so every concrete subclass must provide its own Request copy.
     */
    @Override
    public abstract Request clone();

    protected static void DEBUG(String tag, String msg) {
        if (SystemManager.DBG_MSG) {
            SystemManager.dbgLog(tag, msg);
        }
    }

}
