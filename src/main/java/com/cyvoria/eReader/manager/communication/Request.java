/*
 * Holds the shared header names and values, timeouts and error and ticket state for network
 * requests; each subclass supplies run(). The Pis app and version values are read from string
 * resources when the class is first loaded, so the application context must already exist by then.
 */
package com.cyvoria.eReader.manager.communication;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;

public abstract class Request implements Runnable {

    public static final String VENDOR_NAME = "Vendor";
    public static final String DOWNLOAD_CONTENT_EXTRA = "Content-Extra";
    public static final String DOWNLOAD_FINISH_CONTENT_EXTRA = "Context-Extra";
    public static final String SESSION_KEY_FAILURE = "-1";
    public static final String ACCEPT_NAME = "Accept";
    public static final String ACCEPT_V1_VALUE = "Application/json-v1";
    public static final String ACCEPT_V2_VALUE = "Application/json-v2";
    public static final String PIS_ACCEPT_V1_VALUE = "Application/pis.json-v1";
    public static final String PIS_ACCEPT_V2_VALUE = "Application/pis.json-v2";
    public static final String OS_NAME = "Os";
    public static final String OS_VALUE = "Android";
    public static final String OS_VER_NAME = "OsVer";
    public static final String MODEL_NAME = "Model";
    public static final String PIS_ACCT_NAME = "Pis-Acct";
    public static final String PIS_UUID = "Pis-Uuid";
    public static final String PIS_MODEL_NAME = "Pis-Model";
    public static final String PIS_OS_NAME = "Pis-Os";
    public static final String PIS_APP_NAME = "Pis-App";
    public static final String PIS_VER_NAME = "Pis-Ver";
    public static final String PIS_OS_VALUE = "Android";
    /**
     * Resolved once at class initialization; APP_VALUE and VER_VALUE below reuse these same
     * strings.
     */
    public static final String PIS_APP_VALUE = HBApplication.getAppContext().getString(R.string.app_name_for_api);
    public static final String PIS_VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);
    public static final String PIS_OS_VER_NAME = "Pis-OsVer";
    public static final String PIS_VENDOR_NAME = "Pis-Vendor";
    public static final String PIS_LAST_MODIFIED_NAME = "Last-Modified";
    public static final String APP_NAME = "App";
    public static final String VER_NAME = "Ver";
    public static final String APP_VALUE = PIS_APP_VALUE;
    public static final String VER_VALUE = PIS_VER_VALUE;
    /**
     * 60 * 1000 = 60000, which is one minute when read as milliseconds.
     */
    protected static final int CONNECTION_TIMEOUT = 60 * 1000;
    protected static final int SOCKET_TIMEOUT = 60 * 1000;
    private static final long TICKET_UNDEFINED = -1;
    protected static final String TAG = "Request";
    /**
     * Starts at TICKET_UNDEFINED (-1) until a subclass assigns a ticket.
     */
    protected long ticket = TICKET_UNDEFINED;
    /**
     * Stays false unless a subclass sets it, and isError() only reports it.
     */
    protected boolean isError = false;

    /**
     * Package-private, so only classes in this package can extend Request.
     */
    Request() {
    }

    public boolean isError() {
        return isError;
    }

    protected enum FeedAccept {
        FEED_ACCEPT_V1,
        FEED_ACCEPT_V2
    }


}
