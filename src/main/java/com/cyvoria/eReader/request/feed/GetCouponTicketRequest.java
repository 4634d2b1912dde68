/*
 * Posts a coupon ticket query and passes the parsed response to the caller. The session key, the
 * integer type and exps are formatted into the URL template. onRequestFinished decodes the JSON,
 * which may be gzipped, into a CouponTicket and hands it to onSuccess with no result-code check.
 * On HTTP failure, onRequestFail reads the error body from mInputStream to enrich the RequestError
 * before calling onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.CouponTicket;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetCouponTicketRequest extends FeedRequest
{
	private String sessionKey,userId;
	private int type;
	private String exps;

	public GetCouponTicketRequest(long randomViewID, String sessionKey, String userId, int type, String exps)
	{
		super(randomViewID, FeedApiURL.GetTicketsUrl(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.type = type;
		this.exps = exps;
		setRequestMethod(HttpRequest.RequestType.POST);
	}
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder urlString = new StringBuilder();
		Formatter fmt = new Formatter(urlString);
		// type is an int, so the template's placeholder for it must accept an integer.
		fmt.format(mURL, sessionKey, type, exps);
		fmt.close();

		return urlString.toString();
	}

	protected void onRequestFinished(InputStream result) {
		try {
			InputStream in = result;
			String contentEncode = urlConnection.getHeaderField("Content-Encoding");
			if ("gzip".equals(contentEncode))
				in = new GZIPInputStream(result);
			Gson gson = new Gson();
			// Whatever Gson returns, including null for an empty body, goes to onSuccess
			// unchecked.
			CouponTicket couponTicket = gson.fromJson(new InputStreamReader(in), CouponTicket.class);
			onSuccess(couponTicket);
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		}
	}

	/**
	 * With a body, a 404 or 500 gets "resultCode,resultMessage" as its message and resultCode as
	 * its error code. A 404 without a body gets "404,Server not found". A 500 without a body is
	 * left unchanged. Any other status with a body has only its message replaced. If a key is
	 * missing, getString throws and onFail is not reached.
	 */
	protected void onRequestFail(RequestError requestError)	throws Exception {
		JSONObject jsonObject = null;

		if (mInputStream != null) {
			//判斷 gzip
			String contentEncode = urlConnection.getHeaderField("Content-Encoding");
			InputStream in = mInputStream;
			if ("gzip".equals(contentEncode)) {
				in = new GZIPInputStream(mInputStream);
			}

			// The whole error body is read into one string before being parsed as JSON, so a
			// non-JSON body throws here.
			String strData = LogSystemManager.InputStreamTOString(in);
			jsonObject = new JSONObject(strData);
		}


		if (mStatusCode == HttpURLConnection.HTTP_NOT_FOUND || mStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			if (jsonObject != null) {
				String errorCode = jsonObject.getString("resultCode");
				String errorMsg = jsonObject.getString("resultMessage");
				requestError.setErrorMsg(errorCode + "," + errorMsg);
				requestError.setErrorCode(errorCode);
			} else if (mStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				requestError.setErrorMsg("404,Server not found");
				requestError.setErrorCode("404");
			}
		} else if (jsonObject != null) {
			requestError.setErrorMsg(jsonObject.getString("resultMessage"));
		}

		onFail(requestError);
	}

	public Request clone()
	{
		return new GetCouponTicketRequest(getId(), sessionKey, userId, type, exps);
	}
}
