package com.cyvoria.eReader.data;

public class FamilyCheckParam {

	private String familyId;
	private String userId;
	private String sessionKey;
	private String checksum;

	public FamilyCheckParam(String familyId, String userId, String sessionKey, String checksum) {
		this.familyId = familyId;
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.checksum = checksum;
	}

	public String getFamilyId() {
		return familyId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getChecksum() {
		return checksum;
	}

}
