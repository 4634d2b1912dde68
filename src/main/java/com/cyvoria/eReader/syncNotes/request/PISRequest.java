/*
 * Base class for the sync requests. It defaults the method to POST and sets the headers every
 * request carries: accept type, app and version constants, OS, account, and device brand, model,
 * OS version and IMEI. Subclasses change the method after calling this constructor.
 */
package com.cyvoria.eReader.syncNotes.request;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.Request;

import java.net.HttpURLConnection;
import java.net.URL;

import zk.android.networking.request.HttpRequest;

public class PISRequest extends HttpRequest {
	
	protected static final String RESPONSE_HEADER_LAST_MODIFIED = "Last-Modified";
	
	protected PISRequest(String acount,long uid,String url) {
		super(uid, url);
		// The default method; subclasses switch to PUT or DELETE by calling setRequestMethod after
		// super.
		setRequestMethod(RequestType.POST);
		addHeader("Accept", "Application/pis.json-v2");
		addHeader("Pis-App", Request.PIS_APP_VALUE);
		addHeader("Pis-Ver", Request.PIS_VER_VALUE);
		addHeader("Pis-Os", "Android");
		addHeader("Pis-Acct", acount);

		addHeader("Pis-Vendor", SystemManager.getInstance().getBrand());
		addHeader("Pis-Model", SystemManager.getInstance().getModel());
		addHeader("Pis-OsVer", SystemManager.getInstance().getOSVersion());
		addHeader("Pis-Uuid", SystemManager.getInstance().getIMEI());
	}	
	
	@Override
	protected HttpURLConnection getHttpsURLConnection(String htmlUrl)
			throws Exception {
		URL url = new URL(htmlUrl);
		// The cast works for http and https URLs, since HttpsURLConnection extends
		// HttpURLConnection; any other scheme throws ClassCastException.
		return (HttpURLConnection)url.openConnection();
	}

	
}
