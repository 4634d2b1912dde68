package com.cyvoria.eReader.request.feed;

import android.net.Uri;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Unfollows a title: the user's subscription to it goes too, and the screen that asked is handed
 * back.
 */
public class DeleteOrderBookNotificationRequest extends FeedRequest {
    private OrderBookNotificationParam param;

    public DeleteOrderBookNotificationRequest(long requestId, OrderBookNotificationParam param) {
        super(requestId, FeedApiURL.GetOrderBookNotificationUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.DELETE);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, Uri.encode(param.getType()), Uri.encode(param.getUniqueId()));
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
                BookLogic.getInstance().unsubscribeResult(param.getUserId(), param.getProductId());
                onSuccess(param.getFromWhere());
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
        return new DeleteOrderBookNotificationRequest(getId(), param);
    }
}
