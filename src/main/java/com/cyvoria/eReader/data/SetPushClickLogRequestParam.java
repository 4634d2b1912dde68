package com.cyvoria.eReader.data;

public class SetPushClickLogRequestParam {

	private String gcm_token;
	private String push_id;
	private String user_id;

	public SetPushClickLogRequestParam(String gcm_token, String push_id, String user_id) {
		this.gcm_token = gcm_token;
		this.push_id = push_id;
		this.user_id = user_id;
	}

	public String getGcm_token() {
		return gcm_token;
	}

	public String getPush_id() {
		return push_id;
	}

	public String getUser_id() {
		return user_id;
	}

}
