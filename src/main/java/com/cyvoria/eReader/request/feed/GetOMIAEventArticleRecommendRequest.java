package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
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
 * Fetches the OMIA articles recommended next to one book.
 */
public class GetOMIAEventArticleRecommendRequest extends FeedRequest {
    private GetOMIAEventArticleRecommendRequestParam param;

    public GetOMIAEventArticleRecommendRequest(long requestId, GetOMIAEventArticleRecommendRequestParam param) {
        super(requestId, FeedApiURL.GetOMIAEventArticleRecommend(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getSessionKey(), param.getBookId());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerOMIAEventArticle data = new Gson().fromJson(new InputStreamReader(inputStream), ServerOMIAEventArticle.class);
            if (data != null) {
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
        return new GetOMIAEventArticleRecommendRequest(getId(), param);
    }
}
