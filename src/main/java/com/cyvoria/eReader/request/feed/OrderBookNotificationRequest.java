package com.cyvoria.eReader.request.feed;

import android.net.Uri;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.Subscription;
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
 * Follows a title: the server notes it, the title is kept as the user's subscription, and the screen
 * that asked is handed back.
 */
public class OrderBookNotificationRequest extends FeedRequest {
    private OrderBookNotificationParam param;

    public OrderBookNotificationRequest(long requestId, OrderBookNotificationParam param) {
        super(requestId, FeedApiURL.GetOrderBookNotificationUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.POST);
        addEntity("productId", param.getProductId());
        addEntity("pkg_id", param.getPkg_id());
        addEntity("bookName", param.getBookName());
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
                Subscription subscription = new Subscription();
                subscription.setUserId(param.getUserId());
                subscription.setBookId(param.getProductId());
                subscription.setBookISBN("0".equals(param.getType()) ? param.getUniqueId() : "");
                subscription.setUniqueId(param.getUniqueId());
                subscription.setType(param.getType());
                subscription.setCreateDate(String.valueOf(System.currentTimeMillis() / 1000));
                BookLogic.getInstance().subscribeBookResult(subscription);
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
        return new OrderBookNotificationRequest(getId(), param);
    }
}
