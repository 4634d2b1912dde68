package com.cyvoria.eReader.data;

/**
 * User, package and the two mission tokens, for the list requests that need nothing else.
 */
public class TokenOnlyParam {

	public String userId;
	public String packageId;
	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;

	public TokenOnlyParam(String userId, String packageId, String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
		this.userId = userId;
		this.packageId = packageId;
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

}
