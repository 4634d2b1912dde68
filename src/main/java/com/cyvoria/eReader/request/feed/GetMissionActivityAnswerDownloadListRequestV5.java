/*
 * Fetches the mission activity answer download list. The URL comes from
 * FeedApiURL.GetCurrentVersionUrl with "Android" filled into its template. Whatever Gson returns
 * is handed to SyncDataLogic.parseMissionActivityAnswerDownloadList and then to onSuccess, without
 * any response-code check. Any exception, including one thrown during storage, ends in onFail with
 * the HTTP status.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivityAnswerDownloadList;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetMissionActivityAnswerDownloadListRequestV5 extends FeedRequest {

    public GetMissionActivityAnswerDownloadListRequestV5(long requestId, MissionActivityAnswerDownloadListRequestParam param) {
        super(requestId, FeedApiURL.GetCurrentVersionUrl(), FeedAccept.FEED_ACCEPT_V1);

    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        // Unlike the other requests, the formatted result is written back to mURL, so a later call
        // starts from the already formatted string rather than the template.
        StringBuilder tmp = new StringBuilder();
        Formatter formatter = new Formatter(tmp);
        formatter.format(mURL, "Android");
        formatter.close();
        mURL = tmp.toString();
        return mURL;
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream;
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(in);
            } else {
                inputStream = in;
            }
            try {
                Gson gson = new Gson();
                InputStreamReader reader = new InputStreamReader(inputStream);
                ServerMissionActivityAnswerDownloadList serverData = gson.fromJson(reader, ServerMissionActivityAnswerDownloadList.class);
                // Storage runs before onSuccess. If it throws, onSuccess is skipped and the catch
                // reports onFail instead.
                SyncDataLogic.getInstance().parseMissionActivityAnswerDownloadList(serverData);
                onSuccess(serverData);

            } catch (Exception e) {
                // Errors from the reader, Gson or storage are reported with the HTTP status and
                // the exception message.
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }

        } catch (Exception e) {
            e.printStackTrace();

            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));

        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        LogUtil.d("###", "GetMissionActivityAnswerDownloadListRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());

    }

    @Override
    public Request clone() {
        // The clone keeps the request id and uses a newly built default param.
        MissionActivityAnswerDownloadListRequestParam param = new MissionActivityAnswerDownloadListRequestParam();
        return new GetMissionActivityAnswerDownloadListRequestV5(getId(), param);
    }
}
