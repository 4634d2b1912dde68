package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the books suggested next to one book and stores them under the suggestion type.
 */
public class GetSuggestBooksRequestV5 extends FeedRequest {
    private String sessionKey;
    private String userId;
    private String bookId;
    private String suggestType;

    public GetSuggestBooksRequestV5(long requestId, String sessionKey, String userId, String bookId, String suggestType) {
        super(requestId, FeedApiURL.GetSuggestBooksV5(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.bookId = bookId;
        this.suggestType = suggestType;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, bookId, suggestType);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerSuggestBooks data = new Gson().fromJson(new InputStreamReader(inputStream), ServerSuggestBooks.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                SyncDataLogic.getInstance().parseSuggestBook(data, userId, suggestType);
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
        return new GetSuggestBooksRequestV5(getId(), sessionKey, userId, bookId, suggestType);
    }
}
