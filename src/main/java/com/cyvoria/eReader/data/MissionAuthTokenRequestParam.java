package com.cyvoria.eReader.data;

/**
 * User and session key for the mission token request. The setters return this so that a
 * request can be built in one chain.
 */
public class MissionAuthTokenRequestParam {

	private String userId = "";
	private String sessionKey = "";

	public String getUserId() {
		return userId;
	}

	public MissionAuthTokenRequestParam setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public MissionAuthTokenRequestParam setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
		return this;
	}

}
