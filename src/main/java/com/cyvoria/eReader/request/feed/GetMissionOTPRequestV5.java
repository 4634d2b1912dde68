package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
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
 * Fetches a one-time password for the mission site; getOtp gives it once the request succeeded.
 */
public class GetMissionOTPRequestV5 extends FeedRequest {
    private MissionOTPRequestParam param;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private String otp;

    public GetMissionOTPRequestV5(long requestId, MissionOTPRequestParam param) {
        super(requestId, FeedApiURL.GetMissionOTPV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        try {
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            otp = new JSONObject(IOUtils.toString(inputStream, "UTF-8")).getString("otp");
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            return;
        }
        onSuccess(otp);
    }

    public String getOtp() {
        return otp;
    }

    @Override
    public Request clone() {
        return new GetMissionOTPRequestV5(getId(), param);
    }
}
