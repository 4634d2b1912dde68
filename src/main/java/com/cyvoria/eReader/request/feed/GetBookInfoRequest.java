/*
 * Fetches the information for one book with an HTTP GET and passes it on. The device and book id
 * fill the URL template, and chapter=0 is appended when chapter pictures are not wanted. The
 * response is gunzipped if the Content-Encoding header says gzip, parsed with Gson into
 * ServerBookInfos, handed to SyncDataLogic with the user id, then passed to onSuccess. A null
 * parse result or any exception is reported through onFail, carrying the server result code when
 * one was read.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetBookInfoRequest extends FeedRequest {

    private String userId;
    private String bookId;
    private String device;
    private boolean getChapterPicture;

    public GetBookInfoRequest(long id, String userId, String bookId, String device, boolean getChapterPicture) {
        super(id, FeedApiURL.GetBookInfoUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.bookId = bookId;
        this.device = device;
        this.userId = userId;
        this.getChapterPicture = getChapterPicture;
        this.setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter f = new Formatter(stringBuilder);
        // The template takes the device first and the book id second.
        f.format(mURL, device, bookId);
        f.close();
        String result = stringBuilder.toString();
        if (!getChapterPicture)
            result += "&chapter=0";
        return result;
    }

    @Override
    protected void onRequestFinished(InputStream is) {
        // Declared outside the try so the catch block can put the result code, once read, into the
        // RequestError.
        String resultCode = null; // make errorQuery string
        try {
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
            InputStream in = "gzip".equals(contentEncoding) ? new GZIPInputStream(is) : is;

            Gson gson = new Gson();

            ServerBookInfos serverBookInfo = gson.fromJson(new InputStreamReader(in), ServerBookInfos.class);
            resultCode = serverBookInfo != null ? serverBookInfo.getResultCode() : null;

            // Any parsed reply is accepted whatever its result code; only a null parse result
            // reaches the exception below.
            if (serverBookInfo != null) {
                SyncDataLogic.getInstance().parseBookInfos(serverBookInfo, userId);
                onSuccess(serverBookInfo);
            } else {
                throw new Exception("Error ResultCode =" + resultCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode,e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBookInfoRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The clone repeats the request with the same id and chapter-picture choice.
        return new GetBookInfoRequest(getId(), userId, bookId, device, getChapterPicture);
    }
}
