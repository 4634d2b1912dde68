package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Logs in. The account form posts the account and password to the login URL; the web and SSO
 * forms fetch the LoginFinish URL the login page ended on. The answer is read into
 * RequestEventPostLoginDone and posted on the bus; a failed request posts its status code instead.
 */
public class FeedLogin extends FeedRequest {
    private String account;
    private String password;
    private LoginFragment.LoginType loginType;

    public FeedLogin(long requestId, String loginUrl, String account, String password) {
        super(requestId, loginUrl, FeedAccept.FEED_ACCEPT_V1);
        this.account = account;
        this.password = password;
        setRequestMethod(HttpRequest.RequestType.POST);
        addEntity("account", account);
        addEntity("password", password);
    }

    public FeedLogin(long requestId, String loginFinishUrl, LoginFragment.LoginType loginType) {
        super(requestId, loginFinishUrl, FeedAccept.FEED_ACCEPT_V1);
        this.loginType = loginType;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            RequestEventPostLoginDone data = new Gson().fromJson(new InputStreamReader(inputStream), RequestEventPostLoginDone.class);
            resultCode = data == null ? null : data.getResultCode();
            if (data != null) {
                BusProvider.getInstance().post(data);
                onSuccess(data);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    /**
     * A failed login still ends the login screen's wait: it posts the HTTP status, or -1 when no
     * status came.
     */
    @Override
    protected void onFail(RequestError error) {
        super.onFail(error);
        BusProvider.getInstance().post(new RequestEventPostLoginDone(mStatusCode != 0 && mStatusCode != HttpURLConnection.HTTP_OK ? mStatusCode : -1));
    }

    @Override
    public Request clone() {
        if (loginType != null) {
            return new FeedLogin(getId(), mURL, loginType);
        }
        return new FeedLogin(getId(), mURL, account, password);
    }
}
