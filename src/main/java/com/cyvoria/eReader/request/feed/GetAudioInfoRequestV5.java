package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the tracks of the listed audio books and stores them under the default package.
 */
public class GetAudioInfoRequestV5 extends FeedRequest {
    private AudioInfoRequestParam param;

    public GetAudioInfoRequestV5(long requestId, AudioInfoRequestParam param) {
        super(requestId, FeedApiURL.GetAudioInfoV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getType(), param.getBookIds());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerAudioInfo data = new Gson().fromJson(new InputStreamReader(inputStream), ServerAudioInfo.class);
            if (data != null && data.getData() != null) {
                SyncDataLogic.getInstance().parseAudioInfo(data, BookShelfLogic.getInstance().getDefaultPackage().first, param.getAudioPkgCategory());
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
        return new GetAudioInfoRequestV5(getId(), param);
    }
}
