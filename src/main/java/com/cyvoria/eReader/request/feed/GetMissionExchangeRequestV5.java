package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionExchanges;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the rewards points can be exchanged for and stores them.
 */
public class GetMissionExchangeRequestV5 extends FeedRequest {
    private MissionExchangeRequestParam param;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private boolean isRequestSuccess = false;

    public GetMissionExchangeRequestV5(long requestId, MissionExchangeRequestParam param) {
        super(requestId, FeedApiURL.GetMissionExchangeV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(param.getUserId()));
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerMissionExchanges data = new Gson().fromJson(new InputStreamReader(inputStream), ServerMissionExchanges.class);
            resultCode = data == null ? null : String.valueOf(data.getCode());
            if (data != null && data.getCode() == 200) {
                SyncDataLogic.getInstance().parseMissionExchange(param.getUserId(), data);
                isRequestSuccess = true;
                onSuccess(data);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    /**
     * Runs the request on the calling thread and tells whether the answer was stored.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    public Request clone() {
        return new GetMissionExchangeRequestV5(getId(), param);
    }
}
