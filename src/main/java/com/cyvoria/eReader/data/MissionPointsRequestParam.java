package com.cyvoria.eReader.data;

public class MissionPointsRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;

	public MissionPointsRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getUserId() {
		return userId;
	}

}
