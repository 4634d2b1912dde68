package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the listed books for the user and stores them as cloud books. On success the message
 * "<caller tag>_<book ids>_<book count>" names the caller that asked, the books and how many came.
 */
public class GetSingleBookRequestV5 extends FeedRequest {
    private String userId;
    private String sessionKey;
    private String tag;
    private String bookIds;
    private boolean periodType;
    private boolean isRequestSuccess = false;

    public GetSingleBookRequestV5(long requestId, String userId, String sessionKey, String tag, String bookIds, boolean periodType) {
        super(requestId, FeedApiURL.GetSingleBookUrlV5(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.tag = tag;
        this.bookIds = bookIds;
        this.periodType = periodType;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, bookIds, periodType ? "0" : "1", SyncDataLogic.getInstance().getLoginDeviceParam());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerBookListV5 data = new Gson().fromJson(new InputStreamReader(inputStream), ServerBookListV5.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                List<ServerBook> books = data.getBook_lists();
                SyncDataLogic.getInstance().parseBookListV5(userId, books);
                isRequestSuccess = true;
                onSuccess(tag + "_" + bookIds + "_" + (books == null ? 0 : books.size()));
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
        return new GetSingleBookRequestV5(getId(), userId, sessionKey, tag, bookIds, periodType);
    }
}
