/*
 * Removes a user's article interaction by sending a DELETE to the PIS article interaction URL,
 * filled with the type, article id and action. The JSON reply holds updated interaction counts.
 * These are handed to SyncDataLogic with the same parameters and this class, then passed to
 * onSuccess. A 404 from the server counts as success and delivers the string "No Data" instead of
 * counts.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class DeleteArticlesInteractionRequest extends PISRequest {

    private String userId;
    private String type;
    private String articleId;
    private String action;

    public DeleteArticlesInteractionRequest(long id, String userId, String type, String articleId, String action) {
        // userId goes to the PIS base constructor as well as into the field used later for
        // syncing.
        super(id, PisApiURL.editWebArticleInteractionUrl(), userId, PISRequest.PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.type = type;
        this.articleId = articleId;
        this.action = action;
        setRequestMethod(HttpRequest.RequestType.DELETE);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter formatter = new Formatter(url);
        // Fills type, article id and action in that order; mURL stays as the template.
        formatter.format(mURL, type, articleId, action);
        formatter.close();
        return url.toString();
    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        ServerArticleInteractionList.ServerArticleInteractionCount serverArticleInteractionCount;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(responseStream);
            }
            Gson gson = new Gson();
            Reader reader = new InputStreamReader(responseStream);
            serverArticleInteractionCount = gson.fromJson(reader, ServerArticleInteractionList.ServerArticleInteractionCount.class);
            // The last argument is this class; PostArticlesInteractionRequest makes the same call
            // with its own class.
            SyncDataLogic.getInstance().parseArticleInterActionCount(serverArticleInteractionCount, userId, articleId, type, action, DeleteArticlesInteractionRequest.class);
            onSuccess(serverArticleInteractionCount);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from decompression, parsing or the sync step is reported here, and
            // onSuccess is skipped.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // A 404 status turns the failure into onSuccess("No Data"), so success listeners may
        // receive either that string or a count object. SyncDataLogic is not called in the 404
        // case.
        if (mStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            onSuccess("No Data");
        } else {
            super.onRequestFail(error);
        }

    }

    @Override
    public Request clone() {
        // The copy is rebuilt from the same id and four values.
        return new DeleteArticlesInteractionRequest(getId(), userId, type, articleId, action);
    }
}
