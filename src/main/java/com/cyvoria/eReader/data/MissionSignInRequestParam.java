package com.cyvoria.eReader.data;

public class MissionSignInRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;
	private String calendarDate;
	private boolean forceReSign;

	public MissionSignInRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, String calendarDate, boolean forceReSign) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
		this.calendarDate = calendarDate;
		this.forceReSign = forceReSign;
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

	public String getCalendarDate() {
		return calendarDate;
	}

	public boolean isForceReSign() {
		return forceReSign;
	}

}
