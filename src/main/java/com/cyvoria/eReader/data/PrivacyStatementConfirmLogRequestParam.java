package com.cyvoria.eReader.data;

public class PrivacyStatementConfirmLogRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String sessionId;

	public PrivacyStatementConfirmLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String sessionId) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.sessionId = sessionId;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getSessionId() {
		return sessionId;
	}

}
