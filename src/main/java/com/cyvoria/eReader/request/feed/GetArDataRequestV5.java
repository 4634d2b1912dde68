package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerArData;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the AR book list, the VIP one when the param says so.
 */
public class GetArDataRequestV5 extends FeedRequest {
    private GetArDataRequestParam param;

    public GetArDataRequestV5(long requestId, GetArDataRequestParam param) {
        super(requestId, FeedApiURL.GetArDataV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.isVIP() ? "1" : "0");
    }

    /**
     * The VIP form; the text is not sent.
     */
    public GetArDataRequestV5(long requestId, GetArDataRequestParam param, String vip) {
        this(requestId, param);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerArData data = new Gson().fromJson(new InputStreamReader(inputStream), ServerArData.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                onSuccess(data);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    @Override
    public Request clone() {
        return new GetArDataRequestV5(getId(), param);
    }
}
