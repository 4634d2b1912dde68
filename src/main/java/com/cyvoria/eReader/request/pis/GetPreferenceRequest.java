/*
 * Fetches a user's PIS preferences with a GET using PIS_ACCEPT_V1. The JSON reply is parsed into
 * ServerPisPreference, handed to SyncDataLogic and then given to onSuccess. The user id goes to
 * the base constructor and clone, but parsePreference is called without it.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetPreferenceRequest extends PISRequest {
    private String userId;

    public GetPreferenceRequest(long id, String userId) {
        super(id, PisApiURL.GetPreferenceUrl(), userId, PisAccept.PIS_ACCEPT_V1);
        this.userId = userId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        ServerPisPreference serverPisPreference;
        try {

            Gson gson = new Gson();
            Reader reader = new InputStreamReader(responseStream);
            // onSuccess is reached only when parsing and parsePreference both succeed. Any
            // exception from either is reported through onFail below.
            serverPisPreference = gson.fromJson(reader, ServerPisPreference.class);
            SyncDataLogic.getInstance().parsePreference(serverPisPreference);
            onSuccess(serverPisPreference);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // This override only delegates, so failures follow the base handling unchanged.
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        return new GetPreferenceRequest(getId(), userId);
    }
}
