package com.cyvoria.eReader.data;

public class CookieClickLogRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String deviceId;
	private String userAgent;
	private String memo;

	public CookieClickLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String deviceId, String userAgent, String memo) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.deviceId = deviceId;
		this.userAgent = userAgent;
		this.memo = memo;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getMemo() {
		return memo;
	}

}
