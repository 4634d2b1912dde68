package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Logs the mission tokens out on the mission server.
 */
public class GetMissionTokenLogoutRequestV5 extends FeedRequest {
    private MissionTokenLogoutRequestParam param;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private boolean isRequestSuccess = false;

    public GetMissionTokenLogoutRequestV5(long requestId, MissionTokenLogoutRequestParam param) {
        super(requestId, FeedApiURL.GetMissionTokenLogoutV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        isRequestSuccess = true;
        onSuccess(null);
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
        return new GetMissionTokenLogoutRequestV5(getId(), param);
    }
}
