/*
 * Tells PIS that a user has upgraded from an old account by POSTing the old account as an entity.
 * The reply counts as success only when it parses and carries a non-empty sheId. In that case the
 * upgrade is recorded for the user in UserPreferencesManager before onSuccess runs. Every other
 * outcome reaches onFail.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerUserUpgrade;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class PisPostUserUpgradeRequest extends PISRequest {
    private String userId;

    private String oldAccount;

    public PisPostUserUpgradeRequest(long id, String userId, String oldAccount) {
        super(id, PisApiURL.postUserUpgrade(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.oldAccount = oldAccount;
        // The old account goes into the POST body here in the constructor, so clone rebuilds that
        // body by passing the same value.
        addEntity("oldAccount", oldAccount);
        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        ServerUserUpgrade serverUserUpgrade;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(responseStream);
            }
            Gson gson = new Gson();
            Reader reader = new InputStreamReader(responseStream);
            serverUserUpgrade = gson.fromJson(reader, ServerUserUpgrade.class);
            // A null reply, a null sheId and an empty sheId all fail. The null check on the reply
            // comes first, so the field reads never touch a null object.
            if (serverUserUpgrade == null || serverUserUpgrade.sheId == null || serverUserUpgrade.sheId.equals("")) {
                // The message embeds the object's string form, which is "null" when the reply is
                // missing.
                throw new Exception("Error ResultCode =" + serverUserUpgrade);
            }
            // Saved before onSuccess, so the flag stays set even if a listener throws; in that
            // case onFail also runs.
            UserPreferencesManager.getInstance().setPisUpgradeSuccess(userId, true);

            onSuccess(serverUserUpgrade);

        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    public Request clone() {
        return new PisPostUserUpgradeRequest(getId(), userId, oldAccount);
    }
}
