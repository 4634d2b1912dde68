package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSignInData;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Reads the user's sign-in days for the sign-in mission, or signs in for calendarDate when one is given
 * (POST). The days the server returns are stored under the mission id it names.
 */
public class GetMissionSignInRequestV5 extends FeedRequest {
    private MissionSignInRequestParam param;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private String missionId = "";

    public GetMissionSignInRequestV5(long requestId, MissionSignInRequestParam param) {
        super(requestId, FeedApiURL.GetMissionSignInV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(isSignIn() ? HttpRequest.RequestType.POST : HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(param.getUserId()));
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getCalendarDate() == null ? "" : param.getCalendarDate(), param.isForceReSign() ? "1" : "0");
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerSignInData data = new Gson().fromJson(new InputStreamReader(inputStream), ServerSignInData.class);
            resultCode = data == null ? null : String.valueOf(data.getCode());
            if (data != null && data.getCode() == 200) {
                missionId = data.getMission_id();
                SyncDataLogic.getInstance().parseMissionSignIn(param.getUserId(), missionId, data);
                onSuccess(data);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    public boolean isSignIn() {
        return param.getCalendarDate() != null && param.getCalendarDate().length() > 0;
    }

    public String getUserId() {
        return param.getUserId();
    }

    public String getMissionId() {
        return missionId;
    }

    @Override
    public Request clone() {
        return new GetMissionSignInRequestV5(getId(), param);
    }
}
