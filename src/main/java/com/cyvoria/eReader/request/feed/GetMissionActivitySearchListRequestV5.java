/*
 * Builds a feed request whose URL template is filled with the platform string "Android". When the
 * request finishes, it hands an empty ServerMissionActivitySearchList to SyncDataLogic and reports
 * that object through onSuccess. Any exception in that handling, including one from setting up
 * gzip, becomes an EXCEPTION RequestError carrying mStatusCode and is passed to onFail.
 * onRequestFail adds a debug log after the base handling.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivitySearchList;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetMissionActivitySearchListRequestV5 extends FeedRequest {

    public GetMissionActivitySearchListRequestV5(long requestId,
                                                 MissionActivitySearchListRequestParam param) {
        super(requestId, FeedApiURL.GetCurrentVersionUrl(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);



    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        //Replace the parameter in the URL
        StringBuilder sBuilder = new StringBuilder();
        Formatter formatter = new Formatter(sBuilder);
        // Formatter replaces the format specifiers of the template held in mURL with "Android",
        // and the formatted string is written back to mURL, so later reads of mURL see the filled
        // URL.
        formatter.format(this.mURL,"Android");
        formatter.close();
        this.mURL = sBuilder.toString();
        return mURL;
    }


    @Override
    protected void onRequestFinished(InputStream is) {
        try {
            // The body is wrapped in a GZIPInputStream only when the Content-Encoding header is
            // exactly "gzip"; a missing header gives null, and then the stream is used as it is.
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(is);
            // The response body is not read; an empty list is handed to SyncDataLogic
            ServerMissionActivitySearchList data = new ServerMissionActivitySearchList();
            SyncDataLogic.getInstance().parseMissionActivitySearchList(data);
            this.onSuccess(data);
        } catch (Exception e) {
            e.printStackTrace();
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
                    this.mStatusCode,
                    e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError result) throws Exception {
        super.onRequestFail(result);
        LogUtil.d("###", "GetMissionActivitySearchListRequestV5 onRequestFail:" + result.getErrorCode()
                + " msg:" + result.getErrorMsg());
    }

    @Override
    public Request clone() {
        MissionActivitySearchListRequestParam param = new MissionActivitySearchListRequestParam();
        // The copy keeps the request id but gets a fresh, empty parameter object.
        return new GetMissionActivitySearchListRequestV5(this.getId(), param);
    }
}
