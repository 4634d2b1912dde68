package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPushItems;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the user's push messages and stores them. isRead asks for the read messages as well.
 */
public class GetPushListRequest extends FeedRequest {
    private String sessionKey;
    private String userId;
    private String device;
    private boolean isRead;

    public GetPushListRequest(long requestId, String sessionKey, String userId, String device, boolean isRead) {
        super(requestId, FeedApiURL.GetPushListUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.device = device;
        this.isRead = isRead;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, device, isRead ? "1" : "0");
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerPushItems data = new Gson().fromJson(new InputStreamReader(inputStream), ServerPushItems.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                SyncDataLogic.getInstance().parsePushlist(data, userId, MainActivityV5.class);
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
        return new GetPushListRequest(getId(), sessionKey, userId, device, isRead);
    }
}
