package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

/**
 * Takes an article off the user's read-later list.
 */
public class UncollectArticlesRequest extends PISRequest {
    private String sessionKey;
    private String userId;
    private String articleId;

    public UncollectArticlesRequest(long requestId, String sessionKey, String userId, String articleId) {
        super(requestId, PisApiURL.uncollectArticleUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.articleId = articleId;
        addEntity("articleId", articleId);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        onSuccess(null);
    }

    @Override
    public Request clone() {
        return new UncollectArticlesRequest(getId(), sessionKey, userId, articleId);
    }
}
