package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the audio books of one audio category (or of the listed ids) and stores them under the
 * default package, whose id is handed on.
 */
public class GetAudioBookListRequestV5 extends FeedRequest {
    private AudioBookListRequestParam param;
    /**
     * True from construction until the answer or failure arrives.
     */
    public static boolean isGetAudioBookListRequestRunning = false;

    public GetAudioBookListRequestV5(long requestId, AudioBookListRequestParam param) {
        super(requestId, FeedApiURL.GetAudioBookListV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        isGetAudioBookListRequestRunning = true;
        addHeader("X-CSRF-TOKEN", param.getX_CSRF_TOKEN());
        addHeader("X-AUTH-TOKEN", param.getX_AUTH_TOKEN());
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getAudioPkgCategory(), param.getBookIds() == null ? "" : param.getBookIds(), param.getLastUpdate());
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerAudioBookList data = new Gson().fromJson(new InputStreamReader(inputStream), ServerAudioBookList.class);
            if (data != null && data.getData() != null) {
                String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
                SyncDataLogic.getInstance().parseAudioBookList(data, packageId, param.getAudioPkgCategory(), false, param.isForce());
                isGetAudioBookListRequestRunning = false;
                onSuccess(packageId);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    @Override
    protected void onFail(RequestError error) {
        isGetAudioBookListRequestRunning = false;
        super.onFail(error);
    }

    @Override
    public Request clone() {
        return new GetAudioBookListRequestV5(getId(), param);
    }
}
