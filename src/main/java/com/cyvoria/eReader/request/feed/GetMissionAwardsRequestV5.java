/*
 * Fetches the mission awards list for a user, with token headers and mission cookies set as in the
 * other mission requests, and stores a 200 reply through SyncDataLogic.parseMissionAwards. Besides
 * the usual onSuccess and onFail callbacks, executeHttp runs the request and then posts a
 * RequestEventGetMissionAwards with SUCCESS or FAIL, read from isRequestSuccess. It returns that
 * same flag to the caller. A 401 code in the body also posts RequestEventAuthMissionAbnormal.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionAwards;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwards;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionAwardsRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";

    /**
     * This is set to true only at the end of the 200 branch, after parsing and onSuccess return;
     * every other path leaves it false.
     */
    private boolean isRequestSuccess = false;

    public GetMissionAwardsRequestV5(long requestId,
                                     MissionAwardsRequestParam param) {
        super(requestId, FeedApiURL.GetMissionAwardsV5(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();

        this.addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        this.addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        this.setRequestMethod(HttpRequest.RequestType.GET);
        this.setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));


    }

    public boolean executeHttp() throws Exception {
        // The event and the return value read the flag right after execute returns, so they
        // reflect onRequestFinished only if it has run by then.
        super.execute();

        //    Refresh mission awards event status
        BusProvider.getInstance().post(new RequestEventGetMissionAwards(this.isRequestSuccess ? RequestEventGetMissionAwards.EventType.SUCCESS : RequestEventGetMissionAwards.EventType.FAIL));
        return this.isRequestSuccess;
    }


    @Override
    protected void onRequestFinished(InputStream is) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(is);
            ServerMissionAwards data = gson.fromJson(reader, ServerMissionAwards.class);

            // Null data, which Gson gives for an empty body, falls through to the last branch.
            if (data != null && data.getCode() == 200) {
                SyncDataLogic.getInstance().parseMissionAwards(this.userId, data.getData());
                onSuccess(data);
                // If parseMissionAwards or onSuccess throws, this line is not reached and the
                // catch reports a failure, so the flag stays false.
                this.isRequestSuccess = true;
            } else if (data != null && data.getCode() == 401) {
                //  Broadcast abnormal results in the case of an error to notify the user session
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal");
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }



        } catch (Exception e) {
            e.printStackTrace();
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
                    this.mStatusCode,
                    e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError result) throws Exception {
        super.onRequestFail(result);
        Log.d("DeBug", "GetMissionAwardsRequestV5 onRequestFail:" + result.getResponseCode() + " msg:" + result.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The three-argument parameter form is used because this request carries only the tokens
        // and the user id.
        MissionAwardsRequestParam param = new MissionAwardsRequestParam(this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId);
        return new GetMissionAwardsRequestV5(this.getId(), param);
    }
}
