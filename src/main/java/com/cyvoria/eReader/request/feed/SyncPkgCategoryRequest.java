/*
 * Syncs a user's package categories from the feed server and caches the custom category set for
 * each package. getUrl fills the session key, device, an app name string resource and recomd into
 * the URL template. onRequestFinished checks the result code and hands the reply to SyncDataLogic.
 * It then reads each returned package's category set back from BookDBManager and stores it in
 * UserPreferencesManager. executeHttp runs execute and reports whether that whole path finished.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPkgCategory;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SyncPkgCategoryRequest extends FeedRequest{

    /**
     * This becomes true only after the reply passed every step and onSuccess returned. It stays
     * false after an exception or a session key failure.
     */
    private boolean isRequestSuccess;
    private String sessionKey;
    private String userId;
    private String device;
    private String recomd;

    public SyncPkgCategoryRequest(long id, String sessionKey, String userId, String device, String recomd) {
        super(id, FeedApiURL.getSyncPkgCategory(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.device = device;
        this.recomd = recomd;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter formatter = new Formatter(url);
        // The third placeholder comes from the app name string resource, read through the
        // application context, so building the URL needs that context.
        formatter.format(mURL, sessionKey, device, HBApplication.getAppContext().getString(R.string.app_name_for_api), recomd);

        formatter.close();
        mURL = url.toString();
        return mURL;
    }

    /**
     * Returns the flag as it stands after execute, so it is true only if onRequestFinished ran to
     * the end before execute returned.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return this.isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        String RECEIVED_DATA = "0";
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(responseStream);
            }

            Gson gson = new Gson();
            Reader reader = new InputStreamReader(responseStream);
            ServerPkgCategory serverPkgCategory = gson.fromJson(reader, ServerPkgCategory.class);
            // If the reply parses to null, or its code is null, this line or the equals below
            // throws, and the catch reports the failure.
            String code = serverPkgCategory.getResultCode();
            if (!code.equals(RECEIVED_DATA)) {
                // A session key failure code calls notifySessionKeyFail and returns without
                // onSuccess or onFail, leaving isRequestSuccess false.
                if (SESSION_KEY_FAILURE.equals(code)) {
                    notifySessionKeyFail();
                    return;
                }
                throw new Exception("Error ResultCode =" + code);
            }

            // The reply goes to SyncDataLogic before the database is read back below.
            SyncDataLogic.getInstance().parsePkgCategory(serverPkgCategory,userId);

            if(serverPkgCategory.getPkg()!=null&&serverPkgCategory.getPkg().size()>0){
                for (Map.Entry<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> entry : serverPkgCategory.getPkg().entrySet()) {
                    String k=entry.getKey();
                    // Any key containing "pkg_10001_" in any letter case collapses to "PKG_10001".
                    // For example, "Pkg_10001_a" and "PKG_10001_B" both look up and store under
                    // that one key.
                    if(k.toLowerCase().contains("pkg_10001_")){
                        k="PKG_10001";
                    }
                    Set<String> cs=BookDBManager.getInst().getCustomCategoriesSetByPackage(userId, k);
                    UserPreferencesManager.getInstance().setUserPkgCategories(userId, k, cs);
                }
            }
            if(serverPkgCategory.getUserBook()!=null&&serverPkgCategory.getUserBook().size()>0){
                // When the reply has any user books, their categories are looked up and stored
                // under the key "-1".
                Set<String> cs=BookDBManager.getInst().getCustomCategoriesSetByPackage(userId, "-1");
                UserPreferencesManager.getInstance().setUserPkgCategories(userId, "-1", cs);
            }
            onSuccess(serverPkgCategory);
            // Set after onSuccess, so an exception from onSuccess leaves it false and also leads
            // to onFail.
            this.isRequestSuccess = true;

            return;
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        return new SyncPkgCategoryRequest(getId(), sessionKey, userId, device, recomd);
    }

}
