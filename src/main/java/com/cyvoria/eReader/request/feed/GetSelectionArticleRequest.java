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
 * Fetches one article and stores it.
 */
public class GetSelectionArticleRequest extends FeedRequest {
    private String articleId;
    private String userId;
    private String sessionKey;
    private String device;

    public GetSelectionArticleRequest(long requestId, String articleId, String userId, String sessionKey, String device) {
        super(requestId, FeedApiURL.GetSelectionArticleUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.articleId = articleId;
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.device = device;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, articleId, device);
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
                SyncDataLogic.getInstance().parseRecommendArticle(data, userId);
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
        return new GetSelectionArticleRequest(getId(), articleId, userId, sessionKey, device);
    }
}
