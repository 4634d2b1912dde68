package com.cyvoria.eReader.data;

import com.cyvoria.eReader.adapter.MissionExchangeAdapter;

public class MissionDoExchangeRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;
	private MissionExchangeAdapter.DoExchangeData doExchangeData;

	public MissionDoExchangeRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, MissionExchangeAdapter.DoExchangeData doExchangeData) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
		this.doExchangeData = doExchangeData;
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

	public MissionExchangeAdapter.DoExchangeData getDoExchangeData() {
		return doExchangeData;
	}

}
