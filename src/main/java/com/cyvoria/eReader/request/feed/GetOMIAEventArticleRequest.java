package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the OMIA event articles for the user and stores them; the caller's extra param is handed on.
 */
public class GetOMIAEventArticleRequest extends FeedRequest {
    private GetOMIAEventArticleRequestParam param;
    private boolean isRequestSuccess = false;

    public GetOMIAEventArticleRequest(long requestId, GetOMIAEventArticleRequestParam param) {
        super(requestId, FeedApiURL.GetOMIAEventArticle(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getSessionKey(), param.isRented() ? "1" : "0");
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerOMIAEventArticle data = new Gson().fromJson(new InputStreamReader(inputStream), ServerOMIAEventArticle.class);
            if (data != null) {
                SyncDataLogic.getInstance().parseOMIAEventArticle(param.getUserId(), data);
                isRequestSuccess = true;
                onSuccess(param.getExtraParam());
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
        return new GetOMIAEventArticleRequest(getId(), param);
    }
}
