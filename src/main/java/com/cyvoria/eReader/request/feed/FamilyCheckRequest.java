package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Checks the user's family membership with the family id and checksum.
 */
public class FamilyCheckRequest extends FeedRequest {
    private FamilyCheckParam param;

    public FamilyCheckRequest(long requestId, FamilyCheckParam param) {
        super(requestId, FeedApiURL.GetFamilyCheckUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, param.getSessionKey(), param.getFamilyId(), param.getChecksum());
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
        return new FamilyCheckRequest(getId(), param);
    }
}
