package com.cyvoria.eReader.data;

public class GetArDataRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private boolean isVIP;

	public GetArDataRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, boolean isVIP) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.isVIP = isVIP;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public boolean isVIP() {
		return isVIP;
	}

}
