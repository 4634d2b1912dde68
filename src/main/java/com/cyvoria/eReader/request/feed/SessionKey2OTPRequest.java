/*
 * Asks the feed server to turn a session key into a one-time password. The constructor sets up a
 * GET with connection and read timeouts of 5000 each. getUrl fills the session key into the feed
 * URL template. onRequestFinished decodes the JSON reply and passes it to onSuccess only when its
 * result code is "0"; every other outcome goes to onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSessionKey2OTP;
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

public class  SessionKey2OTPRequest extends FeedRequest {

	/**
	 * Result code the reply must carry to count as success; any other value, null included, is
	 * sent to onFail.
	 */
	private final String RECEIVED_DATA = "0";

	private String sessionKey;

	public SessionKey2OTPRequest(long id, String sessionKey) {
		super(id, FeedApiURL.GetSessionKey2OTP(), FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;

		setRequestMethod(HttpRequest.RequestType.GET);
		setConnectionTimeout(5000);
		setReadTimeout(5000);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder();
		Formatter formatter = new Formatter(url);
		// mURL is used as a format string, so the session key fills its first placeholder. mURL
		// itself is left untouched, so repeated calls build the same URL.
		formatter.format(mURL, sessionKey);
		formatter.close();
		return url.toString();
	}

	@Override
	protected void onRequestFinished(InputStream responseStream) {
		ServerSessionKey2OTP serverSessionKey2OTP;
		try {
			// The stream is wrapped for decompression only when the Content-Encoding header is
			// exactly "gzip"; any other value leaves it as received.
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				responseStream = new GZIPInputStream(responseStream);
			}

			Gson gson = new Gson();
			Reader reader = new InputStreamReader(responseStream);
			serverSessionKey2OTP = gson.fromJson(reader, ServerSessionKey2OTP.class);

			String code = serverSessionKey2OTP.getResultCode();
			// Calling equals on the constant makes a null result code count as a failure instead
			// of throwing.
			if (!RECEIVED_DATA.equals(code))
				throw new Exception("Error ResultCode =" + code);

			onSuccess(serverSessionKey2OTP);
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception on the path above ends here as an EXCEPTION error carrying the HTTP
			// status and the message. That covers decompression, parsing, a null reply and a bad
			// code.
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		}
	}

	@Override
	public Request clone() {
		// The copy is rebuilt from the id and session key alone, so it gets the same URL and
		// timeouts from the constructor.
		return new SessionKey2OTPRequest(getId(), sessionKey);
	}

}
