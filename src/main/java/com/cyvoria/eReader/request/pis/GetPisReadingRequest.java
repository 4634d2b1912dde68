/*
 * Fetches a user's reading report from PIS with a GET that carries a JSON Content-Type header. The
 * reply is decompressed when Content-Encoding is "gzip" and parsed into ServerPisReading. It is
 * then handed with the user id to SyncDataLogic and given to onSuccess. Any exception on that path
 * becomes an EXCEPTION error through onFail.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetPisReadingRequest extends PISRequest {
    private String userId;

    public GetPisReadingRequest(long id, String userId) {
        super(id, PisApiURL.GetReadingUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        addHeader("Content-Type", "application/json");
        this.userId = userId;
        setRequestMethod(HttpRequest.RequestType.GET);

    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        ServerPisReading serverPisReading;

        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(responseStream);
            }
            Gson gson = new Gson();
            Reader reader = new InputStreamReader(responseStream);
            serverPisReading = gson.fromJson(reader, ServerPisReading.class);
            // onSuccess runs only if this call returns without throwing; a throw here goes to
            // onFail instead.
            SyncDataLogic.getInstance().parsePisReadingReport(serverPisReading, userId);
            onSuccess(serverPisReading);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    public Request clone() {
        // The copy keeps the id and user id and is rebuilt by the constructor.
        return new GetPisReadingRequest(getId(), userId);
    }
}
