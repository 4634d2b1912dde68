package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSelectionLastest;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Counts the VIP articles newer than the last sync.
 */
public class GetSelectionLatestRequest extends FeedRequest {
    private String userId;
    private String sessionKey;
    private String lastSyncTime;
    private String lastArticleId;

    public GetSelectionLatestRequest(long requestId, String userId, String sessionKey, String lastSyncTime, String lastArticleId) {
        super(requestId, FeedApiURL.GetSelectionLatestUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.lastSyncTime = lastSyncTime;
        this.lastArticleId = lastArticleId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, lastSyncTime, lastArticleId);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerSelectionLastest data = new Gson().fromJson(new InputStreamReader(inputStream), ServerSelectionLastest.class);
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
        return new GetSelectionLatestRequest(getId(), userId, sessionKey, lastSyncTime, lastArticleId);
    }
}
