package com.cyvoria.eReader.request.feed;

import android.net.Uri;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSearchResult;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Searches the store for a keyword. The matches are stored under the search id, which is handed on
 * so the screen that asked can tell its answer.
 */
public class GetSearchResultRequest extends FeedRequest {
    private GetBookSearchResultParam param;

    public GetSearchResultRequest(long requestId, GetBookSearchResultParam param) {
        super(requestId, FeedApiURL.GetSearchResultUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, Uri.encode(param.getKeyword()), param.getPage());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerSearchResult data = new Gson().fromJson(new InputStreamReader(inputStream), ServerSearchResult.class);
            if (data != null && data.data != null) {
                SyncDataLogic.getInstance().parseSearchResult(data, param.getUserId(), param.getSearchId());
                onSuccess(param.getSearchId());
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
        return new GetSearchResultRequest(getId(), param);
    }
}
