/*
 * Fetches the mission auth tokens for one user. The session key fills the URL, and Gson parses the
 * JSON reply into ServerMissionAuthToken. The XSRF-TOKEN and hami_missions cookies from the
 * response are saved per user in UserPreferencesManager, and the token pair from the body is
 * stored through setMissionAuthToken, whose return value is what onSuccess receives. Both the
 * finished path and the failed path clear the user's in-progress flag for token fetching, so the
 * flag is reset however the request ends.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionAuthToken;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionAuthTokenRequestV5 extends FeedRequest {
    String userId = "";
    String sessionKey = "guest";

    public GetMissionAuthTokenRequestV5(long requestId,
                                        MissionAuthTokenRequestParam param) {
        super(requestId, FeedApiURL.GetMissionAuthTokenV5(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);

        this.userId = param.getUserId();
        this.sessionKey = param.getSessionKey();

        this.setRequestMethod(HttpRequest.RequestType.GET);



    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        //Replace the parameter in the URL
        StringBuilder sBuilder = new StringBuilder();
        Formatter formatter = new Formatter(sBuilder);
        // The session key is the only argument, so it fills the first format specifier of the
        // template, and the result replaces mURL.
        formatter.format(this.mURL, this.sessionKey);
        formatter.close();
        this.mURL = sBuilder.toString();
        return mURL;
    }


    @Override
    protected void onRequestFinished(InputStream is) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(is);
            // Gson returns null when the reader is already at end of input, and the null check
            // below turns that into a failure.
            ServerMissionAuthToken data = gson.fromJson(reader, ServerMissionAuthToken.class);


            if (data != null) {
                if (responseCookies != null && responseCookies.size() > 0) {
                    // The whole shared cookie store is emptied before any new cookie is saved, and
                    // this happens only when the response carried at least one cookie.
                    HBApplication.mCookieManager.getCookieStore().removeAll(); // Clear the cookie store
                    for (HttpCookie cookie : responseCookies) {
                        // The check on the whole cookie string picks the candidates, and the name
                        // checks then decide which preference is written. A cookie whose value
                        // contains a marker but whose name does not is skipped.
                        if (cookie.toString().contains("XSRF-TOKEN") || cookie.toString().contains("hami_missions")) {
                            if (cookie.getName().contains("XSRF-TOKEN"))
                                UserPreferencesManager.getInstance().setMissionXSRFTOKEN(this.userId, cookie.getValue());
                            if (cookie.getName().contains("hami_missions"))
                                UserPreferencesManager.getInstance().setMissionHamiSessions(this.userId, cookie.getValue());
                        }
                    }


                }
                Log.d("###", "ServerMissionAuthToken X-CSRF-TOKEN and X-AUTH-TOKEN received");
                onSuccess(UserPreferencesManager.getInstance().setMissionAuthToken(this.userId, data.get_token(),data.getAuth_token() ));

            } else {
                throw new Exception("Error GetMissionAuthTokenRequestV5 return null");
            }



        } catch (Exception e) {
            e.printStackTrace();
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
                    this.mStatusCode,
                    e.getMessage()));
        } finally{
            // This runs after onSuccess or onFail, so the flag is cleared even when parsing or
            // storing throws.
            UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(this.userId, false);
        }
    }
    @Override
    protected void onRequestFail(RequestError result) throws Exception {
        super.onRequestFail(result);
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(this.userId, false);
        LogUtil.d("###", "GetMissionAuthTokenRequestV5 onRequestFail:" + result.getErrorCode() + " msg:" + result.getErrorMsg());

    }

    @Override
    public Request clone() {
        MissionAuthTokenRequestParam param = new MissionAuthTokenRequestParam();
        param.setUserId(this.userId).setSessionKey(this.sessionKey);
        return new GetMissionAuthTokenRequestV5(this.getId(), param);
    }
}
