/*
 * Fetches the home feed for the current user and stores each section in a fixed order: banner,
 * similar titles, new release, popular, then optional categories. Each section's books and audios
 * are saved through SyncDataLogic, an on/off flag is written to UserPreferencesManager, and a bus
 * event tells the UI that the section is ready. The constructor takes the user, package and token
 * values from TokenOnlyParam and sends the tokens as headers. getUrl fills the third-party user
 * name into the URL template. The static running flag is set on construction and cleared at the
 * end of the success path, in both catch blocks and in onRequestFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBannerDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyClearCommonModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCommonModuleDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewReleaseDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPopularDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyReadUsualDataReadyEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetHomeDataRequest extends FeedRequest {
    /**
     * Shared by every instance. The constructor sets it, so building a request, including through
     * clone, marks a fetch as running before it has been executed.
     */
    public static boolean isGetHomeDataRequestRunning = false;

    private String userId = "";
    private String packageId = "";
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    /**
     * Stays empty unless preferences hold a name, so getUrl then formats an empty string into the
     * template.
     */
    private String third_party_user_name = "";

    public GetHomeDataRequest(long requestId, TokenOnlyParam tokenOnlyParam) {
        super(requestId, FeedApiURL.GetHomeData(), FeedAccept.FEED_ACCEPT_V1);

        isGetHomeDataRequestRunning = true;

        userId = tokenOnlyParam.userId;
        packageId = tokenOnlyParam.packageId;
        // The name is read once here, not when the URL is built. A null or empty preference keeps
        // the empty default.
        String tpuName = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
        if (tpuName != null && ((!tpuName.isEmpty()))) {
            third_party_user_name = tpuName;
        }

        X_CSRF_TOKEN = tokenOnlyParam.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = tokenOnlyParam.getX_AUTH_TOKEN();

        // Both token headers are always added, even when the param's tokens are empty strings.
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);

        setRequestMethod(HttpRequest.RequestType.GET);
    }

    /**
     * mURL is used as a Formatter template with a single argument and is not overwritten, so every
     * call formats the original template again.
     */
    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder tmp = new StringBuilder();
        Formatter formatter = new Formatter(tmp);
        formatter.format(mURL, third_party_user_name);
        formatter.close();

        return tmp.toString();
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        // Each flag becomes true only if its section had at least one book or audio. It becomes
        // the cached on/off value for that section.
        boolean isSimilarTitlesOn = false;
        boolean isNewReleaseOn = false;
        boolean isPopularOn = false;

        try {
            // Unwrap gzip-encoded response
            InputStream inputStream;
            // Only an exact "gzip" Content-Encoding value is unwrapped. Any other value reads the
            // raw stream.
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(in);
            } else {
                inputStream = in;
            }

            try {
                // The whole body is read as UTF-8 and parsed with JSONObject first, so malformed
                // JSON raises JSONException here and reaches the inner catch. Gson then parses the
                // re-serialised text.
                String jsonStr = IOUtils.toString(inputStream, "UTF-8");
                JSONObject obj = new JSONObject(jsonStr);

                // Gson fills ServerHomeData from the re-serialised JSON. The check below needs
                // both a non-null data object and a code of 200 before any section is processed.
                ServerHomeData serverData = new Gson().fromJson(obj.toString(), ServerHomeData.class);

                //Parse Json Data
                if (serverData != null && serverData.data != null && serverData.code == 200) {
                    //Banner data
                    if (serverData.data.banner != null && serverData.data.banner.size() > 0) {
                        // Banners are parsed only when the list is non-empty. The cached flag is
                        // true in that case and false otherwise, and the ready event is posted in
                        // both cases.
                        SyncDataLogic.getInstance().parseHomeBanner(serverData.data.banner, userId, packageId);
                        //Update Banner on cache
                        UserPreferencesManager.getInstance().setPrefIsBannerOn(SystemManager.getInstance().getCurrentUser(), true);
                    } else {
                        //Update Banner on cache
                        UserPreferencesManager.getInstance().setPrefIsBannerOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    //Notify banner data is ready
                    BusProvider.getInstance().post(new NotifyBannerDataReadyEvent());

                    //Read Usual data
                    if (serverData.data.similar_titles != null) {
                        // insertOrUpdateSeriesCount runs after each book list is stored, so series
                        // counts include the books just inserted.
                        if (serverData.data.similar_titles.books != null && serverData.data.similar_titles.books.size() > 0) {
                            SyncDataLogic.getInstance().parseBookListV5(userId, serverData.data.similar_titles.books);
                            SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                            isSimilarTitlesOn = true;
                        }
                        if (serverData.data.similar_titles.audios != null && serverData.data.similar_titles.audios.size() > 0) {
                            SyncDataLogic.getInstance().parseAudioBookList(serverData.data.similar_titles.audios, packageId);
                            isSimilarTitlesOn = true;
                        }
                        // True if either books or audios were non-empty. parseReadUsualByHome
                        // still runs when both are empty, as long as the similar_titles object
                        // itself is present.
                        UserPreferencesManager.getInstance().setPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser(), isSimilarTitlesOn);
                        //Parse Similar Titles data
                        SyncDataLogic.getInstance().parseReadUsualByHome(serverData.data.similar_titles, userId, packageId);
                    } else {
                        //Update Similar Titles on cache
                        UserPreferencesManager.getInstance().setPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    //Notify Similar Titles data is ready
                    BusProvider.getInstance().post(new NotifyReadUsualDataReadyEvent());

                    //New Release data
                    if (serverData.data.new_release != null) {
                        // The same pattern as similar titles: books, then series counts, then
                        // audios, then the section flag and parseNewReleaseByHome.
                        if (serverData.data.new_release.books != null && serverData.data.new_release.books.size() > 0) {
                            SyncDataLogic.getInstance().parseBookListV5(userId, serverData.data.new_release.books);
                            SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                            isNewReleaseOn = true;
                        }
                        if (serverData.data.new_release.audios != null && serverData.data.new_release.audios.size() > 0) {
                            SyncDataLogic.getInstance().parseAudioBookList(serverData.data.new_release.audios, packageId);
                            isNewReleaseOn = true;
                        }
                        //Update New Release on cache
                        UserPreferencesManager.getInstance().setPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser(), isNewReleaseOn);
                        //Parse New Release data
                        SyncDataLogic.getInstance().parseNewReleaseByHome(serverData.data.new_release, userId, packageId);
                    } else {
                        //Update New Release on cache
                        UserPreferencesManager.getInstance().setPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    //Notify New Release data is ready
                    BusProvider.getInstance().post(new NotifyNewReleaseDataReadyEvent());

                    //Popular data
                    if (serverData.data.popular != null) {
                        // The same pattern again for popular: an object with empty lists still
                        // calls parsePopularByHome but caches false.
                        if (serverData.data.popular.books != null && serverData.data.popular.books.size() > 0) {
                            SyncDataLogic.getInstance().parseBookListV5(userId, serverData.data.popular.books);
                            SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                            isPopularOn = true;
                        }
                        if (serverData.data.popular.audios != null && serverData.data.popular.audios.size() > 0) {
                            SyncDataLogic.getInstance().parseAudioBookList(serverData.data.popular.audios, packageId);
                            isPopularOn = true;
                        }
                        //Update Popular on cache
                        UserPreferencesManager.getInstance().setPrefIsPopularOn(SystemManager.getInstance().getCurrentUser(), isPopularOn);
                        //Parse Popular data
                        SyncDataLogic.getInstance().parsePopularByHome(serverData.data.popular, userId, packageId);
                    } else {
                        //Update Popular on cache
                        UserPreferencesManager.getInstance().setPrefIsPopularOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    //Notify Popular data is ready
                    BusProvider.getInstance().post(new NotifyPopularDataReadyEvent());

                    // Optional categories are handled only when the list is non-empty. Otherwise
                    // the else branch clears all stored modules.
                    if (serverData.data.optional_categories != null && serverData.data.optional_categories.size() > 0) {
                        int size = serverData.data.optional_categories.size();
                        for (int i = 0; i < size; ++i) {
                            ServerHomeData.ModuleData moduleData = serverData.data.optional_categories.get(i);
                            // Null entries, or entries without data, store no titles. They are
                            // still inside the list that parseModuleByHome receives afterwards.
                            if (moduleData != null && moduleData.data != null) {
                                if (moduleData.data.books != null && moduleData.data.books.size() > 0) {
                                    SyncDataLogic.getInstance().parseBookListV5(userId, moduleData.data.books);
                                    SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                                }
                                if (moduleData.data.audios != null && moduleData.data.audios.size() > 0) {
                                    SyncDataLogic.getInstance().parseAudioBookList(moduleData.data.audios, packageId);
                                }
                            }
                        }
                        //Parse common modules data
                        SyncDataLogic.getInstance().parseModuleByHome(serverData.data.optional_categories, userId, packageId);
                    } else {
                        // With no categories, both module tables are cleared for this user and
                        // package. The content resolver is then notified for both URIs so that
                        // observers reload, and a clear event is posted. The ready event below is
                        // posted in both branches.
                        SyncDataLogic.getInstance().clearModule(userId, packageId);
                        SyncDataLogic.getInstance().clearModuleData(userId, packageId);
                        //notify UI to refresh
                        HBApplication.getAppContext().getContentResolver().notifyChange(BookDBProvider.URI_CommonModule, null);
                        HBApplication.getAppContext().getContentResolver().notifyChange(BookDBProvider.URI_CommonModuleData, null);
                        BusProvider.getInstance().post(new NotifyClearCommonModuleEvent());
                    }
                    //Notify common module data is ready
                    BusProvider.getInstance().post(new NotifyCommonModuleDataReadyEvent());

                    // onSuccess runs only after every section has been stored and announced.
                    onSuccess(serverData);
                } else {
                    // A missing data object or a code other than 200 is not a JSONException. It
                    // skips the inner catch and reaches the outer one, so the last-update time is
                    // not written.
                    throw new Exception("json failed");
                }

                // The last-update time is written only on the success path, after onSuccess
                // returns.
                UserPreferencesManager.getInstance().setHomeDataLastUpdateTime(userId, System.currentTimeMillis());


                isGetHomeDataRequestRunning = false;

            } catch (JSONException e) {
                // Malformed JSON ends here. The flag is cleared, the trace printed and onFail is
                // called with the HTTP status.
                isGetHomeDataRequestRunning = false;

                e.printStackTrace();
                // mStatusCode carries the HTTP status of the finished connection into the error.
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }
        } catch (Exception e) {
            // Handles everything else: gzip header errors, read failures, Gson errors, a rejected
            // response, and exceptions thrown by the storage calls or onSuccess.
            isGetHomeDataRequestRunning = false;

            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // The base handling runs first, then the log line, and finally the shared running flag is
        // cleared.
        super.onRequestFail(error);

        LogUtil.d("###", "GetHomeDataRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());

        isGetHomeDataRequestRunning = false;
    }

    @Override
    public Request clone() {
        // The clone is rebuilt from the stored values. Its constructor reads the third-party name
        // from preferences again and sets the running flag again.
        TokenOnlyParam param = new TokenOnlyParam(this.userId, this.packageId, this.X_CSRF_TOKEN, this.X_AUTH_TOKEN);
        return new GetHomeDataRequest(
                getId(),
                param
        );
    }
}
