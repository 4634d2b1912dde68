package com.cyvoria.eReader.request.feed;

import androidx.core.util.Pair;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioPkgCategory;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the audio categories of the user's packages and stores them. The default package and
 * whether any category was stored are handed on.
 */
public class GetAudioPkgCategoryRequestV5 extends FeedRequest {
    private AudioPkgCategoryRequestParam param;

    public GetAudioPkgCategoryRequestV5(long requestId, AudioPkgCategoryRequestParam param) {
        super(requestId, FeedApiURL.GetAudioPkgCategoryV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.isHexUrl() ? "1" : "0");
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerAudioPkgCategory data = new Gson().fromJson(new InputStreamReader(inputStream), ServerAudioPkgCategory.class);
            if (data != null && data.getData() != null) {
                int count = SyncDataLogic.getInstance().parseAudioPkgCategory(data);
                onSuccess(new Pair<String, Boolean>(BookShelfLogic.getInstance().getDefaultPackage().first, count > 0));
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
        return new GetAudioPkgCategoryRequestV5(getId(), param);
    }
}
