package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserDownloadRecords;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the books the user downloaded since updateTime and stores them as the download history.
 */
public class GetUserDownloadRecordRequestV5 extends FeedRequest {
    private String sessionKey;
    private String updateTime;
    private String deviceId;
    private String userId;

    public GetUserDownloadRecordRequestV5(long requestId, String sessionKey, String updateTime, String deviceId, String userId) {
        super(requestId, FeedApiURL.GetUserDownloadRecordUrlV5(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.updateTime = updateTime;
        this.deviceId = deviceId;
        this.userId = userId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, sessionKey, updateTime, deviceId);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerUserDownloadRecords data = new Gson().fromJson(new InputStreamReader(inputStream), ServerUserDownloadRecords.class);
            resultCode = data == null ? null : data.getResultCode();
            if ("0".equals(resultCode)) {
                // The history shelf reads the rows of the signed-in user; the caller's last value is
                // SyncDataLogic's client count, not a user id.
                int count = SyncDataLogic.getInstance().parseUserDownloadRecord(data, SystemManager.getInstance().getCurrentUser());
                onSuccess(String.valueOf(count));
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
        return new GetUserDownloadRecordRequestV5(getId(), sessionKey, updateTime, deviceId, userId);
    }
}
