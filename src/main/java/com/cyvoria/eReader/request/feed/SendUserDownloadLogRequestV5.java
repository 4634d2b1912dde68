package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Reports that the user downloaded a book, with the packages it came from.
 */
public class SendUserDownloadLogRequestV5 extends FeedRequest {
    private UserDownloadLogRequestParam param;

    public SendUserDownloadLogRequestV5(long requestId, UserDownloadLogRequestParam param) {
        super(requestId, FeedApiURL.SendUserDownloadLogV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        setRequestMethod(HttpRequest.RequestType.POST);
        addEntity("sessionKey", param.getSessionId());
        addEntity("bookId", param.getBookId());
        addEntity("pkgIds", param.getPkgIds());
        addEntity("rentPkgIds", param.getRentPkgIds());
        addEntity("downloadType", String.valueOf(param.getDownloadType()));
        addEntity("bookCategory", param.getBookCategory());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            SheBaseApiReturnGsonClass data = new Gson().fromJson(new InputStreamReader(inputStream), SheBaseApiReturnGsonClass.class);
            resultCode = data == null ? null : data.resultCode;
            if ("0".equals(resultCode)) {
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
        return new SendUserDownloadLogRequestV5(getId(), param);
    }
}
