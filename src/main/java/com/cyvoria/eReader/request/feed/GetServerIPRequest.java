package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Asks the feed server for the address it sees this device at; nothing is stored.
 */
public class GetServerIPRequest extends FeedRequest {

    public GetServerIPRequest(long requestId) {
        super(requestId, FeedApiURL.GetServerIPUrl(), FeedAccept.FEED_ACCEPT_V1);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        onSuccess(null);
    }

    @Override
    public Request clone() {
        return new GetServerIPRequest(getId());
    }
}
