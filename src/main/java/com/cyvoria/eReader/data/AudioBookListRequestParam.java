package com.cyvoria.eReader.data;

public class AudioBookListRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String audioPkgCategory;
	private String bookIds;
	private String lastUpdate;
	private String userId;
	private boolean isForce;

	public AudioBookListRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String audioPkgCategory, String bookIds, String lastUpdate, String userId, boolean isForce) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.audioPkgCategory = audioPkgCategory;
		this.bookIds = bookIds;
		this.lastUpdate = lastUpdate;
		this.userId = userId;
		this.isForce = isForce;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getAudioPkgCategory() {
		return audioPkgCategory;
	}

	public String getBookIds() {
		return bookIds;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isForce() {
		return isForce;
	}

}
