package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the user's mission points and the points about to expire, and stores both.
 */
public class GetMissionPointsRequestV5 extends FeedRequest {
    private MissionPointsRequestParam param;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;

    public GetMissionPointsRequestV5(long requestId, MissionPointsRequestParam param) {
        super(requestId, FeedApiURL.GetMissionPointsV5(), FeedAccept.FEED_ACCEPT_V1);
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
        try {
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            JSONObject json = new JSONObject(IOUtils.toString(inputStream, "UTF-8"));
            JSONObject data = json.getJSONObject("data");
            UserPreferencesManager.getInstance().setMissionPoints(param.getUserId(), data.getInt("points"));
            UserPreferencesManager.getInstance().setMissionExpiringPoints(param.getUserId(), data.getInt("expiring_points"));
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            return;
        }
        onSuccess(null);
    }

    @Override
    public Request clone() {
        return new GetMissionPointsRequestV5(getId(), param);
    }
}
