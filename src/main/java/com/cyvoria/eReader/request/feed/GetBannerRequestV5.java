package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBannerInfos;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the store banners and stores them for the user.
 */
public class GetBannerRequestV5 extends FeedRequest {
    private String userId;
    private String device;

    public GetBannerRequestV5(long requestId, String userId, String device) {
        super(requestId, FeedApiURL.GetBannerV5(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.device = device;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, UserPreferencesManager.getInstance().getSessionId(), device);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerBannerInfos data = new Gson().fromJson(new InputStreamReader(inputStream), ServerBannerInfos.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                SyncDataLogic.getInstance().parseBannerInfo(data, userId);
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
        return new GetBannerRequestV5(getId(), userId, device);
    }
}
