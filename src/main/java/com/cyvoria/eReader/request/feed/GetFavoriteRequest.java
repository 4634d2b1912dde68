package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserSeriesBooks;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the titles the user follows and stores them as the user's subscriptions.
 */
public class GetFavoriteRequest extends FeedRequest {
    private GetFavoriteParam param;

    public GetFavoriteRequest(long requestId, GetFavoriteParam param) {
        super(requestId, FeedApiURL.GetFavoriteUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerUserSeriesBooks data = new Gson().fromJson(new InputStreamReader(inputStream), ServerUserSeriesBooks.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode) && data.getBooks() != null) {
                SyncDataLogic.getInstance().parseSubscription(data.getBooks(), param.getUserId());
                onSuccess(data.getBooks());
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
        return new GetFavoriteRequest(getId(), param);
    }
}
