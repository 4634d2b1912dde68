package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSessionKey2OTP;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Trades a one-time password for a session key, for this device.
 */
public class OTP2SessionKeyRequest extends FeedRequest {
    private String otp;
    private String device;
    private String uuid;
    private String brand;
    private String model;
    private String osVer;

    public OTP2SessionKeyRequest(long requestId, String otp, String device, String uuid, String brand, String model, String osVer) {
        super(requestId, FeedApiURL.GetOTP2SessionKey(), FeedAccept.FEED_ACCEPT_V1);
        this.otp = otp;
        this.device = device;
        this.uuid = uuid;
        this.brand = brand;
        this.model = model;
        this.osVer = osVer;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        return String.format(mURL, encode(otp), encode(device), encode(uuid), encode(brand), encode(model), encode(osVer));
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerSessionKey2OTP data = new Gson().fromJson(new InputStreamReader(inputStream), ServerSessionKey2OTP.class);
            resultCode = data == null ? null : data.getResultCode();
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
        return new OTP2SessionKeyRequest(getId(), otp, device, uuid, brand, model, osVer);
    }
}
