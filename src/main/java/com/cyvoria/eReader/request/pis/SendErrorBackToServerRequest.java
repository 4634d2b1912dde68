package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

/**
 * Reports a reader error (type, library version and code) to PIS.
 */
public class SendErrorBackToServerRequest extends PISRequest {
    private String sessionKey;
    private String userId;
    private int errorType;
    private int libVersion;
    private String errorCode;

    public SendErrorBackToServerRequest(long requestId, String sessionKey, String userId, int errorType, int libVersion, String errorCode) {
        super(requestId, PisApiURL.GetSendErrorBackUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.errorType = errorType;
        this.libVersion = libVersion;
        this.errorCode = errorCode;
        addEntity("sessionKey", sessionKey);
        addEntity("errorType", String.valueOf(errorType));
        addEntity("libVersion", String.valueOf(libVersion));
        addEntity("errorCode", errorCode);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        onSuccess(null);
    }

    @Override
    public Request clone() {
        return new SendErrorBackToServerRequest(getId(), sessionKey, userId, errorType, libVersion, errorCode);
    }
}
