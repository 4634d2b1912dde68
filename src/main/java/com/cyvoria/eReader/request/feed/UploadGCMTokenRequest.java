/*
 * Uploads a push token to the feed server as a GET, together with the msisdn, device and session
 * id. getUrl fills these into the URL template. onRequestFinished accepts the reply when its
 * result code is "0" and sets the flag that executeHttp returns after execute. On failure, the
 * result code, when it was read, goes into the RequestError beside the message.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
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

public class UploadGCMTokenRequest extends FeedRequest {

	private static final String RECEIVED_DATA = "0";

	private String sessionId, token, msisdn, device;
	private boolean isRequestSuccess;

	public UploadGCMTokenRequest(long id, String sessionId, String token, String msisdn, String device) {
		super(id, FeedApiURL.UploadGCMToken(), FeedAccept.FEED_ACCEPT_V1);
		this.sessionId = sessionId;
		this.token = token;
		this.msisdn = msisdn;
		this.device = device;

		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder();
		Formatter formatter = new Formatter(url);
		// Placeholder order is token, msisdn, device, session id, unlike the constructor's order,
		// which starts with the session id. mURL itself is not overwritten.
		formatter.format(mURL, token, msisdn, device, sessionId);
		formatter.close();
		return url.toString();
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream responseStream) {
		// Declared outside the try so the catch can report the code that was read, or null if
		// parsing failed first.
		String code = null;
		try {
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				responseStream = new GZIPInputStream(responseStream);
			}

			Gson gson = new Gson();
			Reader reader = new InputStreamReader(responseStream);
			code = gson.fromJson(reader, SheBaseApiReturnGsonClass.class).resultCode;
			// Comparing against the constant makes a null code a failure rather than an exception.
			if (!RECEIVED_DATA.equals(code)) {
				throw new Exception("Error ResultCode =" + code);
			}

			// Set before onSuccess, so an exception from onSuccess still leaves executeHttp
			// returning true while onFail is also called.
			isRequestSuccess = true;

			onSuccess(responseStream);

		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, code, e.getMessage()));
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
	}

	@Override
	public Request clone() {
		// The copy carries the same four values and id.
		return new UploadGCMTokenRequest(getId(), sessionId, token, msisdn, device);
	}

}
