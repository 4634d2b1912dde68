package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import org.json.JSONArray;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

/**
 * Sends the reading log rows to PIS. isLogWaiting tells the server more rows follow.
 */
public class SendLogToServerRequest extends PISRequest {
    private String userId;
    private JSONArray logs;
    private boolean isLogWaiting;

    public SendLogToServerRequest(long requestId, String userId, JSONArray logs, boolean isLogWaiting) {
        super(requestId, PisApiURL.GetSendReadingLogUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.logs = logs;
        this.isLogWaiting = isLogWaiting;
        addEntity("logs", logs.toString());
        addEntity("waiting", isLogWaiting ? "1" : "0");
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        onSuccess(null);
    }

    @Override
    public Request clone() {
        return new SendLogToServerRequest(getId(), userId, logs, isLogWaiting);
    }
}
