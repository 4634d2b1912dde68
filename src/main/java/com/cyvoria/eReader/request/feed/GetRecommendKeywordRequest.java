package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the store's suggested search keywords for a device, in the given language, and stores
 * them for the current user.
 */
public class GetRecommendKeywordRequest extends FeedRequest {
    private String sessionKey;
    private String device;
    private int language;

    public GetRecommendKeywordRequest(long requestId, String sessionKey, String device, int language) {
        super(requestId, FeedApiURL.GetRecommendKeywordUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.device = device;
        this.language = language;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, device, language);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerRecommendKeyword data = new Gson().fromJson(new InputStreamReader(inputStream), ServerRecommendKeyword.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                SyncDataLogic.getInstance().parseSearchKeywords(data, SystemManager.getInstance().getCurrentUser());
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
        return new GetRecommendKeywordRequest(getId(), sessionKey, device, language);
    }
}
