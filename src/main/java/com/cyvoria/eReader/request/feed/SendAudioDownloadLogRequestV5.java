package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Reports that an audio book was downloaded.
 */
public class SendAudioDownloadLogRequestV5 extends FeedRequest {
    private AudioDownloadLogRequestParam param;

    public SendAudioDownloadLogRequestV5(long requestId, AudioDownloadLogRequestParam param) {
        super(requestId, FeedApiURL.SendAudioDownloadLogV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.POST);
        addEntity("isBn", param.getIsBn());
        addEntity("bookId", param.getBookId());
        addEntity("audioBookId", param.getAudioBookId());
        addEntity("downloadTime", param.getDownloadTime());
        addEntity("completeTreeNumber", String.valueOf(param.getCompleteTreeNumber()));
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            SheBaseApiReturnGsonClass data = new Gson().fromJson(new InputStreamReader(inputStream), SheBaseApiReturnGsonClass.class);
            resultCode = data == null ? null : data.resultCode;
            if ("0".equals(resultCode)) {
                onSuccess(data);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    @Override
    public Request clone() {
        return new SendAudioDownloadLogRequestV5(getId(), param);
    }
}
