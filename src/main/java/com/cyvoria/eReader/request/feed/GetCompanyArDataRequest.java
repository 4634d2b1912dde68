/*
 * Fetches company AR data for one branch with a GET request. The CSRF and auth token headers are
 * taken from a parameter object. getUrl inserts the branch ID into the URL template.
 * onRequestFinished decodes the JSON, which may be gzipped, and routes result code 0 to onSuccess
 * and every other outcome to onFail. clone rebuilds the parameter object from the stored tokens so
 * that the copy sends the same headers.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetCompanyArDataRequest extends FeedRequest
{
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String branchId = "";

	public GetCompanyArDataRequest(long randomViewID, GetCompanyArDataRequestParam param)
	{
		super(randomViewID, FeedApiURL.GetCompanyArData(), FeedAccept.FEED_ACCEPT_V1);
		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();

		this.branchId = param.getBranchId();

		// Headers are added once, here, so a retried request gets them only through clone passing
		// the same tokens.
		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder urlString = new StringBuilder();
		Formatter fmt = new Formatter(urlString);
		fmt.format(mURL, branchId);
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
			// Gson returns null for an empty body; the check below turns that into an exception,
			// which the catch reports through onFail with its message.
			ServerCompanyArData serverCompanyArData = gson.fromJson(new InputStreamReader(in), ServerCompanyArData.class);
			if (serverCompanyArData == null)
				throw new Exception("Error <--------------------------------------> = null");

			// A non-zero result code is reported through onFail.
			if (serverCompanyArData.getResultCode() == 0)
				onSuccess(serverCompanyArData);
			else
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, "resultCode: " + serverCompanyArData.getResultCode()));

		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		}
	}

	/**
	 * The base handling runs first; the error code and message are then logged under the "###"
	 * tag.
	 */
	protected void onRequestFail(RequestError requestError)	throws Exception {
		super.onRequestFail(requestError);
		LogUtil.d("###", "GetCompanyArData onRequestFail:" + requestError.getErrorCode() + " msg:"  + requestError.getErrorMsg());
	}

	public Request clone()
	{
		GetCompanyArDataRequestParam param = new GetCompanyArDataRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, branchId);
		return new GetCompanyArDataRequest(getId(), param);
	}
}
