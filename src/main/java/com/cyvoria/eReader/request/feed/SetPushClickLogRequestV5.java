/*
 * Reports a push notification click to the feed server as a GET carrying the push id, token and
 * user id. The constructor copies the three values out of a SetPushClickLogRequestParam, and
 * getUrl fills them into the URL template. onRequestFinished accepts the reply only when it parses
 * and its numeric result code is 200; everything else reaches onFail. onRequestFail runs the base
 * handling first and then logs the error code and message.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.SetPushClickLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPushClickLog;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SetPushClickLogRequestV5 extends FeedRequest {

    /**
     * These start as empty strings, but the constructor overwrites them with whatever the param
     * returns.
     */
    private String gcm_token = "";
    private String push_id = "";
    private String user_id = "";

    public SetPushClickLogRequestV5(long id, SetPushClickLogRequestParam param) {
        super(id, FeedApiURL.SetPushClickLogV5(), FeedAccept.FEED_ACCEPT_V1);
        this.gcm_token = param.getGcm_token();
        this.push_id = param.getPush_id();
        this.user_id = param.getUser_id();
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter formatter = new Formatter(url);
        // Placeholders are filled in the order push_id, gcm_token, user_id, which differs from the
        // constructor's order, so any template change must keep this order. The filled result then
        // replaces mURL.
        formatter.format(mURL, push_id, gcm_token, user_id);
        formatter.close();
        mURL = url.toString();
        return mURL;
    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                responseStream = new GZIPInputStream(responseStream);
            }
            Gson gson = new Gson();
            Reader reader = new InputStreamReader(responseStream);
            ServerPushClickLog serverPushClickLog = gson.fromJson(reader, ServerPushClickLog.class);
            // The result code is compared as the number 200 here, not the string "0" used by the
            // other feed requests. A null parse result goes to the failure branch.
            if (serverPushClickLog != null && serverPushClickLog.getResultCode() == 200) {
                onSuccess(serverPushClickLog);

            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            // The request ends here after the error has been reported.
            return;
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "SetPushClickLogRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The param constructor takes token, push id and user id in that order, so the copy
        // carries the same three values.
        SetPushClickLogRequestParam param = new SetPushClickLogRequestParam(gcm_token, push_id, user_id);
        return new SetPushClickLogRequestV5(getId(), param);
    }
}
