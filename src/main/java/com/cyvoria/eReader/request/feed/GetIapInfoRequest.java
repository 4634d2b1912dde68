/*
 * Fetches in-app purchase info with a GET request. The response is unwrapped if gzip-encoded and
 * parsed with Gson into ServerIapInfo, and only its data payload goes to onSuccess. That happens
 * only when the result code equals "0"; every other outcome goes to onFail.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetIapInfoRequest extends FeedRequest {

    public GetIapInfoRequest(long requestId) {
        super(requestId, FeedApiURL.GetIapInfo(), FeedAccept.FEED_ACCEPT_V1);

        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        // mURL is returned without formatting.
        Log.d("GetIapInfoRequest", "mURL = " + mURL);
        return mURL;
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        Log.d("GetIapInfoRequest", "onRequestFinished");
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream;
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(in);
            } else {
                inputStream = in;
            }

            try {
                //从服务器获得数据
                ServerIapInfo serverData = new Gson().fromJson(new InputStreamReader(inputStream), ServerIapInfo.class);
                //Parse Json Data
                if (serverData == null || !serverData.getResultCode().equals("0")) {
                    // One message covers both a null response and a result code other than "0". A
                    // null result code raises NullPointerException, which the same catch turns
                    // into onFail.
                    throw new Exception("Error serverData = null");
                }

                // Only the data payload is delivered, not the wrapper holding the result code.
                onSuccess(serverData.getData());

            } catch (Exception e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }

        } catch (Exception e) {
            // This catch gets errors thrown before parsing, such as GZIPInputStream rejecting a
            // stream that lacks a valid gzip header.
            e.printStackTrace();

            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));

        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        Log.d("GetIapInfoRequest", "onRequestFail:" + error.getResponseCode() + " msg:" + error.getErrorMsg());

    }

    @Override
    public Request clone() {
        // The request holds no state beyond its id, so the clone needs only getId().
        return new GetIapInfoRequest(getId());
    }
}
