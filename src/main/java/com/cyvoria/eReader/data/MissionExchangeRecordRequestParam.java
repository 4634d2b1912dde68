package com.cyvoria.eReader.data;

public class MissionExchangeRecordRequestParam {

	public enum EXCHANGE_RECORD_TYPE {
		POINTS, EXCHANGES, COUPONS
	}

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;
	private EXCHANGE_RECORD_TYPE type;

	public MissionExchangeRecordRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, EXCHANGE_RECORD_TYPE type) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
		this.type = type;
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

	public EXCHANGE_RECORD_TYPE getType() {
		return type;
	}

}
