package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.Get3DBookPicturesRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.Server3DBookImagesZipInfo;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches where the 3D pictures of one book are zipped.
 */
public class Get3DBookPicturesRequest extends FeedRequest {
    private Get3DBookPicturesRequestParam param;

    public Get3DBookPicturesRequest(long requestId, Get3DBookPicturesRequestParam param) {
        super(requestId, FeedApiURL.Get3DBookPictures(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getBookId());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            Server3DBookImagesZipInfo data = new Gson().fromJson(new InputStreamReader(inputStream), Server3DBookImagesZipInfo.class);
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
        return new Get3DBookPicturesRequest(getId(), param);
    }
}
