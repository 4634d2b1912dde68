package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserRentHistory;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the user's rent history, for one book when bookId is set.
 */
public class GetUserRentHistoryRequest extends FeedRequest {
    private String userId;
    private String sessionKey;
    private String bookId;

    public GetUserRentHistoryRequest(long requestId, String userId, String sessionKey, String bookId) {
        super(requestId, FeedApiURL.GetUserRentHistoryUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.bookId = bookId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, bookId == null ? "" : bookId);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerUserRentHistory data = new Gson().fromJson(new InputStreamReader(inputStream), ServerUserRentHistory.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                onSuccess(data.getHistory());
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
        return new GetUserRentHistoryRequest(getId(), userId, sessionKey, bookId);
    }
}
