package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches a page of VIP articles of one type, the latest ones when isLatest, and stores them.
 */
public class GetSelectionVIPArticleRequest extends FeedRequest {
    private String userId;
    private String sessionKey;
    private String device;
    private int page;
    private int size;
    private boolean isLatest;
    private String typeId;

    public GetSelectionVIPArticleRequest(long requestId, String userId, String sessionKey, String device, int page, int size, boolean isLatest, String typeId) {
        super(requestId, FeedApiURL.GetSelectionVIPArticleUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.device = device;
        this.page = page;
        this.size = size;
        this.isLatest = isLatest;
        this.typeId = typeId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, device, page, size, isLatest ? "1" : "0", typeId);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerRecommendArticles data = new Gson().fromJson(new InputStreamReader(inputStream), ServerRecommendArticles.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                SyncDataLogic.getInstance().parseRecommendArticle(data, userId, typeId);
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
        return new GetSelectionVIPArticleRequest(getId(), userId, sessionKey, device, page, size, isLatest, typeId);
    }
}
