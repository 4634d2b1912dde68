package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.IapUnSendData;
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
 * Sends a store purchase receipt (its item and token) to the feed server. The purchase is handed
 * on when the server accepts it; a refusal carries it with the server's message.
 */
public class SendIapReceiptRequest extends FeedRequest {
    private String sessionKey;
    private String itemId;
    private String token;

    /** As SyncDataLogic.sendIapReceipt queues it: the session, then the purchase's item and token. */
    public SendIapReceiptRequest(long requestId, String sessionKey, String itemId, String token) {
        super(requestId, FeedApiURL.GetSendIapReceiptUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.itemId = itemId;
        this.token = token;
        setRequestMethod(HttpRequest.RequestType.POST);
        addEntity("sessionKey", sessionKey);
        addEntity("itemId", itemId);
        addEntity("token", token);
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
                onSuccess(new IapUnSendData(itemId, token));
            } else {
                throw new Exception(data == null ? null : data.errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    @Override
    protected void onFail(RequestError error) {
        error.setExtendObject(new IapUnSendData(itemId, token, error.getErrorMsg()));
        super.onFail(error);
    }

    @Override
    public Request clone() {
        return new SendIapReceiptRequest(getId(), sessionKey, itemId, token);
    }
}
