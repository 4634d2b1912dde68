package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBannerArticlePackage;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the recommended themes (banner article packages) and stores them.
 */
public class GetBannerArticlePackageRequestV5 extends FeedRequest {
    private String sessionKey;
    private String userId;

    public GetBannerArticlePackageRequestV5(long requestId, String sessionKey, String userId) {
        super(requestId, FeedApiURL.GetBannerArticlePackageV5(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.userId = userId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerBannerArticlePackage data = new Gson().fromJson(new InputStreamReader(inputStream), ServerBannerArticlePackage.class);
            resultCode = data == null ? null : data.getCode();
            if ("200".equals(resultCode)) {
                SyncDataLogic.getInstance().parseBannerArticlePackage(data, userId);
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
        return new GetBannerArticlePackageRequestV5(getId(), sessionKey, userId);
    }
}
