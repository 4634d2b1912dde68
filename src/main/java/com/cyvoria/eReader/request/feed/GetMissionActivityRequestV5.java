/*
 * Fetches the user's mission activity list, authenticated by the token headers and the mission
 * cookies for the user. On code 200 the list is stored through SyncDataLogic.parseMissionActivity,
 * onSuccess runs, and isRequestSuccess is set. executeHttp calls execute and then posts
 * RequestEventGetMissionActivity with SUCCESS or FAIL based on that flag, and returns the flag. On
 * code 401 an auth-abnormal event is posted before the request fails.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivities;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivity;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionActivityRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    /**
     * Becomes true only after storage and onSuccess have both completed. No failure path resets
     * it, and it starts false in each new instance.
     */
    private boolean isRequestSuccess = false;

    public GetMissionActivityRequestV5(long requestId, MissionActivityRequestParam param) {
        super(requestId, FeedApiURL.GetMissionActivityV5(), FeedAccept.FEED_ACCEPT_V1);
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();

        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);

        setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));
    }

    /**
     * The flag is read right after execute returns, so the posted event matches the outcome only
     * if onRequestFinished has already run by then.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        //Notify request result
        BusProvider.getInstance().post(new RequestEventGetMissionActivity(
                isRequestSuccess ? RequestEventGetMissionActivity.EventType.SUCCESS : RequestEventGetMissionActivity.EventType.FAIL));
        // The same flag is returned to the caller as it was used for the event.
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream;
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(in);
            } else {
                inputStream = in;
            }

            try {
                Gson gson = new Gson();
                InputStreamReader reader = new InputStreamReader(inputStream);
                ServerMissionActivities serverData = gson.fromJson(reader, ServerMissionActivities.class);
                //Parse Json Data
                if (serverData != null && serverData.getCode() == 200) {
                    SyncDataLogic.getInstance().parseMissionActivity(this.userId, serverData);
                    onSuccess(serverData);
                    // This is set after onSuccess, so an exception in storage or onSuccess leaves
                    // the flag false and leads to onFail.
                    isRequestSuccess = true;
                } else {
                    // The auth event is posted before throwing. The caller of executeHttp then
                    // also receives a FAIL event.
                    if (serverData != null && serverData.getCode() == 401) {
                        BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                        throw new Exception("Error <--------------------------------------> Token abnormal");
                    } else {
                        throw new Exception("Error <--------------------------------------> = null");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }

        } catch (Exception e) {
            e.printStackTrace();

            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));

        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        LogUtil.d("###", "GetMissionActivityRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());

    }

    @Override
    public Request clone() {
        MissionActivityRequestParam param = new MissionActivityRequestParam(this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId);
        // The clone gets the same tokens and user. Its constructor fetches the cookies again, and
        // its success flag starts false.
        return new GetMissionActivityRequestV5(getId(), param);
    }

}
