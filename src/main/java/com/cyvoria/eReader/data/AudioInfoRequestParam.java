package com.cyvoria.eReader.data;

public class AudioInfoRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String type;
	private String audioPkgCategory;
	private String bookIds;
	private String userId;

	public AudioInfoRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String type, String audioPkgCategory, String bookIds, String userId) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.type = type;
		this.audioPkgCategory = audioPkgCategory;
		this.bookIds = bookIds;
		this.userId = userId;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getType() {
		return type;
	}

	public String getAudioPkgCategory() {
		return audioPkgCategory;
	}

	public String getBookIds() {
		return bookIds;
	}

	public String getUserId() {
		return userId;
	}

}
